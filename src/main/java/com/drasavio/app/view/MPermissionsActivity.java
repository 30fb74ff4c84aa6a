package com.drasavio.app.view;

import android.support.v7.app.AppCompatActivity;

/**
 * 需要运行时权限的界面的基类
 */
public class MPermissionsActivity extends AppCompatActivity {
}
