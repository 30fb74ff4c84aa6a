package com.drasavio.app.view;

/**
 * 自定义toast(MyApplication.myToast)
 */
public class MyToast {
}
