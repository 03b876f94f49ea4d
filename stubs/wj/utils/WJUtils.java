// Stand-in for the game framework's Java bridge to its C++ engine, a host program not rebuilt here.
// What the engine would receive is written to the log under the tag WJUtils.
package wj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class WJUtils {
    private static final String TAG = "WJUtils";
    private static final WJUtils instance = new WJUtils();

    private Activity activity;
    private WJUtilsInterface callback;

    public static WJUtils getInstance() {
        return instance;
    }

    /** The game's activity registers itself and its callback interface. */
    public void init(Activity activity, WJUtilsInterface callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public Activity getActivity() {
        return activity;
    }

    public WJUtilsInterface getInterface() {
        return callback;
    }

    public static void call_cpp_back(int type, String value, int code) {
        Log.d(TAG, "call_cpp_back(" + type + ", " + value + ", " + code + ")");
    }

    public static void iapSuccess(String sku) {
        Log.d(TAG, "iapSuccess(" + sku + ")");
    }

    /** Shows an alert with an OK button on the activity's UI thread; callable from any thread. */
    public static void alert(final String title, final String message) {
        final Activity activity = instance.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    /** The application's manifest meta-data value of that name, or null. */
    public static String getMetaData(String name) {
        try {
            Activity activity = instance.activity;
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
