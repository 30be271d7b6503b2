/*
 * Menu screen with four entries, each opening another screen on tap: two image-pager screens, a
 * web page and the PermissionAct screen.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalroto.hx.R;
import com.jalroto.hx.request.HttpConstants;
import com.jalroto.hx.ui.base.BaseAct;

public class FastAct extends BaseAct {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_fast);

        // The four item ids must exist in a_fast, or findViewById returns null and setting the
        // listener throws.
        findViewById(R.id.fast_item_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FastAct.this,GuideAct.class));
            }
        });

        findViewById(R.id.fast_item_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FastAct.this,Guide2Act.class));
            }
        });

        findViewById(R.id.fast_item_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web screen gets its title from a string resource and its address from
                // HttpConstants.FAST_QUESTION, under the extra keys "title" and "url"; these keys
                // have to match the ones WebViewAct reads.
                Intent intent=new Intent(FastAct.this,WebViewAct.class);
                intent.putExtra("title", getString(R.string.fast_label3));
                intent.putExtra("url",  HttpConstants.FAST_QUESTION);
                startActivity(intent);
            }
        });

        findViewById(R.id.fast_item_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(FastAct.this,PermissionAct.class));
            }
        });
    }
}
