/*
 * Stand-in for the multi-view (page transitions) Cordova plugin, which no registry serves: only
 * the two static fields that VideoFullScreenPlugin reads and writes.
 */
package phonegap.pgmultiview;

import android.graphics.Bitmap;

public class PGMultiView {
    /** The cached snapshot of the page, shown during a page transition. */
    public static Bitmap CacheSnap;
    /** A transition is under way, so the snapshot is kept. */
    public static boolean isStated;
}
