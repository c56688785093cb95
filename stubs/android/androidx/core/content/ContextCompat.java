/*
 * Stand-in for androidx.core's ContextCompat, which no registry reached here serves. Only what the
 * app calls, handed on to the framework.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // Calls only the framework method, which needs API 23, while androidx falls back below
        // that to checkPermission with this process's pid and uid.
        return context.checkSelfPermission(permission);
    }
}
