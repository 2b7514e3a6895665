package com.velrivex.irestore_firstresponder;

/**
 * The package's log: the classes that call Log unqualified reach android.util.Log through it.
 */
class Log {

    static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }
}
