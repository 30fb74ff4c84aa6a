/*
 * Builds process-wide singletons when the application starts: push and crash-report setup, a
 * shared Volley request queue, a toast helper, the vibrator service and a loading dialog, all
 * exposed as static fields for other classes to use. It also writes the message-alert preferences
 * on every launch.
 */
package com.drasavio.app;

import android.app.Application;
import android.app.Dialog;
import android.os.Vibrator;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.bugly.crashreport.CrashReport;
import com.drasavio.app.util.Config;
import com.drasavio.app.util.SharedpreferencesUtil;
import com.drasavio.app.view.LoadingDialog;
import com.drasavio.app.view.MyToast;

public class MyApplication extends Application {

    public static WebView mwebview;

    public  static boolean msgUrlFlag = false;
    public static MyToast myToast; //自定义toast
    public static Dialog loadingDialog;//全局加载弹框
    public static Vibrator vibrator;//震动

    @Override
    public void onCreate() {
        super.onCreate();
        //极光
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        //BUGLY
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        //volley
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        //吐司
        myToast = new MyToast();
        //震动
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //消息提醒设置
        SharedpreferencesUtil.setPrefInt(getApplicationContext(),Config.MSG_WARNING,1);
        // These writes run on every start, so the warning level is reset to 1 and shake to true
        // whatever was stored under those keys before.
        SharedpreferencesUtil.setPrefBoolean(getApplicationContext(), Config.MSG_SHAKE,true);

        //loading
        loadingDialog = LoadingDialog.createLoadingDialog(getApplicationContext(), "数据加载中……");
    }

    /**
     * Assigned only in onCreate, so getHttpQueue returns null if it is called before the
     * application has been created.
     */
    private static RequestQueue requestQueue;

    public static RequestQueue getHttpQueue(){
        return requestQueue;
    }
}
