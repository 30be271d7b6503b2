/*
 * Shows picked images as thumbnails followed by one extra add tile. Tapping the add tile opens the
 * RxGalleryFinal multi-picker, capped at 4 and preselected with the current list, and the picker
 * result replaces the list in place. Tapping an image starts ShowImageActivity for a result with
 * request code 272. The list belongs to the caller, so the caller sees the new picks.
 */
package com.jalroto.hx.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.finalteam.rxgalleryfinal.RxGalleryFinal;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.ui.RxGalleryListener;
import cn.finalteam.rxgalleryfinal.ui.base.IMultiImageCheckedListener;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.R;
import com.jalroto.hx.ui.me.ShowImageActivity;
import com.jalroto.hx.util.AppToastUtil;
import com.jalroto.hx.util.glide.GlideImgHelper;

import java.util.List;

public class RecyclerImageAdapter extends RecyclerView.Adapter<RecyclerImageAdapter.MyHolder> {

    private List<MediaBean> mImageUrls;
    private Context mContext;

    public RecyclerImageAdapter(Context context,List<MediaBean> datas) {
        mImageUrls = datas;
        mContext = context;
    }


    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_image, parent, false));
    }

    /**
     * The position equal to the list size is the add tile; e.g. with 2 images, positions 0 and 1
     * show them and position 2 shows the add icon.
     */
    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {
        if (position == mImageUrls.size()) {
            GlideImgHelper.loadDrawableImageView(mContext, R.drawable.icon_tianjia, holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With 4 images the picker is not opened and a limit toast is shown instead.
                    if(mImageUrls.size()==4){
                        AppToastUtil.showShortToast(mContext,mContext.getString(R.string.feedback_max_tips));
                    }else{
                        // Passing the current list as selected keeps earlier picks checked in the
                        // picker, and maxSize(4) matches the 4-image limit checked above.
                        RxGalleryFinal.with(mContext)
                                .image()
                                .multiple()
                                .maxSize(4)
                                .selected(mImageUrls)
                                .imageLoader(ImageLoaderType.GLIDE)
                                .subscribe(new RxBusResultDisposable<ImageMultipleResultEvent>() {
                                    @Override
                                    protected void onEvent(ImageMultipleResultEvent imageMultipleResultEvent) throws Exception {
                                        // Clears and refills the same list object rather than
                                        // assigning a new one, so the caller holding this list
                                        // sees the new selection, then redraws every tile.
                                        mImageUrls.clear();
                                        mImageUrls.addAll(imageMultipleResultEvent.getResult());
                                        notifyDataSetChanged();
                                        LogUtil.i("abc",mImageUrls.size()+"==="+mImageUrls.get(0).getOriginalPath()); 
                                    }
                                })
                                .openGallery();
                        // Registered on the RxGalleryListener singleton after openGallery; its
                        // selectedImgMax callback shows a toast with the maxSize it receives.
                        RxGalleryListener.getInstance().setMultiImageCheckedListener(new IMultiImageCheckedListener() {
                            @Override
                            public void selectedImg(Object t, boolean isChecked) {
                            }

                            @Override
                            public void selectedImgMax(Object t, boolean isChecked, int maxSize) {
                                AppToastUtil.showShortToast(mContext,"You can only upload "+maxSize+" pictures at most");
                            }
                        });
                    }
                }
            });
        } else {
            // Existing images load as thumbnails from their original path. The tap handler casts
            // the context to Activity, so the adapter must be built with one, and passes the
            // tapped position and path to ShowImageActivity.
            GlideImgHelper.loadImageViewThumbnail(mContext, mImageUrls.get(position).getOriginalPath(), holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity)mContext).startActivityForResult(ShowImageActivity.createIntent(mContext,position,mImageUrls.get(position).getOriginalPath()),272);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size to make room for the trailing add tile, so an empty list
        // still shows the add tile.
        return mImageUrls.size() + 1;
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public MyHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.show_feedback_image);
        }
    }
}
