/*
 * Watches system settings for changes and turns each change in music-stream volume into a 0..1
 * fraction sent to a kept JavaScript callback. The baseline level is read at construction.
 * onChange reports only when the level differs from the last reported one, then stores it.
 */
package cordova.plugins.videofullscreen;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class VolumeObserver extends ContentObserver {
    //记录当前音量
    private int volume;
    private AudioManager audioManager;

    private CallbackContext callbackContext;
    public VolumeObserver(CallbackContext c, Context context, Handler handler) {
        super(handler);
        callbackContext = c;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // Reports the new music volume as a 0..1 fraction when it differs from the last seen value
    public void onChange(boolean selfChange) {
        //当前音量
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if(currentVolume != volume) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // For example, level 7 of a maximum 15 sends about 0.467.
            PluginResult result = new PluginResult(PluginResult.Status.OK, (float)currentVolume/maxVolume);
            // Keeping the callback lets the same JavaScript callback receive every later change.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

            volume = currentVolume;
        }
    }

    /**
     * Notifications caused by this observer's own changes are not delivered.
     */
    public boolean deliverSelfNotifications() {
        return false;
    }
}
