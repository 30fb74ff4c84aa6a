/*
 * Downloads a file from the URL given in the launching intent to the given local path on a
 * background thread, with a horizontal progress dialog that the user cannot cancel. When the
 * download completes, it launches the package installer on the file and closes itself. onCreate
 * reads the extras, builds the dialog and then starts the download, in that order, because the
 * download thread updates the dialog. Failures show a toast and finish the activity without
 * installing.
 */
package com.drasavio.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.drasavio.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApk_Activity extends AppCompatActivity {

    private ProgressDialog dialog;
    /**
     * Taken from the launching intent's downLoadUrl and filepath extras and used without a null
     * check.
     */
    private String downLoadUrl;
    private String filepath;
    /**
     * Set by the download thread and non-null only after a complete download; install is called
     * only in that case.
     */
    private File apkFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_apk_);

        initGetData();
        initView();
        StartDownLoad();
    }

    private void initGetData() {
        Intent intent = getIntent();
        downLoadUrl = intent.getStringExtra("downLoadUrl");
        filepath = intent.getStringExtra("filepath");
        Log.e("print", downLoadUrl + "---" + filepath);
    }

    private void initView() {

        dialog = new ProgressDialog(this);
        dialog.setTitle("正在下载");
        // The user cannot dismiss the dialog, so it stays until the download code dismisses it.
        dialog.setCancelable(false);
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    private void StartDownLoad() {

        DownloadFileThreadTask threadTask = new DownloadFileThreadTask(downLoadUrl, filepath);
        dialog.show();
        new Thread(threadTask).start();
    }

    private class DownloadFileThreadTask implements Runnable {
        private String path;
        private String filepath;

        public DownloadFileThreadTask(String path, String filepath) {
            this.path = path;
            this.filepath = filepath;
        }

        /**
         * getFile handles its own IO errors and returns null, so this catch sees only other
         * exceptions; install runs only when a file came back.
         */
        @Override
        public void run() {
            try {
                Log.i("DownloadApk", "11111111111111111111");
                apkFile = getFile(path, filepath);
                if (apkFile != null) {
                    Log.i("print", "下载更新apk成功");
                }
                // 关闭进度条
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Toast只能在主线程显示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "下载文件失败",
                                Toast.LENGTH_LONG).show();
                    }
                });
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    apkFile = null;
                }
                finish();
            }
            if (apkFile != null) {
                install(apkFile);
            }
        }
    }

    /**
     * Streams the response body into filepath in 1024-byte chunks and advances the progress bar by
     * the bytes written. The content length sets the bar's maximum and is -1 when the server sends
     * none. Any status other than 200 becomes an IOException, so every failure ends in the same
     * toast, finish and null return.
     */
    public File getFile(String path, String filepath) {
        try {
            URL url = new URL(path);
            HttpURLConnection httpConnect = (HttpURLConnection) url
                    .openConnection();
            httpConnect.setRequestMethod("GET");
            // The read timeout is 5000 ms, so a stall longer than that between reads throws and
            // aborts the download.
            httpConnect.setReadTimeout(1000 * 5);
            int total_size = httpConnect.getContentLength();
            dialog.setMax(total_size);
            Log.i("conn.getResponseCode()", httpConnect.getResponseCode() + "");
            if (httpConnect.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnect.getInputStream();
                File file = new File(filepath);
                FileOutputStream out = new FileOutputStream(file);
                int len = 0;
                byte[] bytes = new byte[1024];
                int progress = 0;
                while ((len = in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                    progress += len;
                    // Progress counts bytes written, e.g. a 2048-byte body read in full chunks
                    // shows 1024 and then 2048 against a maximum of 2048.
                    dialog.setProgress(progress);
                }
                dialog.dismiss();
                out.flush();
                out.close();
                in.close();
                return file;
            }
            throw new IOException("HTTP " + httpConnect.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
            // Toast只能在主线程显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadApk_Activity.this, "下载APK失败", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }
        return null;
    }

    /**
     * Opens the file with the package-archive MIME type so the system installer handles it. The
     * activity is finished first, and the installer is still started from it.
     */
    private void install(File file) {
        Intent intent = new Intent();
        // 执行动作
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        finish();
        startActivity(intent);
    }

}
