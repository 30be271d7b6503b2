/*
 * Shows the signed-in user's profile and medical record, a server-fetched list of yao entries, and
 * entry points to other screens. Profile fields come from UserUtil.getUser(). They are re-rendered
 * when an UpdateNotiEvent arrives over EventBus and when a screen launched with request code 0x69
 * returns data. Changing the avatar runs popup choice, permission check, camera or gallery, crop,
 * then display, upload and profile edit. Sharing renders shareLayer into a bitmap for
 * WxShareUtils. EventBus registration in onActivityCreated is paired with unregistration in
 * onDestroy.
 */
package com.jalroto.hx.ui.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalroto.amsu_lib_ble2.util.BleUtil;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.view.NonScrollableListView;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.HealthYaoAdapter;
import com.jalroto.hx.entity.UpdateNotiEvent;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.entity.YaoEntity;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.ui.me.AddYaoAct;
import com.jalroto.hx.ui.me.HealthAct;
import com.jalroto.hx.ui.me.MeInfoEditAct;
import com.jalroto.hx.ui.me.MeShareAct;
import com.jalroto.hx.ui.me.SettingAct;
import com.jalroto.hx.ui.me.WIFIAct;
import com.jalroto.hx.ui.me.WarmAct;
import com.jalroto.hx.ui.report.StatisticsHistoryAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.ImageUtils;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.util.WxShareUtils;
import com.jalroto.hx.view.CircleImageView;
import com.jalroto.hx.view.SelectPicPopupWindow;
import com.jalroto.hx.view.SharePopupWindow;
import com.jalroto.hx.view.TopbarView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the list items, the head image, the share layer and the
 * topbar icons, and dispatches them by view id in onClick.
 */
public class IndexMeFrag extends BaseFrag implements View.OnClickListener {
    public final String TAG = "IndexMeFrag";

    private TopbarView topbar;

    /**
     * Anchor view for both popup windows shown from the bottom of the screen.
     */
    private View mainLayer;
    /**
     * Scrolled back to the top each time the yao list is replaced.
     */
    private ScrollView scrollView;
    private NonScrollableListView lvYao;
    /**
     * Plays two roles: clicking it opens HealthAct, and screenShort captures its drawing cache as
     * the image to share.
     */
    private View shareLayer;
    // 账户信息
    private TextView tvName;
    private TextView tvId;
    private CircleImageView ivHead;
    private TextView tvSex;
    private TextView tvAge;
    private TextView tvBMI;
    private TextView tvHeight;
    // 我的病历
    private TextView tvBloold;
    private TextView tvTang;
    private TextView tvYa;
    private TextView tvMan;
    private TextView tvOther;
    private TextView tvMin;
    private TextView tvYao;
    private TextView tvYue;
    /**
     * Hidden and shown together with tvYue, depending on gender.
     */
    private TextView tvYueLabel;

    /**
     * Rebuilt on every head tap; its item callback dismisses it after any choice.
     */
    private SelectPicPopupWindow menuWindow;// 选择头像
    private SharePopupWindow sahreWindow;// 分享

    // update头像
    /* 头像名称 */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Used with a time prefix, so each crop writes a new file, e.g. millis 1000 gives
     * "1000bala_crop.jpg".
     */
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";
    /* 请求码 */
    private static final int CODE_GALLERY_REQUEST = 1001;
    private static final int CODE_CAMERA_REQUEST = 1002;
    private static final int CODE_RESULT_REQUEST = 1003;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * camera or gallery path.
     */
    private final int PERMISSION_READ_AND_CAMERA = 0;
    private final int PERMISSION_READ = 1;

    /**
     * Crop target of 480 by 480 pixels, square to match the 1:1 aspect extras.
     */
    private static int output_X = 480;
    private static int output_Y = 480;

    /**
     * File path resolved from mUriPath after cropping; an empty value means nothing is uploaded.
     */
    private String mUpLoadPicture = "";
    private String mOldPicture = "";

    /**
     * Shared state: loadUserInfo replaces it, the upload callback writes its headportrait, and
     * doRequestEdit sends and saves it. Null when no user is stored.
     */
    private UserInfoEntity userInfoEntity;

