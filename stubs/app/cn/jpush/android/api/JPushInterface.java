// Stand-in for the JPush push SDK, which no registry serves: it only lets the app start.
// No push messages arrive through it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    public static void setDebugMode(boolean debug) {
        Log.d("JPush", "stand-in, debug " + debug);
    }

    /**
     * Only logs, unlike JPush's init, which starts push.
     */
    public static void init(Context context) {
        Log.d("JPush", "stand-in, init " + context.getPackageName());
    }
}
