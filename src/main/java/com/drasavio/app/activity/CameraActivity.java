/*
 * Runs a camera face-login screen that shows a live preview, takes a still on demand and saves it
 * as a rotated JPEG in app storage. It sends the JPEG for face detection and then for a login
 * comparison, and returns the outcome to the caller as a result code. The SurfaceHolder callbacks
 * drive the camera: open on create, configure and preview on change, release on destroy. Capture,
 * detection and comparison run on background threads, which store their outcome in fields and post
 * a message to faceHandler. On the main thread, the handler either starts the next step or
 * finishes with a result.
 */
package com.drasavio.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavio.app.R;
import com.drasavio.app.util.CheckUserFaceLogin;
import com.drasavio.app.util.DetectHttpUtil;
import com.drasavio.app.view.MPermissionsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends MPermissionsActivity implements View.OnClickListener, SurfaceHolder.Callback {

    /**
     * Null until doOpenCamera succeeds, and again after doStopPreview; the preview and capture
     * steps check it before use.
     */
    private Camera mCamera;
    /**
     * True while a preview runs. doTakePic captures only when it is set, and the picture callback
     * clears it until the preview has been restarted.
     */
    private boolean isPreview;
    /**
     * Screen size in pixels, read in onCreate and passed to getCloselyPreSize to choose a preview
     * size.
     */
    private int width;
    private int height;
    private SurfaceHolder surfaceHolder;
    private SurfaceView mySurfacePreview;
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    /**
     * The current capture file. Each capture replaces it with a new timestamped name, and the
     * background steps delete it once an outcome is known.
     */
    private File file;
    private Button face_login_bt;
    private TextView pw_login_bt;
    private TextView user_name;
    private Intent intent;
    /**
     * Both come from the launching intent's extras; pid is sent in the comparison request and
     * username is only displayed.
     */
    private String pid,username;
    /**
     * Written by the worker threads and read by faceHandler after the message is posted:
     * face_token feeds checkFaceTokenLogin, and Rpid, RPname, RPkey and Pmessage become the result
     * extras.
     */
    private JSONObject result;
    private String face_token;
    private String Rpid;
    private String RPkey;
    private String RPname;
    private String Pmessage;
    /**
     * Created when the activity is constructed, so its messages run on the main thread, where
     * setResult and finish are called. 67890 starts the comparison, and 54321 returns code 8 with
     * the account extras on the original intent. 14725 returns code 7 with Pmessage, and 15963
     * returns code 6 with a no-face message; every case except 67890 ends the activity.
     */
    private Handler faceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 14725:
                    Intent mnIntent = new Intent();
                    mnIntent.putExtra("msg", Pmessage);
                    setResult(7, mnIntent);
                    finish();
                    break;
                case 54321:
                    intent = getIntent();
                    intent.putExtra("pid", Rpid);
                    intent.putExtra("pname", RPname);
                    intent.putExtra("pkey", RPkey);
                    intent.putExtra("message", Pmessage);
                    setResult(8, intent);
                    finish();
                    break;
                case 15963:
                    Intent mIntent = new Intent();
                    mIntent.putExtra("msg", "未检测到人脸,请重试...");
                    setResult(6, mIntent);
                    finish();
                    break;
                case 67890:
                    checkFaceTokenLogin();
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facelogin);

        // Requests permission only if it is not yet granted; the answer arrives in
        // onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // In portrait the width is the smaller value; getCloselyPreSize is called with isPortrait
        // true and swaps the two back.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();

        intent = getIntent();
        // The launching intent must carry extras holding pid and username, because bundle is used
        // here without a null check.
        Bundle bundle = intent.getExtras();
        pid = bundle.getString("pid");
        username = bundle.getString("username");
        initView();
    }


    private void initView() {
        mySurfacePreview = findViewById(R.id.surface_view_camera2_activity);
        face_login_bt = findViewById(R.id.face_login_bt);
        face_login_bt.setOnClickListener(this);
        pw_login_bt = findViewById(R.id.pw_login_bt);
        user_name = findViewById(R.id.user_name);
        user_name.setText("账号:" + username);
        pw_login_bt.setOnClickListener(this);
        surfaceHolder = mySurfacePreview.getHolder();
        // The callback ties the camera to the surface: surfaceCreated opens it, surfaceChanged
        // starts the preview and surfaceDestroyed releases it.
        surfaceHolder.addCallback(this);

        //获得屏幕分辨率
        Display display = getWindowManager().getDefaultDisplay();
        //设置按钮宽度
        face_login_bt.setWidth((int) (display.getWidth() * 0.4));
        pw_login_bt.setWidth((int) (display.getWidth() * 0.4));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.face_login_bt:

                // The toast shows before the capture starts; the outcome arrives later through
                // faceHandler, which finishes the activity.
                Toast.makeText(CameraActivity.this, "正在检测人脸,请稍后...", Toast.LENGTH_LONG).show();
                doTakePic();
                break;
            case R.id.pw_login_bt:

                // Finishes without setting a result, so the caller receives the default canceled
                // result.
                finish();
                break;
        }
    }


    /**
     * Opens the camera with the given id and fills mCameraInfo for it. On failure the exception is
     * only logged and mCamera is left unassigned, so later steps skip the camera.
     */
    public void doOpenCamera(int cameraId) {
        Log.d("renlei", "open camera" + cameraId);
        try {
            mCamera = Camera.open(cameraId);
            Camera.getCameraInfo(cameraId, mCameraInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops any running preview, then sets the closest preview size, JPEG output and the first
     * listed picture size. It rotates the display by 90 degrees and starts the preview on holder,
     * and does nothing when no camera is open.
     */
    public void doStartPreview(SurfaceHolder holder) {
        if (this.isPreview) {
            this.mCamera.stopPreview();
        }
        if (null != this.mCamera) {
            Camera.Parameters parameters = this.mCamera.getParameters();
            // Passing true makes the search use height by width, matching camera sizes that list
            // the longer side first.
            Camera.Size preSize = getCloselyPreSize(true, this.width, this.height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(preSize.width, preSize.height);   //设置预览大小
            parameters.setPictureFormat(PixelFormat.JPEG);

            this.mCamera.setDisplayOrientation(90);
            // Stills use whatever size the camera lists first, independent of the chosen preview
            // size.
            parameters.setPictureSize(parameters.getSupportedPictureSizes().get(0).width, parameters.getSupportedPictureSizes().get(0).height);
            this.mCamera.setParameters(parameters);
            try {
                this.mCamera.setPreviewDisplay(holder);
                this.mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.isPreview = true;
        }
    }

    /**
     * Releases the camera only while a preview is running; after release, a later surfaceCreated
     * can open it again.
     */
    public void doStopPreview() {
        if (this.isPreview && null != this.mCamera) {
            this.isPreview = false;
            this.mCamera.stopPreview();
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    /**
     * Captures one still into a new file under the app's private DCIM folder. The picture callback
     * hands the JPEG bytes to a worker thread that rotates, saves and calls searchFace. The
     * callback itself restarts the preview, because the camera stops previewing after takePicture.
     */
    public void doTakePic() {
        File dir = new File(getFilesDir(), Environment.DIRECTORY_DCIM);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A new millisecond-based name on each capture, so repeated taps write separate files.
        this.file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (this.isPreview && null != this.mCamera) {
            this.mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] bytes, final Camera camera) {
                    CameraActivity.this.isPreview = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            Matrix matrix = new Matrix();
                            // Rotating by -90 degrees through createBitmap swaps the dimensions,
                            // e.g. a 640x480 capture becomes 480x640.
                            matrix.postRotate(-90);
                            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            if (rotateBitmap != null) {
                                CameraActivity.compressBmpToFile(rotateBitmap, file);
                                // searchFace starts another thread, so this worker ends right
                                // after saving.
                                searchFace();

                            }
                        }
                    }).start();
                    camera.startPreview();
                    CameraActivity.this.isPreview = true;
                }
            });
        }
    }


    /**
     * Writes bmp as a JPEG at quality 70. A file that cannot be opened, or a failed flush or
     * close, is only logged, so callers get no sign that the write failed.
     */
    public static void compressBmpToFile(Bitmap bmp, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            Log.e("保存成功", file.toString());
            try {
                fos.flush();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 人脸搜索检测判断
     */
    public void searchFace() {

        // Posts the saved image path through DetectHttpUtil and reads the faces array of the JSON
        // reply. If there is at least one face, it stores the first face's face_token and posts
        // 67890. If there is none, it posts 15963 and deletes the photo. An IO or JSON error sets
        // Pmessage, posts 14725 and deletes the photo.
        new Thread(new Runnable() { // 子线程检测人脸
            @Override
            public void run() {
                try {
                    String path = file.toString();
                    String results = DetectHttpUtil.sendPost(path);
                    result = new JSONObject(results);
                    JSONArray faces = result.getJSONArray("faces");
                    if (faces.length() >= 1) {
                        JSONObject face_0 = faces.getJSONObject(0);
                        face_token = face_0.getString("face_token");
                        Message message = new Message();
                        message.what = 67890;
                        faceHandler.sendMessage(message);
                    } else {

                        Message message = new Message();
                        message.what = 15963;
                        faceHandler.sendMessage(message);
                        file.delete();

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Pmessage = "人脸检测失败,请重试...";
                    faceHandler.sendEmptyMessage(14725);
                    file.delete();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Pmessage = "人脸检测失败,请重试...";
                    faceHandler.sendEmptyMessage(14725);
                    file.delete();
                }
            }
        }).start();


    }


    /**
     * Sends the stored face_token with pid and fixed device and app names to CheckUserFaceLogin on
     * a worker thread. If the reply's flag is the string "true", it fills Rpid, RPname, RPkey and
     * Pmessage from data and posts 54321. Any other flag posts 14725 with the server's message,
     * and a malformed reply posts 14725 with a local message. The photo is deleted in each case.
     */
    public void checkFaceTokenLogin() {

        //创建一个LinkedHashMap存放追加的参数
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so the parameters are handed over in the order they
        // are put here.
        map.put("cmd", "compareFaceImg");
        map.put("pid", pid);
        map.put("FaceToken", face_token);
        map.put("DeviceName", "Android");
        map.put("AppName", "MVShop_Android_Yunfu");
        new Thread(new Runnable() { // 子线程校验人脸登录
            @Override
            public void run() {
                String checkFaceLogin = CheckUserFaceLogin.checkUser(map);
                try {
                    result = new JSONObject(checkFaceLogin);
                    Log.e("checkUser", result.toString());
                    if (result.getString("flag").equals("true")) {
                        Rpid = result.getJSONObject("data").getString("pid");
                        RPname = result.getJSONObject("data").getString("pname");
                        RPkey = result.getJSONObject("data").getString("pkey");
                        Pmessage = result.getString("message");
                        Message message = new Message();
                        message.what = 54321;
                        faceHandler.sendMessage(message);
                        file.delete();
                    } else {

                        Pmessage = result.getString("message");
                        Message message = new Message();
                        message.what = 14725;
                        faceHandler.sendMessage(message);
                        file.delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Pmessage = "人脸登录失败,请重试...";
                    faceHandler.sendEmptyMessage(14725);
                    file.delete();
                }
            }
        }).start();

    }

    /*****************************************************************
     * 获取最为接近的相机大小
     */
    public static Camera.Size getCloselyPreSize(boolean isPortrait, int surfaceWidth, int surfaceHeight, List<Camera.Size> preSizeList) {

        int reqTmpWidth;
        int reqTmpHeight;
        // 当屏幕为垂直的时候需要把宽高值进行调换，保证宽大于高
        if (isPortrait) {
            reqTmpWidth = surfaceHeight;
            reqTmpHeight = surfaceWidth;
        } else {
            reqTmpWidth = surfaceWidth;
            reqTmpHeight = surfaceHeight;
        }

        //先查找preview中是否存在与surfaceview相同宽高的尺寸
        for (Camera.Size size : preSizeList) {
            // An exact match wins at once; e.g. a 1080x1920 portrait screen asks for 1920x1080.
            if ((size.width == reqTmpWidth) && (size.height == reqTmpHeight)) {
                return size;
            }
        }

        // 得到与传入的宽高比最接近的size
        float reqRatio = ((float) reqTmpWidth) / reqTmpHeight;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : preSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        // Null only when preSizeList is empty.
        return retSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Always opens camera id 1; surfaceChanged follows and starts the preview.
        doOpenCamera(1);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // Runs after surfaceCreated and again on every size or format change; doStartPreview stops
        // a running preview before it reconfigures.
        doStartPreview(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        doStopPreview();
    }

    /**
     * Handles the request made in onCreate. On a grant, it opens the camera and starts the preview
     * here, because an earlier surfaceCreated without permission only logged the failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doOpenCamera(1);
            doStartPreview(surfaceHolder);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any camera still held, e.g. one that was opened but never previewed, which
        // doStopPreview leaves alone.
        if (null != this.mCamera) {
            this.mCamera.release();
        }
    }

}
