/*
 * Builds a one-choice list from the "type" extra, marks the entry matching the "select" extra
 * through SelectAdapter, and returns the tapped SelectEntity under "entity" with RESULT_OK before
 * finishing. Callers must start it for a result; leaving with back returns RESULT_CANCELED and no
 * entity.
 */
package com.jalroto.hx.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jalroto.hx.R;
import com.jalroto.hx.adapter.SelectAdapter;
import com.jalroto.hx.entity.SelectEntity;
import com.jalroto.hx.ui.base.BaseAct;
import com.jalroto.hx.view.TopbarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选列表页：type 110 性别（value "1" 男 / "2" 女），111 血型（value 与 name 相同）。
 * 传入 "title"、"select"（当前值）、"type"；点选一项后以 "entity" 返回 SelectEntity。
 */
public class SelectAct extends BaseAct {

    public static final int TYPE_SEX = 110;
    public static final int TYPE_BLOOD = 111;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setTitle(getIntent().getStringExtra("title"));
        // Only TYPE_BLOOD is tested, so a missing or unknown type shows the sex list.
        int type = getIntent().getIntExtra("type", TYPE_SEX);

        List<SelectEntity> list = new ArrayList<>();
        if (type == TYPE_BLOOD) {
            // Each blood type string is both the label and the value, so the returned value is the
            // display text itself.
            for (String blood : getResources().getStringArray(R.array.select_blood_types)) {
                list.add(new SelectEntity(blood, blood));
            }
        } else {
            list.add(new SelectEntity(getString(R.string.male), "1"));
            list.add(new SelectEntity(getString(R.string.female), "2"));
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_select);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SelectAdapter adapter = new SelectAdapter(this, list);
        // When no "select" extra was passed, null is handed to the adapter.
        adapter.setSelect(getIntent().getStringExtra("select"));
        adapter.setSelectImp(new SelectAdapter.SelectImp() {
            @Override
            public void itemClick(SelectEntity entity) {
                Intent intent = new Intent();
                // This putExtra overload compiles only because SelectEntity is Parcelable or
                // Serializable, so the caller reads it back with the matching getter.
                intent.putExtra("entity", entity);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
