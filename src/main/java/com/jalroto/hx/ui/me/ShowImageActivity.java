/*
 * Shows one chosen image full screen and lets the user delete it. createIntent packs the position
 * and path, and onCreate reads them back and loads the path with Glide. The top bar's delete icon
 * opens a confirmation whose confirm button returns result code 272 with the position under
 * "potion" before closing. SendFeedBackAct reads that result to drop the image at that position.
 */
package com.jalroto.hx.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.amsubaselib.utils.DialogHelper;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.util.glide.GlideImgHelper;
import com.jalroto.hx.view.TopbarView;

/**
 * 描述：查看大图
 */

public class ShowImageActivity extends BaseAct {
    private int mPotion;
    private String mPath;
    private ImageView showImageFeedback;

    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, int potion, String path) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("potion", potion);
        intent.putExtra("path", path);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        showImageFeedback = (ImageView) findViewById(R.id.show_image_feedback);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightIcon(R.drawable.delete_lsxq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked();
            }
        });
        Intent intent = getIntent();
        // A missing position falls back to 0.
        mPotion = intent.getExtras().getInt("potion", 0);
        mPath = getIntent().getExtras().getString("path");
        GlideImgHelper.loadImage(this, mPath, showImageFeedback);
    }

    private void onViewClicked() {
        DialogHelper.showHintDialog2(ShowImageActivity.this, getString(R.string.del_photo_label), getString(R.string.cancel), getString(R.string.confirm), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The result carries only the position; the caller decides what to remove.
                Intent intent = new Intent();
                intent.putExtra("potion", mPotion);
                setResult(272, intent);
                finish();
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

            }
        },R.color.main_theme_color);

    }
}
