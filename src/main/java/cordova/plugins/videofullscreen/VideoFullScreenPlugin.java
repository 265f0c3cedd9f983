/*
 * Connects JavaScript actions to native work in the hosting activity. execute switches on the
 * action string to enter or leave immersive landscape fullscreen, gate pull-to-refresh and
 * swipe-back gestures, snapshot the web view, read and write stored preferences, launch an
 * encrypted-video activity, run a payment and watch media volume. Touch listeners are installed
 * once and then read instance flags on every event, so later enable or disable actions only flip
 * those flags. A worker thread passes the payment result to mHandler as a message. Volume watching
 * starts with initCommand and ends through destroy, which both destroyCommand and onDestroy call.
 */
package cordova.plugins.videofullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.cocomeng.videoencryptedplayer.EncryptedVideo;
import com.google.gson.JsonArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phonegap.pgmultiview.PGMultiView;

import tv.ifvod.www.MainActivity;
import tv.ifvod.www.utils.SPUtils;

public class VideoFullScreenPlugin extends CordovaPlugin {
    private static final String TAG = "VideoFullScreen";

    /**
     * Set on the UI thread when fullscreen is entered or left. The delayed re-hide task checks it,
     * so the bars are not hidden again once fullscreen has ended.
     */
    public boolean IsFull = false;
    /**
     * Shared by all plugin instances: each adds its activity and removes it again when destroyed.
     * closeApp finishes every activity recorded here.
     */
    public static List<CordovaInterface> CacheActivities = new CopyOnWriteArrayList<CordovaInterface>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        CacheActivities.add(cordova);
    }

    @Override
    public void onDestroy() {
        // Removing the activity first means closeApp no longer finishes it. destroy then releases
        // the volume observer.
        CacheActivities.remove(cordova);
        destroy();
    }

    /**
     * Message code for payment results; mHandler ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" shows the fixed success toast. Any other status,
                    // including null, shows the memo from the result.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(cordova.getActivity(), "支付成功，请等待开通VIP", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(cordova.getActivity(), payResult.getMemo(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("fullScreen".equals(action)) {
            final boolean fullscreenEnabled = args.getBoolean(0);
            if (fullscreenEnabled) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // All window changes happen inside this UI-thread runnable, because window
                        // and decor-view calls belong on that thread.
                        IsFull = true;
                        cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(hideFlags);
                        cordova.getActivity().getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        // The listener waits five seconds after the system bars reappear and then
                        // applies hideFlags again, but only while IsFull is still true. Setting it
                        // on each fullscreen call replaces the earlier listener, so only one is
                        // active.
                        cordova.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // A swipe that reveals the bars gives, for example, visibility 0.
                                // The mask test then yields 0 and the re-hide is scheduled.
                                if ((visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0)
                                {
                                    // This Handler is created inside a UI-thread callback, so the
                                    // delayed task also runs on the UI thread.
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            if (IsFull)
                                                cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(hideFlags);
                                        }
                                    }, 5000);

                                }
                            }
                        });
                    }
                });
            } else {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsFull = false;
                        // FLAG_FULLSCREEN and keep-screen-on are cleared through the layout
                        // params, and keep-screen-on is cleared again with clearFlags.
                        WindowManager.LayoutParams attrs = cordova.getActivity().getWindow().getAttributes();
                        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        cordova.getActivity().getWindow().setAttributes(attrs);
                        cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        // UNSPECIFIED returns orientation to the system after the forced
                        // landscape.
                        cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                });
            }

            // The web view's grandparent is checked here. When it is a SwipeBackLayout, swipe-back
            // is stopped during fullscreen and restarted afterwards. This runs on the calling
            // thread, before the posted window changes have necessarily run.
            if(webView.getView().getParent().getParent() instanceof com.telerik.plugins.nativepagetransitions.SwipeBackLayout) {
                if(fullscreenEnabled){
                    ((com.telerik.plugins.nativepagetransitions.SwipeBackLayout)webView.getView().getParent().getParent()).stopScroll();
                }else{
                    ((com.telerik.plugins.nativepagetransitions.SwipeBackLayout)webView.getView().getParent().getParent()).startScroll();
                }
            }
            // Success is sent right away, without waiting for the posted UI work.
            callbackContext.success();
            return true;
        } else if ("enableScroll".equals(action)){
            // A detached web view has no parent, so the grandparent lookup is skipped.
            if(webView.getView().getParent() == null)
                return true;
            if(webView.getView().getParent().getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
                EnabledScroll = true;
                // IsCreate makes sure the touch listener is installed only once; later
                // enableScroll calls only set EnabledScroll. setOnTouchListener replaces any
                // listener set by disableScrollFull, and disableScrollFull's listener replaces
                // this one in turn.
                if(!IsCreate) {
                    IsCreate = true;
                    webView.getView().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    _startX = event.getX();
                                    _startY = event.getY();
                                    // The refresh decision for a whole gesture is taken from
                                    // EnabledScroll at touch-down.
                                    isEnabledScrollThisTime = EnabledScroll;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    float x = event.getX();
                                    float y = event.getY();
                                    // Screen y grows downward, so 60 to 120 degrees is a mostly
                                    // downward drag. For example, (100,100) to (110,200) gives
                                    // about 84.3 degrees and enables refresh. A drag to (200,110)
                                    // gives about 5.7 degrees and disables it.
                                    double angleM = GetAngle(_startX, _startY, x, y);
                                    if (60 < angleM && angleM < 120 && isEnabledScrollThisTime)
                                        EnabledSwipeScroll(true);
                                    else
                                        EnabledSwipeScroll(false);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    isEnabledScrollThisTime = EnabledScroll;
                            }
                            // Returning false passes every event on to the web view.
                            return false;
                        }
                    });
                }
            }
        } else if ("disableScroll".equals(action)){
            if(webView.getView().getParent() == null)
                return true;
            if(webView.getView().getParent().getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
                EnabledScroll = false;
                // The refresh layout is turned off at once, not only at the next touch-down.
                EnabledSwipeScroll(false);
            }
        } else if ("closeApp".equals(action)){
            // The list iterates over a snapshot, so removals made during the loop do not disturb
            // it.
            for(CordovaInterface ci : CacheActivities){
                ci.getActivity().finish();
            }
        } else if ("swipeBackReady".equals(action)){
            // The web view's grandparent must be a SwipeBackLayout; restore() is called on it
            // directly.
            com.telerik.plugins.nativepagetransitions.SwipeBackLayout layer = (com.telerik.plugins.nativepagetransitions.SwipeBackLayout)webView.getView().getParent().getParent();
            layer.restore();
        } else if ("takeSnap".equals(action)){
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap snap = getBitmap();
                    // A failed capture returns null and leaves the previous cached snapshot in
                    // place.
                    if(snap!=null)
                        PGMultiView.CacheSnap=snap;
                }
            });
        } else if ("clearSnap".equals(action)){
            // The cached snapshot is kept while PGMultiView.isStated is true.
            if(!PGMultiView.isStated)
                PGMultiView.CacheSnap=null;
        } else if ("dragable".equals(action)){
            // Each argument becomes one string in the draw-area list; no arguments give an empty
            // list.
            ArrayList<String> group = new ArrayList<>();
            if (args!=null){
                for(int i = 0; i<args.length(); i++){
                    group.add(args.getString(i));
                }
            }
            com.telerik.plugins.nativepagetransitions.SwipeBackLayout layer = (com.telerik.plugins.nativepagetransitions.SwipeBackLayout)webView.getView().getParent().getParent();
            layer.setdrawArea(group);
        } else if ("disableScrollFull".equals(action)){
            disableScroll = true;
            // binded installs the listener once; afterwards only disableScroll changes. Consuming
            // ACTION_MOVE stops the web view from scrolling, while down and up events still pass
            // through.
            if(!binded) {
                binded = true;
                webView.getView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (disableScroll) {
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        } else if ("enableScrollFull".equals(action)){
            disableScroll = false;
        } else if ("clearCookie".equals(action)){
            Log.v(TAG, "Clearing cookies...");
            webView.getCookieManager().clearCookies();
        } else if(action.equals("checkForUpdate")){
            ((MainActivity) cordova.getActivity()).manager.beginUpdate(null, true);
            // The activity must be MainActivity. The int returned by getVersionInfo after
            // beginUpdate is sent back to JavaScript.
            int time = ((MainActivity) cordova.getActivity()).manager.getVersionInfo();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, time));
        } else if(action.equals("invokeDownloadList")){
            String list = SPUtils.get(cordova.getContext(),"downloadList","").toString();
            // The stored string is returned as is. An empty value becomes the text of an empty
            // Gson array, "[]".
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, list.isEmpty() ? new JsonArray().toString() : list));
        } else if(action.equals("regionChange")){
            SPUtils.put(cordova.getActivity().getApplicationContext(), "region",args.getString(0));
        } else if(action.equals("payment")){
            // The value is discarded, but a missing first argument still throws JSONException. The
            // order string is the second argument.
            args.getString(0);
            final String orderInfo = args.getString(1);

            // PayTask blocks, so it runs off the UI thread
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(cordova.getActivity());
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());
                    // The result map travels as msg.obj, so the handler shows the toast on its own
                    // thread.
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else if(action.equals("None")){
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 1));
        } else if(action.equals("playVideo")) {
            if(args.length() > 0) {

                String mediaUrl = args.getString(0);
                String mediaName = args.getString(1);
                String strmediaUrl = Uri.parse(mediaUrl).getPath();
                File usefulFile = new File(strmediaUrl);
                if (usefulFile.exists())
                    play(EncryptedVideo.class, strmediaUrl, mediaName);
                else
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "文件不存在"));
            }else
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "配置错误"));
        } else if(action.equals("getItem")) {
            if( args.length() == 1 ) {
                // "[]" is returned when the key is absent; the stored value is cast to String.
                String value = (String) SPUtils.get(cordova.getContext(), args.getString(0),"[]");
                callbackContext.sendPluginResult( new PluginResult(PluginResult.Status.OK, value) );
            }
        } else if(action.equals("setItem")) {
            // Wrong argument counts are ignored without any reply, here and in removeItem.
            if( args.length() == 2 )
                SPUtils.put(cordova.getContext(), args.getString(0), args.getString(1));
        } else if(action.equals("removeItem")) {
            if( args.length() == 1 )
                SPUtils.remove(cordova.getContext(), args.getString(0));
        } else if(action.equals("initCommand")) {
            final JSONObject o = args.getJSONObject(0);
            // Volume is set only when no observer is registered yet, so a repeated initCommand
            // does not override the current level.
            if(o.has("volume")&&observer==null) {
                setVolume(o.getDouble("volume"));
            }
            init(callbackContext);
        } else if(action.equals("destroyCommand")) {
            destroy();
        }

        return true;
    }

    /**
     * volume is a 0..1 fraction, scaled by the music stream's maximum and truncated. For example,
     * 0.5 with a maximum of 15 gives 7. Flag 0 asks for no volume UI.
     */
    public void setVolume(double volume){
        AudioManager audioManager = (AudioManager)cordova.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(volume*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),0 );
    }

    private VolumeObserver observer;

    /**
     * The volume keys are pointed at the music stream on every call. The observer is registered
     * only once, on Settings.System and its descendants, and it keeps the first callback; later
     * calls do not replace it.
     */
    public void init(CallbackContext c){
        cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if(observer != null) return;
        Context ctx = cordova.getActivity().getApplicationContext();
        observer = new VolumeObserver(c, ctx, null);
        ctx.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }


    /**
     * The volume keys go back to the default stream. Calling this again with no observer only
     * resets the stream type.
     */
    public void destroy(){
        cordova.getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        if(observer != null) {
            cordova.getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;
    /**
     * The launch is posted to the UI thread, and the method returns true without waiting. The
     * activity's result comes back to this plugin with request code 7, and the extras use the keys
     * "mediaUrl" and "title".
     */
    private boolean play(Class<?> targetActivity, String mediaUrl, String mediaName) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent playMedia = new Intent(cordova.getActivity().getApplicationContext(), targetActivity);
                Bundle extras = new Bundle();
                extras.putString("mediaUrl", mediaUrl);
                extras.putString("title", mediaName);
                playMedia.putExtras(extras);
                cordova.startActivityForResult(VideoFullScreenPlugin.this, playMedia, ACTIVITY_CODE_PLAY_MEDIA);
            }
        });
        return true;
    }

    public boolean binded = false;
    public boolean disableScroll = false;

    /**
     * The layout flags keep content laid out as if the bars were hidden, so showing them does not
     * resize the page. IMMERSIVE lets a swipe reveal the bars.
     */
    @SuppressLint("InlinedApi")
    private int hideFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * These hold the touch-down point of the current gesture, used by ACTION_MOVE.
     */
    private float _startY = 0, _startX = 0;

    /**
     * A null drawing cache makes createBitmap throw. The catch then turns off caching and returns
     * null.
     */
    private Bitmap getBitmap() {
        try {
            View screenView = webView.getView();
            screenView.setDrawingCacheEnabled(true);

            Bitmap snapshot = Bitmap.createBitmap(screenView.getDrawingCache());
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) {
                snapshot.setHasAlpha(false);
            }

            // Disabled here once the snapshot has been created from the cache, and in the catch on failure.
            screenView.setDrawingCacheEnabled(false);

            return snapshot;
        } catch (Exception e) {
            webView.getView().setDrawingCacheEnabled(false);
            return null;
        }
    }

    /**
     * disableScroll calls this from execute's thread, so the change is posted to the UI thread.
     * The grandparent type is checked again when the post runs.
     */
    private void EnabledSwipeScroll(final boolean isEnabled) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView.getView().getParent().getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
                    ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)webView.getView().getParent().getParent()).setEnabled(isEnabled);
                }
            }
        });
    }

    /**
     * atan2's range, -180 to 180, is shifted to 0 up to 360. For example, a straight upward drag
     * gives -90, which becomes 270.
     */
    private double GetAngle(float x1, float y1, float x2, float y2) {
        double degrees = Math.atan2(y2 - y1, x2 - x1) * (180 / Math.PI);
        return degrees >= 0 ? degrees : 360 + degrees;
    }

    public boolean IsCreate = false;
    /**
     * EnabledScroll is the setting from enableScroll and disableScroll; isEnabledScrollThisTime is
     * the copy taken for the gesture in progress.
     */
    public boolean EnabledScroll = false;
    public boolean isEnabledScrollThisTime = false;

}
