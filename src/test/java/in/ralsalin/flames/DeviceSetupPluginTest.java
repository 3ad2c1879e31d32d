/*
 * Tests the DeviceSetup plugin through PluginHost. status reports the four settings that setting
 * lines flip, and open starts one settings screen per page, with the app-details screen as the
 * default. When screens must resolve and none does, open rejects; once app details can resolve, it
 * falls back to that screen.
 */
package in.ralsalin.flames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import example.PluginHost;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupPluginTest {
    private final PluginHost host = new PluginHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package URI text that follows the action in the started line of each per-app screen.
     */
    private final String pkg = "package:" + app.getPackageName();

    @Before
    public void start() throws IOException {
        host.start();
    }

    @Test
    public void statusReportsEachGrantUnderItsKey() {
        // Each key is set one way here and the other way below, so every key is seen both true and
        // false. The JSON keeps the order dnd, exactAlarm, battery, fullScreen.
        host.line("setting dnd true");
        host.line("setting exactAlarm false");
        host.line("setting battery true");
        host.line("setting fullScreen false");
        assertEquals(
            List.of("DeviceSetup.status resolve {\"dnd\":true,\"exactAlarm\":false,\"battery\":true,\"fullScreen\":false}"),
            host.line("DeviceSetup.status")
        );
        host.line("setting dnd false");
        host.line("setting exactAlarm true");
        host.line("setting battery false");
        host.line("setting fullScreen true");
        assertEquals(
            List.of("DeviceSetup.status resolve {\"dnd\":false,\"exactAlarm\":true,\"battery\":false,\"fullScreen\":true}"),
            host.line("DeviceSetup.status")
        );
    }

    @Test
    public void openStartsTheScreenOfEachPage() {
        String[][] pages = {
            {"{\"page\": \"dnd\"}", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS},
            {"{\"page\": \"exactAlarm\"}", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM + " " + pkg},
            {"{\"page\": \"battery\"}", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " " + pkg},
            {"{\"page\": \"fullScreen\"}", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT + " " + pkg},
            {"", Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " " + pkg},
        };
        for (String[] page : pages) {
            assertEquals(List.of("started " + page[1], "DeviceSetup.open resolve {}"), host.line("DeviceSetup.open " + page[0]));
        }
    }

    @Test
    public void openFallsBackToAppDetailsThenRejects() {
        // With activity checking on, a screen starts only if some activity resolves its intent.
        // With none registered, both the dnd page and the app-details fallback fail, so the call
        // rejects without a code.
        shadowOf(app).checkActivities(true);
        assertEquals(List.of("DeviceSetup.open reject - Could not open settings"), host.line("DeviceSetup.open {\"page\": \"dnd\"}"));
        // Only app details is registered here, so the dnd page still fails and only the fallback
        // screen is printed before the resolve.
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(pkg)),
            details
        );
        assertEquals(
            List.of("started " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " " + pkg, "DeviceSetup.open resolve {}"),
            host.line("DeviceSetup.open {\"page\": \"dnd\"}")
        );
    }
}
