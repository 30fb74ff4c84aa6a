package com.drasavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.drasavio.app.activity.CameraActivity;
import com.drasavio.app.activity.Error_Actvity;
import com.drasavio.app.activity.MainActivity;
import com.drasavio.app.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The JavaScript bridge that MainActivity gives the page. */
    static MainActivity.JsBridge bridge() {
        return (MainActivity.JsBridge) shadowOf(MyApplication.mwebview).getJavascriptInterface("android");
    }

    @Test
    public void startUpWritesMessageSettingsAndBuildsQueueAndLoadingDialog() {
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(Config.MSG_WARNING, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean(Config.MSG_SHAKE, false));
        assertNotNull(MyApplication.getHttpQueue());
        assertEquals("数据加载中……", ((TextView) MyApplication.loadingDialog.findViewById(R.id.loading_msg)).getText().toString());
    }

    @Test
    public void mainLoadsShopAndBridgeStartsFaceLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Config.SHOP_URL, shadowOf(MyApplication.mwebview).getLastLoadedUrl());
        assertTrue(MyApplication.mwebview.getSettings().getJavaScriptEnabled());

        bridge().faceLogin("1001", "张三");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("pid"));
        assertEquals("张三", intent.getStringExtra("username"));
    }

    @Test
    public void loadErrorOpensErrorScreenAndTapReopensMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(MyApplication.mwebview).getWebViewClient().onReceivedError(MyApplication.mwebview, -2, "net::ERR", Config.SHOP_URL);
        Intent error = shadowOf(main).getNextStartedActivity();
        assertEquals(Error_Actvity.class.getName(), error.getComponent().getClassName());

        Error_Actvity screen = Robolectric.buildActivity(Error_Actvity.class, error).setup().get();
        screen.findViewById(R.id.error_rl).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
