// Stand-in for the game framework's logger.
package wj.utils;

import android.util.Log;

public class WJLog {
    public static void LOGD(String message) {
        Log.d("WJLog", message);
    }
}
