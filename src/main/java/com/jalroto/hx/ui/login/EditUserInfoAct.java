/*
 * Lets the user edit their profile (nickname, gender, height, weight, birthday and avatar) and
 * save it to the server. Stored values are loaded into the `user` field and shown in the item
 * rows. Each picker, dialog or child activity writes its choice back into `user` and into the
 * matching row. The avatar goes from a popup through a permission check to the camera or gallery,
 * then to the system crop screen, which writes a file whose path is kept in `mUpLoadPicture`.
 * Saving first uploads a changed avatar and stores the returned address as `headportrait`, then
 * sends the whole profile; on success it saves the user locally and moves on to `Guide3Act`.
 */
package com.jalroto.hx.ui.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.SelectEntity;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.ui.me.Guide3Act;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.CommonUtil;
import com.jalroto.hx.util.DataUtil;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.ImageUtils;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.view.BottomSelectDialog;
import com.jalroto.hx.view.CircleImageView;
import com.jalroto.hx.view.CommonItemView;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.SelectPicPopupWindow;
import com.jalroto.hx.view.TopbarView;
import com.jalroto.hx.view.datepicker.DatePicker;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class EditUserInfoAct extends BaseAct implements View.OnClickListener{

    /**
     * Log tag for the upload and save callbacks.
     */
    private final String TAG = EditUserInfoAct.class.getSimpleName();
    private CircleImageView avatarIv;
    private View tipsLayer;
    private CommonItemView sexItem;
    private CommonItemView heightItem;
    private CommonItemView weightItem;
    private CommonItemView birItem;
    private CommonItemView nickItem;
    /**
     * Birthday string that is sent to the server. It is seeded from the stored birthday at load
     * time, so an unchanged birthday is sent again as it was, and is replaced when a date is
     * picked.
     */
    private String uploadBirthday;
    /**
     * External storage root. The camera temp file and each crop output are placed directly under
     * it.
     */
    private String mExtStorDir;
    /**
     * Request code for the nickname editor. onActivityResult tells results apart by request code
     * alone, so this must differ from the other codes it switches on.
     */
    private final int REQUEST_EDIT_NICKNAME = 100;

    /*
     * 拍照
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    /*
     * 读取相册
     */
    private final int PERMISSION_READ = 1;


    /**
     * Request codes for the three avatar steps: gallery pick, camera capture and crop result.
     */
    private static final int CODE_GALLERY_REQUEST = 1001;

    private static final int CODE_CAMERA_REQUEST = 1002;

    private static final int CODE_RESULT_REQUEST = 1003;

    /**
     * Crop output size in pixels. With aspect 1:1 the avatar comes out 480 by 480.
     */
    private static int output_X = 480;

    private static int output_Y = 480;

    /**
     * Fixed name for the camera capture, so each capture overwrites the previous one.
     * onActivityResult rebuilds the same path to find it.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";

    /**
     * Suffix of the crop output file. cropRawPhoto prefixes it with the current millisecond count,
     * so each crop gets a new file.
     */
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";

    /**
     * Held as a field so the popup's own item callback can dismiss it.
     */
    private SelectPicPopupWindow menuWindow;

    /**
     * File URI of the crop output. It is set in cropRawPhoto before the crop screen opens and read
     * back when CODE_RESULT_REQUEST returns.
     */
    private Uri mUriPath;

    /**
     * Working copy edited in place by every picker. It is persisted with UserUtil only after the
     * server accepts the edit.
     */
    private UserInfoEntity user;
    /**
     * Local path of a newly cropped avatar. It stays empty until a crop completes, which makes
     * saving skip the upload.
     */
    private String mUpLoadPicture = "";
    private String mOldPicture = "";

    /**
     * Views are found before data is loaded because loadUserInfo writes into them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_info);
        initView();
        initData();
    }

    private void initView() {
        // topbarView and loadingPager are not declared here, so they come from BaseAct. The save
        // title reports its taps to onClick, which treats R.id.right_layer as save.
        topbarView = (TopbarView)findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save),this);
        loadingPager = (LoadingPager)findViewById(R.id.loadingPager);
        avatarIv = (CircleImageView)findViewById(R.id.iv_head);
        avatarIv.setOnClickListener(this);
        nickItem = (CommonItemView)findViewById(R.id.nick_layer);
        nickItem.setOnClickListener(this);
        sexItem = (CommonItemView)findViewById(R.id.sex_layer);
        sexItem.setOnClickListener(this);
        heightItem = (CommonItemView)findViewById(R.id.height_layer);
        heightItem.setOnClickListener(this);
        weightItem = (CommonItemView)findViewById(R.id.weight_layer);
        weightItem.setOnClickListener(this);
        birItem = (CommonItemView)findViewById(R.id.bir_layer);
        birItem.setOnClickListener(this);
        tipsLayer = findViewById(R.id.tips_layer);
        // Close icon that hides the tips layer.
        findViewById(R.id.icon_cha).setOnClickListener(this);
    }

    private void initData() {
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // Without a stored user, a fresh entity is used. Its default values are then shown, so
        // gender 0 displays as male and weight as 0.0.
        user = UserUtil.getUser();
        if (user == null) {
            user = new UserInfoEntity();
        }

        topbarView.isShowBack(false);
        nickItem.setRightText(user.nickname);
        // Converts the stored birthday into the display and upload string.
        uploadBirthday = UserUtil.formatBirthday(user.birthday);
        birItem.setRightText(uploadBirthday);
        weightItem.setRightText(user.weight + getString(R.string.weight_unit));
        heightItem.setRightText(user.height + getString(R.string.height_unit));
        // Only gender 2 shows female; every other value, including the default 0, shows male.
        sexItem.setRightText(getString(user.gender == 2 ? R.string.female : R.string.male));
        mOldPicture = user.headportrait;
        // A null address is turned into "" so the equals call in editUserInfo cannot throw.
        if (mOldPicture == null) {
            mOldPicture = "";
        }
        if (!TextUtils.isEmpty(mOldPicture)) {
            if (!mOldPicture.startsWith("http://") && !mOldPicture.startsWith("https://")) {
                mOldPicture = "http://" + mOldPicture;
            }
            Glide.with(this).load(mOldPicture).into(avatarIv);
        }
    }


    /**
     * Opens the text editor with the request code given as `type`. onActivityResult reads the
     * edited text from the "input" extra.
     */
    private void gotoIunputAct(int type, String title, String content) {
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", content);
        startActivityForResult(intent, type);
    }

    /**
     * `type` serves as both the request code and an extra, so onActivityResult can switch on the
     * same constant. The result comes back as an "entity" parcelable.
     */
    private void gotoSelectAct(int type, String title, String defaultValue) {
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", defaultValue);
        intent.putExtra("type", type);
        startActivityForResult(intent, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the avatar popup with the keyboard hidden first. Item 0 goes to the camera
            // path and item 1 to the gallery path, and the popup is dismissed after either.
            case R.id.iv_head:
                CommonUtil.hideSoftKeyboard(this);
                menuWindow = new SelectPicPopupWindow(this, new SelectPicPopupWindow
                        .OnItemClickInteface() {
                    @Override
                    public void onitemClick(int position) {
                        switch (position) {
                            case 0:
                                checkStoragePermission();
                                break;
                            case 1:
                                checkReadPermission();
                                break;
                        }
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
                //显示窗口
                menuWindow.showAtLocation((View) findViewById(R.id.main_layer),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.nick_layer:
                // Passes the current nickname so the editor opens prefilled.
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label),
                        user.nickname);

                break;
            case R.id.sex_layer:
                // Gender is passed as its number in text form, for example "2", as the preselected
                // item.
                gotoSelectAct(SelectAct.TYPE_SEX, getString(R.string.user_sex_label), user.gender + "");
                break;
            case R.id.height_layer:
                chooseHeightDialog();
                break;
            case R.id.weight_layer:
                chooseWeightDialog();
                break;
            case R.id.bir_layer:
                showBirDialog();
                break;
            case R.id.right_layer:
                // Starts the asynchronous upload and save, then hides the keyboard.
                editUserInfo();
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.icon_cha:
                tipsLayer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Date dialog limited to 1900-01-01 through 2010-01-01. It always opens at 1990-01-01,
     * whatever birthday is stored.
     */
    private void showBirDialog() {
        final DatePicker picker = new DatePicker(this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        picker.setRangeEnd(2010, 1, 1);
        picker.setRangeStart(1900, 1, 1);
        picker.setSelectedItem(1990, 1, 1);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String year, String month, String day) {

                // Joins the picked parts with dashes for upload and display, and stores the parsed
                // time in `user.birthday` for local saving.
                uploadBirthday = year + "-" + month + "-" + day;
                user.birthday = DateUtil.strToTime(uploadBirthday);
                birItem.setRightText(uploadBirthday);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String year) {
                // Each wheel callback rebuilds the title from the value just wheeled and the other
                // two current selections, so the title follows the wheels before confirm.
                picker.setTitleText(year + "-" +
                        picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String month) {
                picker.setTitleText(picker.getSelectedYear() + "-" +
                        month + "-" + picker.getSelectedDay());

            }

            @Override
            public void onDayWheeled(int index, String day) {
                picker.setTitleText(picker.getSelectedYear() + "-" +
                        picker.getSelectedMonth() + "-" + day);
            }
        });
        picker.show();
    }

    /**
     * Weight picker offering 30.0 to 200.0 in steps of 0.5, which is 341 entries shown as "30.0",
     * "30.5" and so on.
     */
    private void chooseWeightDialog() {
        String title = getString(R.string.user_weight_hint) + "/" + getString(R.string
                .weight_unit_cn);
        ArrayList result = new ArrayList();
        float weight = user.weight;
        // An unset weight of 0 preselects 55.0.
        if (weight == 0.0f) {
            weight = 55.0f;
        }
        int selectIndex = 0, index = 0;
        // The float sum stays exact because 0.5 is exact in binary, so equality matching works.
        // For 55.0 the match is at index (55-30)/0.5 = 50. A weight such as 55.3 matches no entry,
        // so selectIndex stays 0 and the list opens at 30.0.
        for (float i = 30.0f; i <= 200.0f; i += 0.5) {
            index++;
            if (weight == i) {
                selectIndex = index-1;
            }
            result.add(i + "");
        }
        showSelectDialog(title, selectIndex, result, new BottomSelectDialog.IBottomDialogInteface
                () {
            @Override
            public void confirmClick(String content) {
                try {
                    // Any parse failure is only logged, leaving `user.weight` and the row
                    // unchanged.
                    user.weight = Float.parseFloat(content);
                    weightItem.setRightText(content + getString(R.string.weight_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Shows a bottom list dialog preselected at `position`. Its window is then widened to the full
     * screen width and pinned to the bottom.
     */
    private void showSelectDialog(String title, int position, ArrayList result, BottomSelectDialog
            .IBottomDialogInteface listener) {
        BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, result, position, listener);
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }


    /**
     * Height picker offering 90 to 220 as whole numbers, which is 131 entries. The int cast drops
     * any fraction, so 170.6 preselects 170.
     */
    private void chooseHeightDialog() {
        String title = getString(R.string.user_height_hint) + "/" + getString(R.string
                .height_unit_cn);
        ArrayList result = new ArrayList();
        int height = (int) user.height;
        // An unset height of 0 preselects 160, which is index 70.
        if (height == 0.0f) {
            height = 160;
        }
        int selectIndex = 0, index = 0;
        for (int i = 90; i <= 220; i++) {
            index ++;
            if (height == i) {
                selectIndex = index-1;
            }
            result.add(i + "");
        }
        showSelectDialog(title, selectIndex, result, new BottomSelectDialog.IBottomDialogInteface
                () {
            @Override
            public void confirmClick(String content) {

                // The entries are plain integers, so parseInt accepts each one.
                user.height = Integer.parseInt(content);
                heightItem.setRightText(content + getString(R.string.height_unit));
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * Result returns under CODE_GALLERY_REQUEST with the chosen image URI in the data.
     */
    private void choseHeadImageFromGallery() {
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        // 设置文件类型
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
    }

    /**
     * Captures into the fixed temp file at the storage root. Without an SD card nothing starts.
     * From Android N on, the file is shared through a FileProvider content URI; on older versions
     * a plain file URI is used.
     */
    private void choseHeadImageFromCameraCapture() {
        String dir = mExtStorDir;
        if (ImageUtils.hasSdcard()) {
            File file = new File(dir);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(dir, IMAGE_FILE_NAME);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(EditUserInfoAct.this,
                        "com.jalroto.hx.hx", file);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * Camera capture needs both CAMERA and WRITE_EXTERNAL_STORAGE, and both are requested together
     * under one code.
     */
    private void checkStoragePermission() {
        int writePermission = ActivityCompat.checkSelfPermission(EditUserInfoAct.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(EditUserInfoAct.this, Manifest
                .permission.CAMERA);
        // If either permission is missing, the request is made and the camera opens later from
        // onRequestPermissionsResult.
        if (writePermission == PackageManager.PERMISSION_DENIED || cameraPermissionCheck == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(EditUserInfoAct.this, new String[]{Manifest
                    .permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * The gallery path checks only WRITE_EXTERNAL_STORAGE.
     */
    private void checkReadPermission() {
        int writePermission = ActivityCompat.checkSelfPermission(EditUserInfoAct.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(EditUserInfoAct.this, new String[]{Manifest
                    .permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                // For the camera, any single denial shows an error toast and stops. Only when
                // nothing was denied does the capture start.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ:
                // For the gallery, a denial is silent and nothing opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
        }
    }

    /**
     * Sends an image to the system crop screen for a 1:1 crop at output_X by output_Y, written as
     * JPEG to a new file under the storage root.
     */
    public void cropRawPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // The crop app reads the picked image through this grant (the capture's is a FileProvider URI).
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        intent.putExtra("return-data", true);
        String newManeStr = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        File newfile = new File(mExtStorDir, newManeStr);
        // The output URI is kept in mUriPath because the crop result is read from this file, not
        // from the returned data.
        mUriPath = Uri.parse("file://" + newfile.getAbsolutePath());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        // This later "return-data" replaces the earlier true value, since extras are keyed by
        // name. The crop therefore returns no bitmap and writes only to EXTRA_OUTPUT.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * Shows the decoded crop in the avatar view only when the crop returned a non-null intent.
     */
    private void setImageToHeadView(Intent intent, Bitmap bitmap) {

        if (intent != null) {
            try {
                avatarIv.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 上传图片 修改个人信息
     */
    private void editUserInfo() {
        // Uploads the avatar only when a crop produced a path different from the loaded address.
        // Otherwise the profile is saved with its current headportrait.
        if (TextUtils.isEmpty(mUpLoadPicture) || mOldPicture.equals(mUpLoadPicture)) {
            doRequestNewOrEdit();
        } else {
            doRequestUploadHead(mUpLoadPicture);
        }
    }

    private void doRequestUploadHead(String path) {
        if (path != null) {
            // Decodes in RGB_565, which uses 2 bytes per pixel instead of 4, and with inSampleSize
            // 6 to subsample the image before compressing it into the upload file.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 6;
            // Removes a "file:/" prefix if present; a plain path such as one from getPathFromUri
            // passes through unchanged.
            String realPath = path.replaceAll("file:/", "");
            Bitmap bm = BitmapFactory.decodeFile(realPath, options);
            File headFile = ImageUtils.saveBitmapFile(ImageUtils.compressImage(bm), EditUserInfoAct
                    .this);
            HashMap<String, File> fileParams = new HashMap<>();
            // The image is sent as the multipart field "picture", with no text parameters.
            fileParams.put("picture", headFile);
            // Loading starts here. Each failure branch below stops it, and on success
            // doRequestNewOrEdit takes over stopping it.
            loadingPager.startLoading();
            OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<String, String>(),
                    fileParams, new OkHttpManager.OkHttpCallback() {
                        @Override
                        public void onSuccess(Call call, String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int ret = jsonObject.optInt("ret");
                                if (ret == HttpConstants.serverRequestOK) {
                                    String errDesc = jsonObject.optString("errDesc");
                                    // On success the server returns the new avatar address in
                                    // errDesc. It becomes headportrait and the profile save
                                    // continues with loading still shown.
                                    user.headportrait = errDesc;
                                    doRequestNewOrEdit();
                                } else {
                                    loadingPager.stopLoading();
                                    AppToastUtil.showShortToast(EditUserInfoAct.this, jsonObject.optString("errDesc"));
                                }
                            } catch (Exception e) {
                                loadingPager.stopLoading();
                                e.printStackTrace();
                                AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R
                                        .string.default_error_msg));
                            }
                        }

                        @Override
                        public void onFailure(IOException e) {
                            LogUtil.i(TAG, "onError:" + e);
                            AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string
                                    .default_error_msg));
                            loadingPager.stopLoading();
                        }
                    });
        }
    }

    /**
     * Sends the full profile. An empty nickname aborts with a hint toast before any request is
     * made.
     */
    private void doRequestNewOrEdit() {
        if (TextUtils.isEmpty(user.nickname)) {
            // Ends the loading view that an avatar upload before this save has started.
            loadingPager.stopLoading();
            AppToastUtil.showShortToast(this, getString(R.string.user_nick_hint));
            return;
        }
        // Every field, including the medical ones this screen never edits, is sent so the update
        // carries the whole profile. The birthday goes as the uploadBirthday string.
        Map map = new HashMap();
        map.put("nickname", user.nickname);
        map.put("gender", user.gender);
        map.put("weight", user.weight);
        map.put("height", user.height);
        map.put("birthday", uploadBirthday);
        map.put("headportrait", user.headportrait);
        map.put("bfr", user.bfr);
        map.put("bloodType", user.bloodType);
        map.put("chronicIllnessHistory", user.chronicIllnessHistory);
        map.put("otherMedicalHistory", user.otherMedicalHistory);
        map.put("medicationHistory", user.medicationHistory);
        map.put("allergicHistory", user.allergicHistory);
        map.put("fbg", user.fbg);
        map.put("menstrualCycle", user.menstrualCycle);
        map.put("bp", user.bp);
        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, map, new OkHttpManager
                .OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    loadingPager.stopLoading();
                    JSONObject jsonObject = new JSONObject(response);
                    int ret = jsonObject.optInt("ret");
                    String errDesc = jsonObject.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {
                        // Persists the user locally only after the server returns serverRequestOK,
                        // then opens Guide3Act and closes this screen.
                        UserUtil.saveUser(user);
                        Intent intent = new Intent(EditUserInfoAct.this, Guide3Act.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // On a server error, errDesc holds the message shown to the user.
                        AppToastUtil.showShortToast(EditUserInfoAct.this, errDesc);
                    }
                } catch (Exception e) {
                    // Loading has already been stopped above, so a parse failure here only shows
                    // the default error.
                    e.printStackTrace();
                    AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string
                            .default_error_msg));

                }
            }

            @Override
            public void onFailure(IOException e) {
                loadingPager.stopLoading();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string
                        .default_error_msg));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery, crop or picker leaves all state as it was, and this return
        // also skips super.onActivityResult.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Rebuilds the temp file path used at capture and hands it to the crop screen through
            // a FileProvider URI.
            case CODE_CAMERA_REQUEST:  // 调用相机后返回
                if (ImageUtils.hasSdcard()) {
                    File tempFile = new File(
                            Environment.getExternalStorageDirectory(),
                            IMAGE_FILE_NAME);
                    cropRawPhoto(FileProvider.getUriForFile(this, "com.jalroto.hx.hx", tempFile));
                } else {
                    Toast.makeText(getApplication(), getString(R.string.user_nocard_tips),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case CODE_GALLERY_REQUEST:
                if (data != null) {
                    // The gallery's chosen URI is cropped directly.
                    cropRawPhoto(data.getData());
                }
                break;

            case CODE_RESULT_REQUEST:
                try {
                    // Records the crop file's path for upload, then decodes the file once for the
                    // on-screen preview.
                    mUpLoadPicture = ImageUtils.getPathFromUri(this, mUriPath);
                    InputStream in = getContentResolver().openInputStream(mUriPath);
                    Bitmap bitMap = BitmapFactory.decodeStream(in);
                    in.close();
                    setImageToHeadView(data, bitMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_EDIT_NICKNAME:
                if (data != null) {
                    // A missing "input" extra stores null. Saving then stops at the empty-nickname
                    // check.
                    String value = data.getStringExtra("input");
                    user.nickname = value;
                    nickItem.setRightText(value);
                }

                break;
            case SelectAct.TYPE_SEX:
                if (data != null) {
                    if (data.hasExtra("entity")) {
                        SelectEntity selectEntity = data.getParcelableExtra("entity");
                        if (selectEntity != null) {
                            // Gender takes the parsed value of the chosen entry, and the row shows
                            // its display name.
                            user.gender = DataUtil.parseIntValue(selectEntity.value);
                            sexItem.setRightText(selectEntity.name);
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
