package com.talvetor.xhafe.earthquake.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talvetor.xhafe.earthquake.R;

/**
 * Shown by ServiceReceiver when the seismograph detects a movement; the button closes it.
 */
public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        findViewById(R.id.alarm_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
