package tv.ifvod.www;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telerik.plugins.nativepagetransitions.SwipeBackLayout;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    public UpdateManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new UpdateManager(this, preferences);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    /**
     * The web view sits in a frame inside one swipe-back layer, so the layer is its grandparent:
     * the plugin reaches it there for swipe-back and pull-to-refresh.
     */
    @Override
    protected void createViews() {
        final View web = appView.getView();
        FrameLayout frame = new FrameLayout(this);
        frame.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final SwipeBackLayout layer = new SwipeBackLayout(this);
        layer.addView(frame);
        // The frame never scrolls, so the layer asks the web view whether the page is at its top.
        layer.setOnChildScrollUpCallback((parent, child) -> web.canScrollVertically(-1));
        layer.setOnRefreshListener(() -> {
            appView.loadUrlIntoView(appView.getUrl(), false);
            layer.setRefreshing(false);
        });
        setContentView(layer);
        web.requestFocusFromTouch();
    }
}
