package tv.ifvod.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import org.apache.cordova.CordovaPreferences;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the update server for the newest version, {"versionCode": n, "url": "<apk address>"}, and
 * offers it when it is newer than the installed one.
 */
public class UpdateManager {
    private final Activity activity;
    private final CordovaPreferences preferences;

    public UpdateManager(Activity activity, CordovaPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /** The installed app's version code. */
    public int getVersionInfo() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Checks off the UI thread. A null url means the UpdateUrl preference. Only a manual check
     * tells that there is nothing new, or that the check failed.
     */
    public void beginUpdate(String url, final boolean manual) {
        final String address = url != null ? url : preferences.getString("UpdateUrl", "");
        new Thread(() -> {
            try (InputStream in = new URL(address).openStream()) {
                JSONObject info = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                final int versionCode = info.getInt("versionCode");
                final String apk = info.optString("url");
                activity.runOnUiThread(() -> {
                    if (versionCode > getVersionInfo()) {
                        new AlertDialog.Builder(activity)
                                .setTitle("发现新版本")
                                .setPositiveButton("更新", (dialog, which) ->
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))))
                                .setNegativeButton("取消", null)
                                .show();
                    } else if (manual) {
                        Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                if (manual)
                    activity.runOnUiThread(() -> Toast.makeText(activity, "检查更新失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
