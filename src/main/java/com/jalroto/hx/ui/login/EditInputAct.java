/*
 * Single-field editor that is launched for a result. It shows the title and value extras, and its
 * save action returns the trimmed text under input with result code 1 and finishes. Leaving by
 * back returns no data.
 */
package com.jalroto.hx.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;

/**
 * 编辑输入页面
 */

public class EditInputAct extends BaseAct {
    private EditText etInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_input);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("input", etInput.getText().toString().trim());
                // Callers must check for result code 1, which is not RESULT_OK.
                setResult(1, intent);
                finish();
            }
        });
        etInput = (EditText) findViewById(R.id.et_input);
        String title = getIntent().getStringExtra("title");
        topbarView.setTitle(title);
        String msg = getIntent().getStringExtra("value");
        etInput.setText(msg);
        // Puts the caret after any prefilled text; a null or empty value leaves it at the start.
        if (!TextUtils.isEmpty(msg) && msg.length() > 0) {
            etInput.setSelection(msg.length());
        }
    }
}
