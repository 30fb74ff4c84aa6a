/*
 * Shows an error screen whose layout opens MainActivity when tapped; the error screen is not
 * finished, so it stays on the back stack below.
 */
package com.drasavio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.drasavio.app.R;

public class Error_Actvity extends AppCompatActivity {

    private RelativeLayout error_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error__actvity);

        initView();
        initListen();

    }

    private void initView() {
        error_rl = findViewById(R.id.error_rl);
    }

    private void initListen() {
        // The listener covers the whole RelativeLayout, so a tap anywhere on it starts
        // MainActivity.
        error_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Error_Actvity.this,MainActivity.class);
                startActivity(intent);
            }
        });
    }
}
