/*
 * Builds a shareable card for the report held by ShareAct, showing today's date, the user's
 * nickname and avatar, an optional tips line and a ReportTopView loaded with the report's sport
 * data. Views are looked up in onCreateView and filled in onActivityCreated, once the host
 * activity exists. Tapping either share control captures the card layer as a bitmap and passes it
 * to WxShareUtils.sharePicture with share type 0 or 1.
 */
package com.jalroto.hx.ui.report;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.entity.ReportEntity;
import com.jalroto.hx.entity.UserInfoEntity;
import com.jalroto.hx.ui.base.BaseFrag;
import com.jalroto.hx.util.DateUtil;
import com.jalroto.hx.util.UserUtil;
import com.jalroto.hx.util.WxShareUtils;
import com.jalroto.hx.view.CircleImageView;
import com.jalroto.hx.view.ReportTopView;
import com.bumptech.glide.Glide;

import java.util.Date;

public class SimpleShareFrag extends BaseFrag {
    private final String TAG = "SimpleShareFrag";
    private TextView tvTips;
    private View shareLayer;
    private CircleImageView ivHead;
    private TextView tvName, tvTime;
    private ReportTopView reportTopView;

    public static SimpleShareFrag newInstance() {
        return new SimpleShareFrag();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_simple_share, null);
        tvTime = view.findViewById(R.id.tv_time);
        tvName = view.findViewById(R.id.tv_name);
        ivHead = view.findViewById(R.id.iv_head);
        shareLayer = view.findViewById(R.id.share_layer);
        tvTips = view.findViewById(R.id.tv_tips1);
        reportTopView = view.findViewById(R.id.reportTopView);
        view.findViewById(R.id.iv_xiaozhishi).setVisibility(View.GONE);
        view.findViewById(R.id.view_hy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // view_hy shares with type 0 and view_pyq below with type 1; the number is passed
                // unchanged to WxShareUtils.sharePicture.
                screenShort(0);
            }
        });
        view.findViewById(R.id.view_pyq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                screenShort(1);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The cast requires this fragment to be hosted by ShareAct, whose reportEntity field
            // it reads.
            ReportEntity entity=((ShareAct)getActivity()).reportEntity;
            // A null xlm_percent hides the tips line instead of formatting the report_tips1
            // template with it.
            if (entity.xlm_percent != null)
                tvTips.setText(String.format(getString(R.string.report_tips1), entity.xlm_percent));
            else
                tvTips.setVisibility(View.GONE);
            reportTopView.loadReportData(entity.sport);
        }
        // The date shown is the current time formatted by DateUtil, not a time taken from the
        // report.
        tvTime.setText(DateUtil.timeFormartYMD(new Date().getTime()));
        UserInfoEntity userInfoEntity = UserUtil.getUser();
        if (userInfoEntity != null) {
            tvName.setText(userInfoEntity.nickname);
            // A null head portrait becomes empty and the avatar load is skipped, leaving ivHead as
            // the layout defines it.
            String headUrl = userInfoEntity.headportrait == null ? "" : userInfoEntity.headportrait;
            if (!TextUtils.isEmpty(headUrl)) {
                if (!headUrl.startsWith("http://") && !headUrl.startsWith("https://"))
                    headUrl = "http://" + headUrl;
                Glide.with(this).load(headUrl).into(ivHead);
            }
        }
    }

    public void screenShort(int shareType) {
        // Only shareLayer is rendered into the cache, so the picture covers that layer's current
        // contents.
        shareLayer.setDrawingCacheEnabled(true);
        shareLayer.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(shareLayer.getDrawingCache());
        if (bitmap != null) {
            // Sharing failures are printed and logged under TAG, and the user gets no feedback
            // from here.
            try {
                WxShareUtils.sharePicture(getContext(), bitmap, shareType);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "screenShort error:" + e.toString());
            }
        }
    }
}
