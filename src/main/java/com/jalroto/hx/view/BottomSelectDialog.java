/*
 * A Dialog that shows a title, cancel and confirm buttons and a PickerView inflated from a layout.
 * The constructor only builds the views, and initData fills them and wires the buttons, so
 * initData must run before the dialog is shown. The choice goes back through
 * IBottomDialogInteface.
 */
package com.jalroto.hx.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalroto.hx.R;

import java.util.List;

/**
 * 底部单列滚轮选择框
 */
public class BottomSelectDialog extends Dialog {

    private PickerView pickerView;
    private TextView tvCancel, tvConfirm, tvTitle;

    public BottomSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with a null parent drops the layout_ attributes of the layout's root view, so
        // the dialog window decides its size.
        View v = LayoutInflater.from(context).inflate(R.layout.v_bottom_select_dialog, null);
        tvCancel = v.findViewById(R.id.tv_bottom_cancel);
        tvConfirm = v.findViewById(R.id.tv_bottom_confirm);
        tvTitle = v.findViewById(R.id.tv_bottom_title);
        pickerView = v.findViewById(R.id.pv_bottom_select);
        setContentView(v);
    }

    /**
     * @param selectIndex 初始选中项在 data 中的位置
     */
    public void initData(String title, List<String> data, int selectIndex, final IBottomDialogInteface iBottomDialogInteface) {
        // Each call replaces both click listeners, and the data is copied into the picker.
        tvTitle.setText(title);
        pickerView.setData(data);
        // PickerView clamps an out-of-range index to the nearest item. Both buttons dismiss before
        // calling back, and confirm passes the picker's current text, which is null when data is
        // empty.
        pickerView.setSelected(selectIndex);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (iBottomDialogInteface != null) {
                    iBottomDialogInteface.cancelClick();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (iBottomDialogInteface != null) {
                    iBottomDialogInteface.confirmClick(pickerView.getCurrentSelected());
                }
            }
        });
    }

    public interface IBottomDialogInteface {
        void confirmClick(String selectTxt);

        void cancelClick();
    }
}
