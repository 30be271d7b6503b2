/*
 * Collects a feedback text and a list of chosen images, then sends them as a chain of requests.
 * startSend begins at the image mIndex points to. The success callback of uploadImage stores the
 * returned URL and then either uploads the next image or calls uploadFeedback, which posts the
 * text with all URLs. mIndex, mPictureUrl and mSending are shared by these steps and by
 * onActivityResult, which drops an image deleted in ShowImageActivity and keeps the three
 * consistent. Backing out with input goes through checkFor's dialog.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.adapter.RecyclerImageAdapter;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.request.OkHttpManager;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.ImageUtils;
import com.jalroto.hx.view.LoadingPager;
import com.jalroto.hx.view.TopbarView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 描述：意见反馈
 */

public class SendFeedBackAct extends BaseAct implements View.OnClickListener {

    private EditText feedbackContentEdit;
    private TextView tvCount;
    private RecyclerView imageLists;
    private RecyclerImageAdapter mImageAdapter;
    /**
     * The chosen images. The adapter is built on this same list object, so a removal here shows
     * once notifyDataSetChanged is called.
     */
    private List<MediaBean> mImageUrls = new ArrayList<>();
    /**
     * Index of the next image to upload. It advances after a successful upload and is never
     * reset, so pressing send again after a failure resumes at the image that failed. Deleting an
     * image already uploaded moves it back by one.
     */
    private int mIndex = 0;
    /**
     * Server URLs of the images uploaded so far, in upload order. They are kept across retries;
     * deleting an image already uploaded removes its URL.
     */
    private ArrayList<String> mPictureUrl = new ArrayList<>();
    /**
     * True while a request of the send chain is out, so another tap on send starts no second chain.
     */
    private boolean mSending = false;
    private LoadingPager loadingPager;
    private static final String TAG = SendFeedBackAct.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback);
        initView();
    }

    private void initView() {
        findViewById(R.id.sentBt).setOnClickListener(this);
        ((TopbarView) findViewById(R.id.topbar)).setBackListener(this);
        loadingPager = (LoadingPager) findViewById(R.id.loadingPager);
        tvCount = (TextView) findViewById(R.id.tv_count);
        feedbackContentEdit = (EditText) findViewById(R.id.feedback_content_edit);
        feedbackContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the trimmed length, so "  hi  " shows 2/400; it only displays
                // the count and does not cut the text.
                int textLength = feedbackContentEdit.getText().toString().trim().length();
                tvCount.setText(textLength + "/400");
            }
        });
        imageLists = (RecyclerView) findViewById(R.id.image_lists);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageLists.setLayoutManager(manager);
        mImageAdapter = new RecyclerImageAdapter(this, mImageUrls);
        imageLists.setAdapter(mImageAdapter);
    }

    /**
     * Uploads one image and, on success, drives the rest of the send chain from its callback. A
     * null or empty path returns before mSending is set, and nothing further is sent.
     */
    private void uploadImage(String imgUrl) {
        if (imgUrl == null || "".equals(imgUrl)) {
            return;
        }
        //压缩图片
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of 4, and inSampleSize asks the decoder for a
        // subsampled bitmap, which keeps memory low before compressImage runs.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 6;
        Bitmap sampled = BitmapFactory.decodeFile(imgUrl, options);
        //保存图片到文件
        Bitmap bitmap = ImageUtils.compressImage(sampled);
        File compressFile = ImageUtils.saveBitmapFile(bitmap, this);
        HashMap<String, File> params = new HashMap<>();
        // The file goes out under the form field name "picture"; an empty map is passed for text
        // fields.
        params.put("picture", compressFile);
        mSending = true;
        OkHttpManager.getInstance().postFiles(HttpConstants.UPLOAD_IMG_URL, new HashMap<>(), params, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String data) {
                mSending = false;
                try {
                    JSONObject object = new JSONObject(data);
                    // The server returns the stored image URL in errDesc when ret matches
                    // serverRequestOK; any other ret leaves mIndex and the URL list unchanged, so
                    // the next send retries this image.
                    if (object.optInt("ret") == HttpConstants.serverRequestOK) {
                        String pictureUrl = object.optString("errDesc");
                        mPictureUrl.add(pictureUrl);
                        int size = mImageUrls.size();
                        // Advancing and then testing against the current size chains the uploads:
                        // with 3 images mIndex goes 0 to 1 to 2 to 3, and at 3 the feedback itself
                        // is posted.
                        mIndex++;
                        if (mIndex < size) {
                            uploadImage(mImageUrls.get(mIndex).getOriginalPath());
                        } else {
                            uploadFeedback();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // mIndex is not advanced, so the next tap on send starts again with this image
                // while the URLs already collected are kept.
                mSending = false;
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.default_error_msg));
            }
        });

    }

    /**
     * Posts the text and the collected image URLs as the last step of the chain; it also runs
     * directly when no image is left to upload.
     */
    private void uploadFeedback() {
        String suggest = feedbackContentEdit.getText().toString();
        // Gson turns the list into a JSON array string, for example ["u1","u2"], or [] when there
        // are no images.
        String pictureUrl = new Gson().toJson(mPictureUrl);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("suggest", suggest);
        map.put("pictureurl", pictureUrl);
        loadingPager.startLoading();
        mSending = true;
        OkHttpManager.getInstance().postByAsyn(HttpConstants.FEEDBACK_URL, map, new OkHttpManager.OkHttpCallback() {

            @Override
            public void onSuccess(Call call, String data) {
                mSending = false;
                try {
                    // Loading stops on any reply; only an OK ret opens the success screen and
                    // closes this one.
                    loadingPager.stopLoading();
                    JSONObject object = new JSONObject(data);
                    if (object.optInt("ret") == HttpConstants.serverRequestOK) {
                        startActivity(FeedBackSuccessfulActivity.createIntent(SendFeedBackAct.this));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(IOException e) {
                mSending = false;
                loadingPager.stopLoading();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(SendFeedBackAct.this, getString(R.string.default_error_msg));
            }
        });

    }

    /**
     * Entry point of the send button: checks the text, then resumes the chain at mIndex.
     */
    private void startSend() {
        // A tap while the chain is still sending is ignored.
        if (mSending) {
            return;
        }
        //进行条件检验
        if (TextUtils.isEmpty(feedbackContentEdit.getText().toString())) {
            AppToastUtil.showShortToast(this, getString(R.string.feedback_empty));
            return;
        }
        int size = mImageUrls.size();
        // If every image is already uploaded (mIndex equals size, including 0 of 0), the chain
        // goes straight to the feedback post.
        if (mIndex < size) {
            uploadImage(mImageUrls.get(mIndex).getOriginalPath());
        } else {
            uploadFeedback();
        }
    }


    /**
     * Handles the back action: leaves at once when there is nothing to lose, otherwise asks first.
     */
    private void checkFor() {
        String feedbackContent = feedbackContentEdit.getText().toString();
        int lenth = mImageUrls.size();
        // The text is not trimmed here, so a field holding only a space, with no images, still
        // brings up the dialog.
        if ("".equals(feedbackContent) && lenth <= 0) {
            finish();
        } else {
            // "Exit" finishes the screen; "cancel" only closes the dialog and keeps the form.
            DialogHelper.showHintDialog2(this, getString(R.string.feed_back_tips), getString(R.string.cancel), getString(R.string.exit), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                }
            }, R.color.main_theme_color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 272 is the result code ShowImageActivity sets when the user confirms a delete;
        // requestCode is not checked.
        if (272 == resultCode && data != null) {
            Bundle bundle = data.getExtras();
            int potion = bundle.getInt("potion", 0);
            mImageUrls.remove(potion);
            // An image already uploaded takes its URL out of the list to send, and mIndex moves
            // back by one so that it still points at the next image to upload.
            if (potion < mIndex) {
                // Example: images A, B, C with mIndex 2 and URLs [a, b]; deleting B (potion 1)
                // leaves A, C, URLs [a] and mIndex 1, so C is uploaded next. Deleting C instead
                // (potion 2) removes no URL, and the next send posts the feedback at once.
                mPictureUrl.remove(potion);
                mIndex--;
            }
            mImageAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_layer:
                checkFor();
                break;
            case R.id.sentBt:
                startSend();
                break;
            default:
                break;
        }
    }
}
