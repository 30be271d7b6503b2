/*
 * Shows a dialog with a title and two PickerView columns, then reports the chosen pair back
 * through IBottomDialogInteface. The constructors only inflate v_xueya_dialog and look up its
 * views. initData must run before the buttons do anything, because it fills the pickers and
 * attaches both click listeners. Either button dismisses the dialog first, then calls the callback
 * if one was given.
 */
package com.jalroto.hx.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalroto.hx.R;

import java.util.List;

public class XueYaSelectDialog extends Dialog{

    private List<String> showData, shuData;
    private PickerView lvShow, lvShu;
    private TextView tvCancel, tvConfirm, tvTitle;

    public XueYaSelectDialog(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public XueYaSelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    protected XueYaSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    private void initView(Context context) {
        // The view is inflated with no parent and then passed to setContentView, so the dialog
        // window holds it.
        View v = LayoutInflater.from(context).inflate(R.layout.v_xueya_dialog, null);
        tvCancel = v.findViewById(R.id.tv_cancel);
        tvConfirm = v.findViewById(R.id.tv_confirm);
        tvTitle = v.findViewById(R.id.tv_title);
        lvShow = v.findViewById(R.id.lv_show);
        lvShu = v.findViewById(R.id.lv_shu);
        setContentView(v);
    }

    public void initData(String title, List<String> showData, int pShow, List<String> shuData, int pShu
            , final IBottomDialogInteface iBottomDialogInteface) {
        tvTitle.setText(title);
        // A null list leaves that picker with the data and selection it already had, so a repeat
        // initData call can update one column alone. pShow and pShu go to the pickers unchanged.
        if(showData != null) {
            this.showData = showData;
            lvShow.setData(this.showData);
            lvShow.setSelected(pShow);
        }
        if(shuData != null) {
            this.shuData = shuData;
            lvShu.setData(this.shuData);
            lvShu.setSelected(pShu);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(iBottomDialogInteface != null) {
                    iBottomDialogInteface.cancelClick();
                }
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(iBottomDialogInteface != null) {
                    // Both columns are read even when one list was null, so the callback gets
                    // whatever each picker currently reports.
                    String showValue = lvShow.getCurrentSelected();
                    String shuValue = lvShu.getCurrentSelected();
                    iBottomDialogInteface.confirmClick(showValue, shuValue);
                }
            }
        });
    }

    /**
     * Callback for the two buttons: confirmClick receives the lvShow value first and the lvShu
     * value second.
     */
    public interface IBottomDialogInteface {
        void cancelClick();
        void confirmClick(String showValue, String shuValue);
    }
}
