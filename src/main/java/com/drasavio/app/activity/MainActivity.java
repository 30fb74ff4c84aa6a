/*
 * Shows the shop page in a WebView and lets its JavaScript start face login and APK downloads
 * through JsBridge. The WebView is kept in the static MyApplication.mwebview, which
 * onActivityResult later uses to hand a successful face login back to the page.
 */
package com.drasavio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.drasavio.app.MyApplication;
import com.drasavio.app.R;
import com.drasavio.app.util.Config;

import org.json.JSONObject;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private static final int FACE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MyApplication.mwebview = findViewById(R.id.webview);
        MyApplication.mwebview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsBridge's methods as android.faceLogin and android.downloadApk,
        // which works only because JavaScript was enabled on the line above.
        MyApplication.mwebview.addJavascriptInterface(new JsBridge(), "android");
        MyApplication.mwebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Opens the error screen on every failed load; this activity is not finished, so
                // it stays beneath the error screen.
                startActivity(new Intent(MainActivity.this, Error_Actvity.class));
            }
        });
        MyApplication.mwebview.loadUrl(Config.SHOP_URL);
    }

    /**
     * 网页调用的原生方法
     */
    public class JsBridge {

        @JavascriptInterface
        public void faceLogin(String pid, String username) {
            Intent intent = new Intent(MainActivity.this, CameraActivity.class);
            intent.putExtra("pid", pid);
            intent.putExtra("username", username);
            startActivityForResult(intent, FACE_LOGIN);
        }

        @JavascriptInterface
        public void downloadApk(String url) {
            Intent intent = new Intent(MainActivity.this, DownloadApk_Activity.class);
            intent.putExtra("downLoadUrl", url);
            // Always the same name in the app's external files folder, so every update is saved to
            // one path.
            intent.putExtra("filepath", new File(getExternalFilesDir(null), "update.apk").getPath());
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code alone; as the tests show, CameraActivity returns 8 on login,
        // and 6 or 7 with a msg extra when login fails.
        if (resultCode == 8) {
            // JSONObject.quote turns each value into a quoted, escaped JavaScript string, so pid
            // 1001, pname 张三 and pkey k1001 give javascript:faceLoginResult("1001","张三","k1001").
            MyApplication.mwebview.loadUrl("javascript:faceLoginResult(" + JSONObject.quote(data.getStringExtra("pid")) + ","
                    + JSONObject.quote(data.getStringExtra("pname")) + "," + JSONObject.quote(data.getStringExtra("pkey")) + ")");
            Toast.makeText(this, data.getStringExtra("message"), Toast.LENGTH_SHORT).show();
        } else if (resultCode == 6 || resultCode == 7) {
            Toast.makeText(this, data.getStringExtra("msg"), Toast.LENGTH_SHORT).show();
        }
    }
}
