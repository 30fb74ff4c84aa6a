/*
 * Runs the app under Robolectric against StubServer, a local HTTP server started once on
 * Config.HOST's port, so the app's real network calls reach it. Tests act as the shop page would:
 * they call the bridge taken from MyApplication.mwebview, build the activities it starts, and feed
 * their results back to MainActivity. ShadowFaceCamera replaces the camera, and its static picture
 * decides what each face login sees. waitForFinish runs the main looper by hand until a screen
 * closes.
 */
package com.drasavio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.drasavio.app.activity.CameraActivity;
import com.drasavio.app.activity.DownloadApk_Activity;
import com.drasavio.app.activity.Error_Actvity;
import com.drasavio.app.activity.MainActivity;
import com.drasavio.app.util.Config;
import com.drasavio.stubs.ShadowFaceCamera;
import com.drasavio.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The annotation is written out in full because the name Config already means the app's own class
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowFaceCamera.class)
public class AppTest {

    /**
     * Shared by all tests; failedDetectionEndsWithMessageAndLeavesNoPhoto stops it and starts a
     * new one.
     */
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // With HOST on port 8765, the server listens where every app URL points.
        server = StubServer.start(URI.create(Config.HOST).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** The JavaScript bridge that MainActivity gives the page. */
    static MainActivity.JsBridge bridge() {
        // Reads the static WebView, so a MainActivity must have been set up first, and the bridge
        // belongs to the newest one.
        return (MainActivity.JsBridge) shadowOf(MyApplication.mwebview).getJavascriptInterface("android");
    }

    /** Runs the main looper until the activity finishes, as its worker threads post back to it. */
    static void waitForFinish(Activity activity) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s; each round runs whatever the worker threads
        // have posted to the main looper by then.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startUpWritesMessageSettingsAndBuildsQueueAndLoadingDialog() {
        // Nothing in this test writes these keys, so they must already be set when the application
        // starts; the defaults 0 and false would fail.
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
        // Calls the client's error callback by hand, as a failed load of the shop page would.
        shadowOf(MyApplication.mwebview).getWebViewClient().onReceivedError(MyApplication.mwebview, -2, "net::ERR", Config.SHOP_URL);
        Intent error = shadowOf(main).getNextStartedActivity();
        assertEquals(Error_Actvity.class.getName(), error.getComponent().getClassName());

        Error_Actvity screen = Robolectric.buildActivity(Error_Actvity.class, error).setup().get();
        screen.findViewById(R.id.error_rl).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens DownloadApk_Activity as the bridge does, for the file at url. */
    static DownloadApk_Activity download(String url) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge().downloadApk(url);
        // The download screen is built with the exact intent the bridge started, so it gets the
        // downLoadUrl and filepath extras.
        return Robolectric.buildActivity(DownloadApk_Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void downloadSavesFileAndAsksToInstall() throws Exception {
        // Any served file will do here; the shop page must arrive byte for byte at filepath.
        DownloadApk_Activity screen = download(Config.SHOP_URL);
        waitForFinish(screen);
        File file = new File(screen.getIntent().getStringExtra("filepath"));
        // Both this path and the server's files are relative to the working directory, so the
        // tests must run from the project root.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs", "shop.html")), Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void downloadFromDeadServerOrMissingFileToastsAndCloses() throws Exception {
        int port;
        // Takes a free port and closes the socket at once, so the first URL refuses connections;
        // the second reaches the stub server, which answers 404.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        for (String url : new String[]{"http://127.0.0.1:" + port + "/app.apk", Config.HOST + "/missing.apk"}) {
            // Cleared each round, so the assertion sees only this download's toast.
            ShadowToast.reset();
            DownloadApk_Activity screen = download(url);
            waitForFinish(screen);
            // One more idle runs anything posted just as the screen finished, such as the toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("下载APK失败", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    /** Opens CameraActivity as the bridge does, with the front camera's surface created as Android would. */
    static CameraActivity openCamera(MainActivity main, String pid, boolean cameraGranted) {
        if (cameraGranted) {
            // Without this grant ShadowFaceCamera.open throws, as a phone refuses the camera.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        bridge().faceLogin(pid, "张三");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_view_camera2_activity)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so the callbacks CameraActivity registered are
        // called by hand, and then a 480 by 800 size change is sent as a phone would send it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        return camera;
    }

    /** Shows the front camera a picture, taps face_login_bt, waits for the screen's result and hands it to main. */
    static ShadowActivity faceLogin(MainActivity main, String pid, byte[] picture) throws InterruptedException {
        CameraActivity camera = openCamera(main, pid, true);
        // Set before the tap, since takePicture hands whatever this field holds to the jpeg
        // callback.
        ShadowFaceCamera.picture = picture;
        camera.findViewById(R.id.face_login_bt).performClick();
        waitForFinish(camera);
        // Passes the camera screen's result code and intent to MainActivity's onActivityResult, as
        // Android would when the screen returns.
        shadowOf(main).receiveResult(camera.getIntent(), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return shadowOf(camera);
    }

    /** A JPEG of stripes, whose slant tells one face from another; 0, 0 gives a flat picture. */
    static byte[] picture(int a, int b) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // Each pixel is white or dark grey by the parity of (x*a + y*b)/32; with a=2 and
                // b=1, pixel (20, 0) gives 40/32 = 1, which is odd, so dark grey, while (0, 0) is
                // white; with 0, 0 every pixel is white.
                bitmap.setPixel(x, y, (x * a + y * b) / 32 % 2 == 0 ? Color.WHITE : Color.DKGRAY);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void registeredFaceLogsInAndMainHandsAccountToPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // picture(2, 1) has to match the face the stub server keeps for pid 1001, whose name and
        // key the asserts below spell out.
        ShadowActivity camera = faceLogin(main, "1001", picture(2, 1));
        assertEquals(8, camera.getResultCode());
        assertEquals("张三", camera.getResultIntent().getStringExtra("pname"));
        assertEquals("k1001", camera.getResultIntent().getStringExtra("pkey"));
        // The values reach the page as JavaScript string literals made by JSONObject.quote.
        assertEquals("javascript:faceLoginResult(\"1001\",\"张三\",\"k1001\")", shadowOf(MyApplication.mwebview).getLastLoadedUrl());
    }

    /** The face photos left on the phone, in shared storage or in the app's own. */
    static int photosLeft() {
        int left = 0;
        for (File dir : new File[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), Environment.DIRECTORY_DCIM)}) {
            String[] names = dir.list();
            // list gives null when the folder does not exist, which counts as no photos.
            left += names == null ? 0 : names.length;
        }
        return left;
    }

    @Test
    public void flatPictureHasNoFace() throws Exception {
        // A flat picture holds no face for the stub server, so CameraActivity ends with code 6.
        assertEquals(6, faceLogin(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", picture(0, 0)).getResultCode());
        assertEquals("未检测到人脸,请重试...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, photosLeft());
    }

    @Test
    public void failedDetectionEndsWithMessageAndLeavesNoPhoto() throws Exception {
        // With the server down the detection upload fails, giving code 7; the finally block starts
        // a new server so later tests still have one.
        server.stop(0);
        try {
            assertEquals(7, faceLogin(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", picture(2, 1)).getResultCode());
        } finally {
            startServer();
        }
        assertEquals("人脸检测失败,请重试...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, photosLeft());
    }

    @Test
    public void secondTapWhileCheckingTakesAnotherPicture() throws Exception {
        CameraActivity camera = openCamera(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", true);
        ShadowFaceCamera.picture = picture(0, 0);
        camera.findViewById(R.id.face_login_bt).performClick();
        // The second tap comes while the first picture is still being checked; the test passes
        // only if the screen still finishes, and ShadowFaceCamera throws on a picture taken
        // without a running preview.
        camera.findViewById(R.id.face_login_bt).performClick();
        waitForFinish(camera);
    }

    @Test
    public void cameraOpensOnceGrantedAtFirstLaunch() throws Exception {
        // Opened without the grant, so the first camera open throws; the grant and result below
        // act out the user allowing it, with request code 1 as the test assumes CameraActivity
        // asked.
        CameraActivity camera = openCamera(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowFaceCamera.picture = picture(2, 1);
        camera.findViewById(R.id.face_login_bt).performClick();
        waitForFinish(camera);
        assertEquals(8, shadowOf(camera).getResultCode());
    }

    @Test
    public void anotherAccountsFaceIsRefused() throws Exception {
        // picture(1, 3) makes different stripes, so its hash lies too many bits away from the one
        // on record for 1001.
        assertEquals(7, faceLogin(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", picture(1, 3)).getResultCode());
        assertEquals("人脸不匹配", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordLoginClosesCamera() {
        CameraActivity camera = openCamera(Robolectric.buildActivity(MainActivity.class).setup().get(), "1001", true);
        assertEquals("账号:张三", ((TextView) camera.findViewById(R.id.user_name)).getText().toString());
        camera.findViewById(R.id.pw_login_bt).performClick();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void closelyPreSizeIsExactElseOfNearestRatio() {
        Camera camera = Camera.open();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1280, 720), camera.new Size(800, 800));
        // With true, 720 by 1280 matches 1280 by 720 exactly, so width and height are compared
        // swapped.
        assertEquals(sizes.get(1), CameraActivity.getCloselyPreSize(true, 720, 1280, sizes));
        // 1024/768 = 1.33 has no exact match but equals 640/480, the nearest ratio.
        assertEquals(sizes.get(0), CameraActivity.getCloselyPreSize(false, 1024, 768, sizes));
        // 720/1280 = 0.56 is nearest to 800/800 = 1.0, ahead of 1.33 and 1.78.
        assertEquals(sizes.get(2), CameraActivity.getCloselyPreSize(false, 720, 1280, sizes));
    }
}
