/*
 * Drives VideoFullScreenPlugin as the Cordova bridge would, through a Bridge built fresh for each
 * test, and checks what it does to the window, the swipe-back layer, the key-value store, the
 * music volume, the update dialog, the payment toasts and the video player. Main-looper time moves
 * only when a test idles it, so delayed work such as hiding the bars again is timed with idleFor,
 * and work on other threads is waited for with await. Answers pile up in one list per Bridge, so
 * counts and indexes cover every call made so far in that test. PGMultiView's static fields
 * outlive a test, so the test that sets them resets them.
 */
package cordova.plugins.videofullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cocomeng.videoencryptedplayer.EncryptedVideo;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phonegap.pgmultiview.PGMultiView;
import tv.ifvod.www.Bridge;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenPluginTest {
    /**
     * The immersive flags that full screen must leave on the decor view; the tests compare for
     * equality, so a missing or an extra flag fails.
     */
    private static final int HIDE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;
    /**
     * Replaced before each test, so no activity, layer or answer list carries over from one test
     * to the next.
     */
    private Bridge b;

    @Before
    public void start() {
        b = new Bridge();
    }

    /**
     * Message of the newest answer; the list is cumulative, so this is the answer to the latest
     * call only if that call answered at all.
     */
    private static String last(List<PluginResult> answers) {
        return answers.get(answers.size() - 1).getMessage();
    }

    /** Down at the first point, then a move to each further one; up at the last when up is true. */
    private static void touch(View view, boolean up, float... xy) {
        // One timestamp serves every event and only the positions differ: touch(v, false, 10, 100,
        // 100, 100, 200, 100) gives a down at (10, 100) and moves to (100, 100) and (200, 100), a
        // 190 px rightward drag with no release.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        // The up repeats the last point, so a release ends the drag where the moves left it.
        if (up)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /**
     * The layer's last child is the frame that holds the web view, so its x translation is how far
     * a swipe-back has slid the page.
     */
    private float contentShift() {
        return b.layer.getChildAt(b.layer.getChildCount() - 1).getTranslationX();
    }

    @Test
    public void fullScreenHidesTheBarsAgainAndStopsSwipeBackUntilItEnds() throws Exception {
        View decor = b.activity.getWindow().getDecorView();
        // The call answers OK at once, before any bar change event.
        assertEquals(PluginResult.Status.OK.ordinal(), b.call("fullScreen", "[true]").get(0).getStatus());
        assertEquals(HIDE, decor.getSystemUiVisibility());
        assertTrue((b.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, b.activity.getRequestedOrientation());
        // A 190 px right drag would slide the page, but full screen stops swipe-back, so the shift
        // stays 0.
        touch(b.layer, false, 10, 100, 100, 100, 200, 100);
        assertEquals(0, contentShift(), 0);

        // Shows the bars as a user would; the plugin then schedules hiding them again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        // At 4.9 s the bars are still shown and by 5 s they are hidden, so the delay before hiding
        // lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(HIDE, decor.getSystemUiVisibility());

        // Once full screen ends, the same bars event must schedule nothing: five seconds on, the
        // bars are still shown.
        b.call("fullScreen", "[false]");
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        assertEquals(0, b.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, b.activity.getRequestedOrientation());
        // Swipe-back works again: the drag from x 10 to x 200 slides the page by 200 - 10 = 190.
        touch(b.layer, false, 10, 100, 100, 100, 200, 100);
        assertEquals(190, contentShift(), 0);
    }

    @Test
    public void enableScrollKeepsPullToRefreshForDownwardDragsOnly() throws Exception {
        // enableScroll watches drags on the web view and switches pull-to-refresh off or on by
        // their direction.
        b.call("enableScroll", "[]");
        // A move of 10 right and 5 down is more sideways than down, so the refresh layer is
        // disabled; the next, 5 right and 10 down, is more down than sideways and enables it.
        touch(b.web, true, 0, 0, 10, 5);
        assertFalse(b.layer.isEnabled());
        touch(b.web, true, 0, 0, 5, 10);
        assertTrue(b.layer.isEnabled());
        // disableScroll turns the layer off and stops the direction check, so even a downward drag
        // leaves it off.
        b.call("disableScroll", "[]");
        assertFalse(b.layer.isEnabled());
        touch(b.web, true, 0, 0, 5, 10);
        assertFalse(b.layer.isEnabled());
    }

    @Test
    public void disableScrollFullConsumesMovesButNotTaps() throws Exception {
        // Moves are consumed so the page cannot scroll, while a down passes through so taps still
        // reach the page.
        b.call("disableScrollFull", "[]");
        View.OnTouchListener listener = shadowOf(b.web).getOnTouchListener();
        assertTrue(listener.onTouch(b.web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));
        assertFalse(listener.onTouch(b.web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        // The listener taken before this call now lets moves through as well.
        b.call("enableScrollFull", "[]");
        assertFalse(listener.onTouch(b.web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));
    }

    @Test
    public void closeAppFinishesTheActivityAndForgetsDestroyedOnes() throws Exception {
        // A second app whose activity is destroyed at once; its cordova interface must leave the
        // plugin's static CacheActivities collection.
        Bridge gone = new Bridge();
        gone.activity.onDestroy();
        assertFalse(VideoFullScreenPlugin.CacheActivities.contains(gone.plugin.cordova));
        b.call("closeApp", "[]");
        assertTrue(b.activity.isFinishing());
    }

    @Test
    public void swipeBackPressesBackPastAThirdAndSwipeBackReadyRestores() throws Exception {
        // A 70 px drag, from x 10 to x 80, stays under a third of the layer's width, so on release
        // the page springs back instead of going back.
        touch(b.layer, true, 10, 100, 40, 100, 80, 100);
        assertFalse(b.activity.isFinishing());
        // The spring-back is an animation, so a second of looper time lets it reach 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, contentShift(), 0);
        // 190 px passes the third: the release presses back, which here finishes the activity, and
        // the page stays slid aside.
        touch(b.layer, true, 10, 100, 100, 100, 200, 100);
        assertTrue(b.activity.isFinishing());
        assertEquals(190, contentShift(), 0);
        // swipeBackReady puts the page back in place.
        b.call("swipeBackReady", "[]");
        assertEquals(0, contentShift(), 0);
    }

    @Test
    public void dragableLeavesDragsInItsAreasToThePage() throws Exception {
        // One drag area, left 0, top 0, right 100, bottom 200, in the layer's pixels.
        b.call("dragable", "[\"0,0,100,200\"]");
        // Starts at (10, 100), inside the area, so the drag belongs to the page and nothing
        // slides.
        touch(b.layer, false, 10, 100, 100, 100, 200, 100);
        assertEquals(0, contentShift(), 0);
        // Starts at (10, 300), below the area's bottom of 200, so the same 190 px drag slides the
        // page.
        touch(b.layer, false, 10, 300, 100, 300, 200, 300);
        assertEquals(190, contentShift(), 0);
    }

    @Test
    public void takeSnapCachesThePageAndClearSnapDropsItUnlessATransitionRuns() throws Exception {
        // Robolectric's web view provider drops the frame that a real one keeps
        ReflectionHelpers.setField(b.web, "mRight", 320);
        ReflectionHelpers.setField(b.web, "mBottom", 470);
        // takeSnap draws the page into a bitmap of the web view's size and leaves it in the static
        // CacheSnap.
        b.call("takeSnap", "[]");
        Bitmap snap = PGMultiView.CacheSnap;
        assertEquals(320, snap.getWidth());
        assertEquals(470, snap.getHeight());
        // While a transition runs, clearSnap keeps the very same bitmap.
        PGMultiView.isStated = true;
        b.call("clearSnap", "[]");
        assertSame(snap, PGMultiView.CacheSnap);
        // Reset so later tests in this run see no transition; with none running, clearSnap drops
        // the snapshot.
        PGMultiView.isStated = false;
        b.call("clearSnap", "[]");
        assertNull(PGMultiView.CacheSnap);
    }

    @Test
    public void clearCookieClearsTheWebViewsCookies() throws Exception {
        // A cookie set through the web view's own cookie manager, which clearCookie must empty.
        b.webView.getCookieManager().setCookie("https://localhost/", "a=1");
        b.call("clearCookie", "[]");
        assertNull(b.webView.getCookieManager().getCookie("https://localhost/"));
    }

    @Test
    public void storeSetsGetsAndRemovesItems() throws Exception {
        b.call("setItem", "[\"k\",\"v\"]");
        // getItem answers the value as a JSON string, hence the quotes around v.
        assertEquals("\"v\"", last(b.call("getItem", "[\"k\"]")));
        b.call("removeItem", "[\"k\"]");
        // A missing key answers the text [] as a JSON string.
        assertEquals("\"[]\"", last(b.call("getItem", "[\"k\"]")));
        // The list holds only the two earlier getItem answers, so setItem and removeItem sent
        // none, and a getItem with a second argument adds none either: the size stays 2.
        assertEquals(2, b.call("getItem", "[\"k\",\"x\"]").size());
    }

    @Test
    public void regionChangeStoresTheRegion() throws Exception {
        // The region lands in the same store under the key region, readable through getItem.
        b.call("regionChange", "[\"tw\"]");
        assertEquals("\"tw\"", last(b.call("getItem", "[\"region\"]")));
    }

    @Test
    public void invokeDownloadListAnswersTheStoredList() throws Exception {
        // With no downloadList item stored, the answer is the text [] as a JSON string.
        assertEquals("\"[]\"", last(b.call("invokeDownloadList", "[]")));
        // Stores the JSON text [{"id":1}] under downloadList; the answer is that text encoded
        // again as a JSON string, so its quotes come back escaped.
        b.call("setItem", "[\"downloadList\",\"[{\\\"id\\\":1}]\"]");
        assertEquals("\"[{\\\"id\\\":1}]\"", last(b.call("invokeDownloadList", "[]")));
    }

    @Test
    public void initCommandReportsVolumeChangesUntilDestroyCommand() throws Exception {
        AudioManager audio = (AudioManager) b.activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The music stream's maximum, used to turn the plugin's fractions from 0 to 1 into volume
        // steps.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 0.5 sets the stream to half the maximum, truncated: a maximum of 15 would give
        // step 7.
        b.call("initCommand", "[{\"volume\":0.5}]");
        assertEquals((int) (0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // An outside change to step 3, followed by the settings notice that the plugin's observer
        // listens for.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        b.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // The observer's answer arrives through the main looper.
        b.idle();
        assertEquals(1, b.answers.size());
        // The answer is the new level as a fraction, 3 / max, and keeps the callback open for
        // further reports.
        assertEquals(3f / max, Float.parseFloat(b.answers.get(0).getMessage()), 1e-6);
        assertTrue(b.answers.get(0).getKeepCallback());
        // Neither this notice at an unchanged volume nor the repeated initCommand adds an answer,
        // and the second initCommand leaves the volume at 3 instead of raising it to the maximum.
        b.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        b.call("initCommand", "[{\"volume\":1}]");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, b.answers.size());
        // After destroyCommand, a real change to step 5 goes unreported.
        b.call("destroyCommand", "[]");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        b.activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        b.idle();
        assertEquals(1, b.answers.size());
    }

    @Test
    public void checkForUpdateAnswersTheVersionAndOffersOnlyANewerOne() throws Exception {
        // The version the server hands out, in an array so that the handler lambda sees the test's
        // later change to it.
        int[] served = {2};
        // Port 0 lets the system pick a free port, read back below to build the UpdateUrl
        // preference.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = ("{\"versionCode\": " + served[0] + ", \"url\": \"http://127.0.0.1/ifvod.apk\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        b.webView.getPreferences().set("UpdateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
        // The call answers 1 at once; the check itself runs on its own thread and shows its dialog
        // later, hence the wait.
        assertEquals("1", last(b.call("checkForUpdate", "[]")));
        assertTrue(b.await(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Pressing the positive button opens the served apk address through an ACTION_VIEW intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        b.idle();
        Intent view = shadowOf(b.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/ifvod.apk", view.getDataString());
        // Version 1 is not newer, and the plugin's check runs as a manual one, so the up-to-date
        // toast appears.
        served[0] = 1;
        b.call("checkForUpdate", "[]");
        assertTrue(b.await(5000, () -> ShadowToast.showedToast("已是最新版本")));
        // An empty address makes new URL throw, and a manual check reports that with the failure
        // toast.
        b.webView.getPreferences().set("UpdateUrl", "");
        b.call("checkForUpdate", "[]");
        assertTrue(b.await(5000, () -> ShadowToast.showedToast("检查更新失败")));
        server.stop(0);
    }

    @Test
    public void paymentOnTheSdkToastsItsMemo() throws Exception {
        // Nothing is faked here: the payment SDK runs, and within 10 s some toast shows, but never
        // the success one.
        b.call("payment", "[\"\", \"app_id=1&method=alipay.trade.app.pay\"]");
        assertTrue(b.await(10000, () -> ShadowToast.getLatestToast() != null));
        assertFalse(ShadowToast.showedToast("支付成功，请等待开通VIP"));
    }

    @Test
    public void paymentAnswerToastsSuccessOnStatus9000AndElseTheMemo() {
        // The answer that the paying thread hands to the plugin's handler, set here instead of by Alipay
        Handler handler = ReflectionHelpers.getField(b.plugin, "mHandler");
        // Status 9000 shows the fixed success text even though the memo is empty.
        handler.obtainMessage(1, Map.of("resultStatus", "9000", "result", "{}", "memo", "")).sendToTarget();
        b.idle();
        assertEquals("支付成功，请等待开通VIP", ShadowToast.getTextOfLatestToast());
        // Any other status, 6001 here, shows the memo as it came.
        handler.obtainMessage(1, Map.of("resultStatus", "6001", "result", "", "memo", "用户中途取消")).sendToTarget();
        b.idle();
        assertEquals("用户中途取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playVideoOpensThePlayerForAnExistingFileOnly() throws Exception {
        // A real, empty file, so the existence check passes.
        File video = File.createTempFile("video", ".mp4");
        b.call("playVideo", new JSONArray().put("file://" + video.getPath()).put("片名").toString());
        ShadowActivity.IntentForResult started = shadowOf(b.activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(EncryptedVideo.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(video.getPath(), started.intent.getStringExtra("mediaUrl"));
        // Building the player from that intent shows the title exactly once.
        EncryptedVideo player = Robolectric.buildActivity(EncryptedVideo.class, started.intent).setup().get();
        ArrayList<View> titles = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(titles, "片名", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());

        // A file that does not exist gets an error answer instead of a start.
        assertEquals("\"文件不存在\"", last(b.call("playVideo", "[\"file:///no/such.mp4\", \"x\"]")));
        // With no arguments at all, the answer is the configuration error.
        assertEquals("\"配置错误\"", last(b.call("playVideo", "[]")));
        // Index 1 is an answer to one of the two failing calls whether or not the launch above
        // answered, and it carries ERROR status.
        assertEquals(PluginResult.Status.ERROR.ordinal(), b.answers.get(1).getStatus());
    }
}