    /**
     * Set in onActivityCreated; the camera and crop files are created under it, so it must be set
     * before either flow starts.
     */
    private String mExtStorDir;
    /**
     * Crop output Uri, set by cropRawPhoto and read back when CODE_RESULT_REQUEST returns, so it
     * must outlive the crop activity.
     */
    private Uri mUriPath;

    private HealthYaoAdapter adapter;
    /**
     * The adapter holds this same list instance, so loadYaoData changes its contents in place
     * instead of assigning a new list.
     */
    private List<YaoEntity> yaoDatas = new ArrayList<>();


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registers this fragment as the click listener for the menu rows, so each id must have a
        // case in onClick for the row to act.
        View v = inflater.inflate(R.layout.f_me, null);
        v.findViewById(R.id.health_item).setOnClickListener(this);
        v.findViewById(R.id.report_item).setOnClickListener(this);
        v.findViewById(R.id.device_item).setOnClickListener(this);
        v.findViewById(R.id.share_item).setOnClickListener(this);
        v.findViewById(R.id.wifi_item).setOnClickListener(this);
        v.findViewById(R.id.setting_item).setOnClickListener(this);
        v.findViewById(R.id.shop_item).setOnClickListener(this);

        v.findViewById(R.id.health_item).setOnClickListener(this);
        topbar = (TopbarView) v.findViewById(R.id.topbar);
        topbar.setLeftIcon(R.drawable.my_shezhi, this);
        topbar.setRightIcon(R.drawable.my_fenxiang, this);

