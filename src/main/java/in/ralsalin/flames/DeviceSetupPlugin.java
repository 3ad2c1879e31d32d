/*
 * Reports to the JavaScript side whether four device permissions are granted, and opens the
 * matching system settings screen so the user can grant them. status resolves one object with
 * boolean keys dnd, exactAlarm, battery and fullScreen. open takes a page argument that uses the
 * same keys, so a caller can read status and then open each page whose value is false. Neither
 * method keeps state between calls.
 */
package in.ralsalin.flames;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceSetup")
public class DeviceSetupPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();

        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        r.put("dnd", nm != null && nm.isNotificationPolicyAccessGranted());

        // Below API 31 exact alarms need no user grant, so the flag starts as true and is only
        // checked on 31 and above.
        boolean exact = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            exact = am != null && am.canScheduleExactAlarms();
        }
        r.put("exactAlarm", exact);

        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        r.put("battery", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));

        // Before API 34 there is no full-screen-intent check here, so true is reported; on 34 and
        // above with a null manager it also stays true.
        boolean full = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null) {
            full = nm.canUseFullScreenIntent();
        }
        r.put("fullScreen", full);

        call.resolve(r);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // A missing page argument becomes "app", which matches no case and lands in the default
        // branch, the app details screen.
        String page = call.getString("page", "app");
        Context ctx = getContext();
        Uri pkg = Uri.parse("package:" + ctx.getPackageName());

        Intent i;
        switch (page) {
            case "dnd":
                i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                break;
            case "exactAlarm":
                // The exact-alarm request screen only exists from API 31, so older versions get
                // the app details page instead.
                i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg)
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
                break;
            case "battery":
                // system dialog straight to this app
                i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
                break;
            case "fullScreen":
                i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
                break;
            default:
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
                break;
        }
        // NEW_TASK lets startActivity launch a screen from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the chosen screen cannot be started, the app details page is tried once. The call is
        // rejected only when that also fails, so every path resolves or rejects the call exactly
        // once.
        try {
            ctx.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // fall back to the app's details page
            try {
                Intent f = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
                f.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(f);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Could not open settings");
            }
        }
    }
}
