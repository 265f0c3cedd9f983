package tv.ifvod.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.telerik.plugins.nativepagetransitions.SwipeBackLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MainActivity as the app starts it, and the plugin that its PluginManager hands out, called as Cordova's bridge calls it. */
public class Bridge {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final SwipeBackLayout layer = (SwipeBackLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    public final SystemWebView web = (SystemWebView) ((ViewGroup) layer.getChildAt(layer.getChildCount() - 1)).getChildAt(0);
    public final CordovaWebView webView = web.getCordovaWebView();
    public final CordovaPlugin plugin = webView.getPluginManager().getPlugin("VideoFullScreen");
    /** Every answer that the plugin sent, in order. */
    public final List<PluginResult> answers = new ArrayList<>();

    /** As PluginManager.exec: execute with the raw JSON arguments, then the main looper runs. */
    public List<PluginResult> call(String action, String rawArgs) throws JSONException {
        plugin.execute(action, rawArgs, new CallbackContext("VideoFullScreen" + answers.size(), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result);
                super.sendPluginResult(result);
            }
        });
        idle();
        return answers;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until done answers true or the time is up. */
    public boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }
}