        scrollView = v.findViewById(R.id.scrollView);
        mainLayer = v.findViewById(R.id.main_layer);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvId = (TextView) v.findViewById(R.id.tv_id);
        ivHead = (CircleImageView) v.findViewById(R.id.iv_head);
        ivHead.setOnClickListener(this);
        tvSex = (TextView) v.findViewById(R.id.tv_sex);
        tvAge = (TextView) v.findViewById(R.id.tv_bir);
        tvBMI = (TextView) v.findViewById(R.id.tv_bmi);
        tvBloold = (TextView) v.findViewById(R.id.tv_blood);
        tvTang = (TextView) v.findViewById(R.id.tv_tang);
        tvHeight = (TextView) v.findViewById(R.id.tv_height);
        tvYa = (TextView) v.findViewById(R.id.tv_ya);
        tvMan = (TextView) v.findViewById(R.id.tv_man);
        tvOther = v.findViewById(R.id.tv_other);
        tvMin = v.findViewById(R.id.tv_min);
        tvYao = v.findViewById(R.id.tv_yao);
        tvYue = v.findViewById(R.id.tv_yue);
        tvYueLabel = v.findViewById(R.id.tv_yue_label);
        // Opens AddYaoAct with no extra under 0x6a; onActivityResult reloads the list when that
        // screen returns data.
        v.findViewById(R.id.tv_yao_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddYaoAct.class);
                startActivityForResult(intent, 0x6a);
            }
        });
        lvYao = v.findViewById(R.id.lv_yao);
        // adapter
        adapter = new HealthYaoAdapter(getActivity(),yaoDatas);
        lvYao.setAdapter(adapter);

        lvYao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the tapped entry as the "entity" extra under the same code 0x6a, so saving
                // an edited entry also triggers a list reload on return.
                YaoEntity yaoEntity = yaoDatas.get((int)id);
                Intent intent = new Intent(getActivity(), AddYaoAct.class);
                intent.putExtra("entity",yaoEntity);
                startActivityForResult(intent, 0x6a);
            }
        });
        shareLayer = v.findViewById(R.id.share_layer);
        shareLayer.setOnClickListener(this);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured once; both the camera file and the crop output are built from this path.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        // Registered here and unregistered in onDestroy, so profile refresh events reach the
        // fragment for its whole lifetime in between.
        EventBus.getDefault().register(this);
        // The profile renders at once from the local store, while the yao list arrives later
        // through the asynchronous request.
        loadUserInfo();
        doRequestGet();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Leaves every view untouched when no user is stored. Called on start, on UpdateNotiEvent and
     * after 0x69 results that carry data.
     */
    private void loadUserInfo() {
        userInfoEntity = UserUtil.getUser();
        if (userInfoEntity != null) {
            tvName.setText(userInfoEntity.nickname);
            tvId.setText(String.format(getString(R.string.me_share_tips5), String.valueOf(userInfoEntity.id)));

            mOldPicture = userInfoEntity.headportrait;
            if (mOldPicture == null) mOldPicture = "";
            if (!TextUtils.isEmpty(mOldPicture)) {
                if (!mOldPicture.startsWith("http://") && !mOldPicture.startsWith("https://")) {
                    mOldPicture = "http://" + mOldPicture;
                }
                Glide.with(this).load(mOldPicture).into(ivHead);
            }
            // gender 2 shows female; any other value, including 0, shows male.
            tvSex.setText(userInfoEntity.gender == 2 ? getString(R.string.female) : getString(R.string.male));
            tvAge.setText(String.valueOf(userInfoEntity.age));
            // bfr is a fraction scaled to a truncated percent, e.g. bmi 22.5 and bfr 0.187 give
            // "22.5/18" plus the unit.
            tvBMI.setText(userInfoEntity.bmi + "/" + (int) (userInfoEntity.bfr * 100) + getString(R.string.bfr_unit));
            // Only gender 1 hides tvYue and its label; every other value shows them.
            tvYue.setVisibility(userInfoEntity.gender == 1 ? View.GONE : View.VISIBLE);
            tvYueLabel.setVisibility(userInfoEntity.gender == 1 ? View.GONE : View.VISIBLE);
            // Renders, for example, height 170 and weight 65 as "170cm/65kg".
            tvHeight.setText(userInfoEntity.height + "cm" + "/" + userInfoEntity.weight + "kg");
            tvMan.setText(userInfoEntity.getChronicIllnessHistory());
            tvYao.setText(userInfoEntity.getMedicationHistory());
            tvMin.setText(userInfoEntity.getAllergicHistory());
            tvYue.setText(userInfoEntity.getMenstrualCycle());
            tvOther.setText(userInfoEntity.getOtherMedicalHistory());
            tvYa.setText(userInfoEntity.getBp() + "mmHg");
            tvTang.setText(userInfoEntity.getFbg() + "mmol/L");
            tvBloold.setText(userInfoEntity.getBloodType());
        }
    }

    /**
     * The MAIN thread mode runs loadUserInfo on the UI thread whatever thread posts the event,
     * which the view updates require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateNotiEvent event) {
        loadUserInfo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer: //设置
                startActivityForResult(new Intent(getActivity(), SettingAct.class), 0x69);
                break;
            case R.id.right_layer: //分享
                // A new popup is built per tap; the tapped position is passed unchanged to
                // screenShort as the share type.
                sahreWindow = new SharePopupWindow(getActivity(), new SharePopupWindow.ShareItemClick() {
                    @Override
                    public void onitemClick(int position) {
                        screenShort(position);
                    }
                });
                sahreWindow.showAtLocation(mainLayer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.health_item: //用户信息
                startActivityForResult(new Intent(getActivity(), MeInfoEditAct.class), 0x69);
                break;
            case R.id.report_item: //健康评估和报告
                startActivity(new Intent(getActivity(), StatisticsHistoryAct.class));
                break;
            case R.id.device_item: //我的设备
                // The device screen opens only when BleUtil reports Bluetooth on; otherwise a
                // toast explains why.
                if (BleUtil.checkBluetoothiSOpen(getActivity())) {
                    startActivity(BleDeviceActivity.createIntent(getActivity()));
                } else {
                    AppToastUtil.showShortToast(getContext(), getString(R.string.err_ble_open_msg));
                }
                break;
            case R.id.share_layer: //健康档案
                startActivity(new Intent(getActivity(), HealthAct.class));
                break;
            case R.id.share_item:  //分享
                startActivity(new Intent(getActivity(), MeShareAct.class));
                break;
            case R.id.wifi_item:  //WIFI管理
                startActivity(new Intent(getActivity(), WIFIAct.class));
                break;
            case R.id.setting_item:
                startActivity(new Intent(getActivity(), WarmAct.class));
                break;
            case R.id.shop_item:
                AppToastUtil.showShortToast(getContext(),"开发中");
                break;

            case R.id.iv_head://修改头像
                //实例化SelectPicPopupWindow
                menuWindow = new SelectPicPopupWindow(getActivity(), new SelectPicPopupWindow.OnItemClickInteface() {
                    @Override
                    public void onitemClick(int position) {
                        switch (position) {
                            // 拍照
                            case 0:
                                checkStoragePermission();
                                break;
                            // 相册选择图片
                            case 1:
                                checkReadPermission();
                                break;
                            default:
                                break;
                        }
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
                //显示窗口
                menuWindow.showAtLocation(mainLayer, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                break;
            default:
                break;
        }
    }

    /**
     * Copies the drawing cache into a new bitmap, so the shared image does not depend on the
     * view's cache. Share errors are logged and not rethrown.
     */
    public void screenShort(int type) {
        shareLayer.setDrawingCacheEnabled(true);
        shareLayer.buildDrawingCache();
        Bitmap view_bitmap = Bitmap.createBitmap(shareLayer.getDrawingCache());
        if (view_bitmap != null) {
            try {
                WxShareUtils.sharePicture(getActivity(), view_bitmap, type);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "screenShort error:" + e.toString());
            }
        }
    }

    /*
     * 从相册获取
     */
    private void choseHeadImageFromGallery() {
        // 激活系统图库，选择一张图片
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // The picked image's Uri comes back under CODE_GALLERY_REQUEST and goes straight into
        // cropRawPhoto.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);

    }

    /*
     * 从相机获取
     */
    private void choseHeadImageFromCameraCapture() {
        // Does nothing, with no feedback, when ImageUtils.hasSdcard() is false. It creates the
        // directory if missing before targeting IMAGE_FILE_NAME inside it.
        String dir = mExtStorDir;
        Uri bigUri = null;
        if (ImageUtils.hasSdcard()) {
            File bigFile = new File(dir);
            if (!bigFile.exists()) {
                bigFile.mkdirs();
            }
            File file = new File(dir, IMAGE_FILE_NAME);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bigUri = FileProvider.getUriForFile(getContext(), "com.jalroto.hx.hx", file);
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                bigUri = Uri.fromFile(file);
            }
            // With EXTRA_OUTPUT set, the camera writes the full image to that file, which is why
            // the result handler reads the file and not the intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, bigUri);
            startActivityForResult(intent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * 检测sd卡权限
     */
    private void checkStoragePermission() {
        // When both grants are held, capture starts immediately. Otherwise both permissions are
        // requested together, and onRequestPermissionsResult resumes the capture.
        int writePermission = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        // The camera path needs both storage write and camera.
        if (writePermission == PackageManager.PERMISSION_DENIED || cameraPermission == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The fragment's own requestPermissions is used, so the answer is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(permissions, PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }

    }

    /**
     * 检测sd卡权限
     */
    private void checkReadPermission() {
        // The gallery path checks only WRITE_EXTERNAL_STORAGE, and opens the picker at once when
        // it is already granted.
        int writePermission = ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera case: any denied entry shows a toast and aborts. If every entry is granted, or
        // the array is empty, the capture starts.
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(getContext(), getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ:
                // Gallery case: only the first result is checked, and a denial ends silently with
                // no toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪原始的图片
     */
    public void cropRawPhoto(Uri uri) {
        // Uses the implicit crop action; the extras that follow are conventions read by the crop
        // app that handles it.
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
        String cropFileName = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        File file = new File(mExtStorDir, cropFileName);
        mUriPath = Uri.parse("file://" + file.getAbsolutePath());
        // 设置返回值
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        // 设置裁剪的图片的格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // A later putExtra with the same key replaces the earlier value, so the crop app receives
        // return-data false and writes to EXTRA_OUTPUT.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }


    /**
     * 设置头像到image
     *
     * @param picdata
     */
    private void setImageToHeadView(Intent picdata, Bitmap bitmap) {
        // The bitmap is shown only when the crop result intent is non-null; the bitmap itself is
        // decoded from mUriPath by the caller.
        if (picdata != null) {
            try {
                ivHead.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传头像分两步：
     * 先上传图片获得链接，再更新用户信息的头像链接
     *
     * @param picFilePath
     */
    private void doRequestUploadHead(String picFilePath) {
        // First step of two: upload the image to get its URL, then push the whole profile with
        // that URL through doRequestEdit.
        if (null == picFilePath) {
            return;
        }
        // 进行压缩和存储
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, and inSampleSize asks the
        // decoder to shrink each dimension before compressing.
        options.inPreferredConfig = Bitmap.Config.RGB_565;// 降低图片从ARGB8888到RGB565
        options.inSampleSize = 6;// 缩小图片的尺寸
        // Removes a "file:/" prefix if present; a plain path such as /sdcard/x.jpg passes through
        // unchanged.
        Bitmap bmpPic = BitmapFactory.decodeFile(picFilePath.replaceAll("file:/", ""),
                options);
        bmpPic = ImageUtils.compressImage(bmpPic);
        File file = ImageUtils.saveBitmapFile(bmpPic, getContext());
        HashMap<String, File> imageMap = new HashMap<>();
        imageMap.put("picture", file);
        // Sends no form fields and one file part named "picture", holding the compressed copy that
        // ImageUtils saved.
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<>(), imageMap,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("ret");
                            if (code == HttpConstants.serverRequestOK) {
                                // On success the server returns the image URL in the errDesc
                                // field. It is stored in memory first, so doRequestEdit sends it.
                                String url = jsonObject.optString("errDesc");
                                userInfoEntity.headportrait = url;
                                doRequestEdit();
                            } else {
                                AppToastUtil.showShortToast(getContext(), jsonObject.optString("errDesc"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppToastUtil.showShortToast(getContext(), getString(R.string.default_error_msg));
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                        AppToastUtil.showShortToast(getContext(), getString(R.string.default_error_msg));
                    }
                });
    }

    /**
     * 发送用户信息更改的接口 成功后保存用户信息
     */
    private void doRequestEdit() {
        // Sends every profile field, not just the changed one, from userInfoEntity, with the
        // birthday reformatted by UserUtil.
        String birth = UserUtil.formatBirthday(userInfoEntity.birthday);
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", userInfoEntity.nickname);
        params.put("gender", userInfoEntity.gender);
        params.put("weight", userInfoEntity.weight);
        params.put("height", userInfoEntity.height);
        params.put("birthday", birth);
        params.put("headportrait", userInfoEntity.headportrait);
        params.put("bfr", userInfoEntity.bfr);
        params.put("bloodType", userInfoEntity.bloodType);
        params.put("chronicIllnessHistory", userInfoEntity.chronicIllnessHistory);
        params.put("otherMedicalHistory", userInfoEntity.otherMedicalHistory);// 其他病历
        params.put("medicationHistory", userInfoEntity.medicationHistory);// 用药史
        params.put("allergicHistory", userInfoEntity.allergicHistory);// 过敏史
        params.put("fbg", userInfoEntity.fbg);// 血糖
        params.put("menstrualCycle", userInfoEntity.menstrualCycle);// 经期
        params.put("bp", userInfoEntity.bp);// 血压

        OkHttpManager.getInstance().putByAsyn(HttpConstants.USER_EDIT_URL, params,
                new OkHttpManager.OkHttpCallback() {
                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            LogUtil.d(TAG, response);
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("ret");
                            String error = jsonObject.optString("errDesc");
                            if (code == HttpConstants.serverRequestOK) {
                                // Only a successful ret persists the entity, so later loadUserInfo
                                // calls read the new headportrait. Any other ret leaves the store
                                // unchanged, even though the in-memory entity already holds the
                                // new URL.
                                UserUtil.saveUser(userInfoEntity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppToastUtil.showShortToast(getContext(), getString(R.string.default_error_msg));
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogUtil.i(TAG, "onError:" + e);
                        AppToastUtil.showShortToast(getContext(), getString(R.string.default_error_msg));
                    }
                });
    }

    /**
     * A null list is ignored and the current entries are kept. Otherwise the contents are replaced
     * in place, the adapter is notified and the scroll view returns to the top.
     */
    private void loadYaoData(List<YaoEntity> list){
        if (list != null){
            yaoDatas.clear();
            yaoDatas.addAll(list);
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
            scrollView.scrollTo(0,0);
        }
    }

    /**
     * 获取用药列表
     */
    private void doRequestGet() {
        // Sends no query parameters. On success, errDesc carries the list as a JSON array string;
        // on a failure code, errDesc is shown as a toast.
        HashMap<String, Object> params = new HashMap<>();
        OkHttpManager.getInstance().getByAsyn(HttpConstants.MEDICINE_LIST_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG,"doRequestGet:"+response);
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.optString("errDesc");
                    int code = jsonObject.optInt("ret");
                    if (code == HttpConstants.serverRequestOK) {
                        // The anonymous TypeToken subclass keeps the generic type List<YaoEntity>,
                        // which Gson needs to build typed entries.
                        Type type = new TypeToken<List<YaoEntity>>() {
                        }.getType();
                        // Gson returns null for an empty string, which loadYaoData then ignores,
                        // keeping the old list.
                        List<YaoEntity> list = new Gson().fromJson(result, type);
                        loadYaoData(list);
                    } else {
                        AppToastUtil.showShortToast(getContext(),result);
                    }
                } catch (Exception e) {
                    AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                    LogUtil.e(TAG,"doRequestGet:"+ e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                AppToastUtil.showShortToast(getContext(),getString(R.string.network_error));
                LogUtil.e(TAG,"doRequestGet:"+e.toString());
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the super call, so none of the refresh, reload or
        // picture steps run.
        if (resultCode == Activity.RESULT_CANCELED) { //点击手机的back结束
            return;
        }

        switch (requestCode) {
            // 0x69 is shared by the settings and profile-edit screens; the profile is reloaded
            // only when they return data.
            case 0x69:
                if (data != null) {
                    loadUserInfo();
                }
                break;
            case 0x6a:
                if (data != null){
                    doRequestGet();
                }
                break;
            default:
                switch (requestCode) {
                    case CODE_GALLERY_REQUEST://相册选择
                        if (data != null) {
                            cropRawPhoto(data.getData());
                        }

                        break;
                    case CODE_CAMERA_REQUEST://相机拍照
                        // Rebuilds the capture path from the same external storage root that
                        // mExtStorDir held, using IMAGE_FILE_NAME.
                        if (ImageUtils.hasSdcard()) {
                            File tempFile = new File(
                                    Environment.getExternalStorageDirectory(),
                                    IMAGE_FILE_NAME);
                            // The capture is cropped through the FileProvider Uri it was taken
                            // with.
                            cropRawPhoto(FileProvider.getUriForFile(getContext(), "com.jalroto.hx.hx", tempFile));
                        } else {
                            AppToastUtil.showShortToast(getContext(), getString(R.string.user_nocard_tips));
                        }
                        break;
                    // The cropped image is read from mUriPath, not from the intent. It is decoded
                    // for display, then uploaded when a file path was resolved.
                    case CODE_RESULT_REQUEST:
                        try {
                            mUpLoadPicture = ImageUtils.getPathFromUri(getContext(), mUriPath);
                            //url缓存
                            InputStream in = getActivity().getContentResolver().openInputStream(mUriPath);
                            Bitmap bm = BitmapFactory.decodeStream(in);
                            in.close();
                            setImageToHeadView(data, bm);
                            if (!TextUtils.isEmpty(mUpLoadPicture)) {
                                //修改头像，先文件上传获取url地址，再更新个人信息
                                doRequestUploadHead(mUpLoadPicture);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        break;

                    default:
                        break;
                }
                break;
        }

        // Reached for every result that is not cancelled, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
