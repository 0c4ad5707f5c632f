package org.bratedex.android;

import android.content.Context;

/** Keeps the application context for the native runtime's calls into Java. */
final class MdoRuntime {
    private static Context context;

    private MdoRuntime() {}

    static synchronized void initialize(Context value) {
        context = value.getApplicationContext();
    }
}
