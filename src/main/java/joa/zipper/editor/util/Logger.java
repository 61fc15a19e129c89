package joa.zipper.editor.util;

import android.util.Log;

public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        Log.e("Logger", String.valueOf(e.getMessage()), e);
    }
}
