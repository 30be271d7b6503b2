/*
 * Help menu with two entries, one opening LogoutMainAct and the other SendFeedBackAct; the screen
 * holds no state of its own.
 */
package com.jalroto.hx.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalroto.hx.R;
import com.jalroto.hx.ui.base.BaseAct;

public class HelpMainAct extends BaseAct {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_help_main);

        // Both ids must exist in a_help_main, or findViewById returns null and the listener call
        // throws.
        findViewById(R.id.logout_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpMainAct.this,LogoutMainAct.class));
            }
        });

        findViewById(R.id.feedback_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpMainAct.this,SendFeedBackAct.class));
            }
        });
    }
}
