// Stand-in for Facebook's Stetho (Chrome devtools bridge; not served): a plain stand-in that lets
// DevToolsNode run. No debug bridge is opened.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    public static void initializeWithDefaults(Context context) {
    }
}
