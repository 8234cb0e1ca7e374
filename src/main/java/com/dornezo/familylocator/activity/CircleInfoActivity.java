package com.dornezo.familylocator.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dornezo.familylocator.R;
import com.dornezo.familylocator.activity.base.BaseActivity;
import com.dornezo.familylocator.adapter.CircleInfoAdapter;
import com.dornezo.familylocator.data.entity.CircleEntity;

/**
 * Shows the circle passed as the "circle" extra: its name as the title and its members as a list.
 * Without the extra the screen closes at once.
 */
public class CircleInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_info);
        CircleEntity circle = (CircleEntity) getIntent().getSerializableExtra("circle");
        if (circle == null) {
            finish();
            return;
        }
        setToolbarTitle(circle.getName());

        RecyclerView recyclerView = findViewById(R.id.rv_circle_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        CircleInfoAdapter adapter = new CircleInfoAdapter(this);
        recyclerView.setAdapter(adapter);
        // The adapter keeps the list itself and cannot take null.
        if (circle.getUsers() != null) {
            adapter.setItems(circle.getUsers());
        }
    }
}
