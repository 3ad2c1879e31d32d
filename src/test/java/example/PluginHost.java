/*
 * The example host: it does the container's part and the user's, and no more. It creates an
 * Activity, creates each plugin once through its class, gives it the Activity, calls load(), then
 * reads a calls file (see README.md) and prints each answer, event, opened screen and what a
 * device received, as it arrives. Android, the Bluetooth radio and the remote devices are
 * Robolectric's. Run it as: mvn -q test -Dtest=PluginHost -Dcalls=examples/tcp-socket.calls
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import androidx.activity.result.ActivityResult;
import com.caldelin.plugins.tcp.socket.TcpSocketPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import in.ralsalin.flames.DeviceSetupPlugin;
import io.github.belbelio.bluetoothclassic.BluetoothClassicPlugin;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the plugin container: every callback a plugin makes to its host (events,
 * permission requests, screens for a result, config) lands in this class. JUnit runs run() only
 * when the class is used as the calls-file entry point; the plugin tests instead create it
 * directly and drive it with start() and line().
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost implements Plugin.Host {
    private static final Class<?>[] PLUGINS = {
        TcpSocketPlugin.class, BluetoothClassicPlugin.class, DeviceSetupPlugin.class,
    };

    private static final String FULL_SCREEN = android.Manifest.permission.USE_FULL_SCREEN_INTENT;

    /**
     * Keyed by the name the web layer uses, such as "TcpSocket"; call() looks plugins up here by
     * the text before the dot.
     */
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    /**
     * Filled by config lines. getConfig builds its answer from whatever is stored when it is
     * asked, and gives an empty object for a plugin with no entry.
     */
    private final Map<String, JSONObject> configs = new HashMap<>();
    /**
     * Each call that has not been answered yet, mapped to its label. Answers can arrive off the
     * main looper, as answer() checks, while call() and settle() poll this map, so it is
     * synchronized. Insertion order keeps finish's pending report in call order.
     */
    private final Map<PluginCall, String> outstanding = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Every output line, in order. line() returns the slice added since it began, and it copies
     * that slice under the list's lock because other threads may print at the same time.
     */
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Queued ok/cancel replies. Each screen started for a result takes one reply; an empty queue
     * leaves that screen unanswered, so its call stays pending.
     */
    private final ArrayDeque<Boolean> answers = new ArrayDeque<>();
    /**
     * Bonded devices build up across lines, because the shadow adapter is handed the whole set
     * each time rather than one device.
     */
    private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    /**
     * Devices the next discovery reports; the list is cleared once they have been broadcast.
     */
    private final List<BluetoothDevice> nearby = new ArrayList<>();
    private Activity activity;
    private Application app;
    private BluetoothAdapter adapter;
    /** The device of the last link opened; Robolectric gives every device one shared socket. */
    private String linkedAddress;
    /** Set when run as the host; tests read what line returns instead. */
    private boolean echo;

    @Test
    public void run() throws IOException {
        echo = true;
        start();
        // Lines run in file order. A line the host cannot handle prints "? " and the line, and the
        // run carries on.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) line(line);
        finish();
    }

    public void start() throws IOException {
        // setup() takes the Activity through create, start and resume, so plugins receive an
        // Activity in its resumed state.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // The adapter is Robolectric's shadowed one, which the bluetooth, bonded, nearby and
        // discovery handling below control.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The notification service is swapped before any plugin loads, so that every full-screen
        // check goes through the proxy.
        fullScreenFromPermission();
        for (Class<?> type : PLUGINS) {
            try {
                // Each plugin is built through its class, then given the host and the Activity,
                // then loaded. It is put in the map only after load() has succeeded.
                Plugin plugin = (Plugin) type.getDeclaredConstructor().newInstance();
                plugin.setHost(this, activity);
                plugin.load();
                plugins.put(name(type), plugin);
            } catch (ReflectiveOperationException error) {
                // Reflection failures leave start() as an IOException, the only checked exception
                // start() declares.
                throw new IOException(error);
            }
        }
    }

    /**
     * Robolectric's notification service has no answer for the full-screen check, so it is
     * answered as the system does: by the permission behind it, which a setting line grants.
     */
    private static void fullScreenFromPermission() throws IOException {
        // The real service is saved here so that every method except the full-screen check is
        // forwarded to it.
        Object service = NotificationManager.getService();
        try {
            Class<?> type = Class.forName("android.app.INotificationManager");
            // Overwrites NotificationManager's cached static binder with a proxy. After "setting
            // fullScreen true" grants the permission, canUseFullScreenIntent returns true; after
            // "false" it returns false.
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                type.getClassLoader(),
                new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent")
                    ? RuntimeEnvironment.getApplication().checkSelfPermission(FULL_SCREEN) == PackageManager.PERMISSION_GRANTED
                    : method.invoke(service, args)
            ));
        } catch (ClassNotFoundException error) {
            throw new IOException(error);
        }
    }

    /** Waits a little for answers still due, then reports each unanswered call as pending. */
    public void finish() {
        // Half a second of pumping lets answers that are still in flight print before the leftover
        // calls are reported as pending.
        pump(500);
        // The values are copied first because other threads may still remove answered calls while
        // this loop runs.
        for (String label : new ArrayList<>(outstanding.values())) print(label + " pending");
    }

    /** Does what one line of a calls file says and returns what was printed meanwhile. */
    public List<String> line(String line) {
        // The start index is taken before any work, so the returned slice also holds answers from
        // other threads that arrive while this line runs.
        int from = printed.size();
        String text = line.trim();
        // The split stops at three parts, so the third keeps its spaces. For "config TcpSocket
        // {\"a\": 1}" the third part is the whole JSON text, and for "remote 00:11:22:33:44:55 a
        // b" it is "a b".
        String[] words = text.split("\\s+", 3);
        // Everything after the first space: "TcpSocket.listen {}" gives "{}", and a bare
        // "DeviceSetup.status" gives "". It serves as a call's options and as grant's permission
        // list.
        String rest = text.contains(" ") ? text.substring(text.indexOf(' ') + 1).trim() : "";
        try {
            // Blank lines and # comments return an empty list early and print nothing.
            if (text.isEmpty() || text.startsWith("#")) return new ArrayList<>();
            // Any first word with a dot is a call to "Plugin.method", optionally prefixed with &.
            if (words[0].contains(".")) {
                call(words[0], rest);
            } else if (words[0].equals("grant") && words.length > 1) {
                shadowOf(app).grantPermissions(rest.split("\\s+"));
            } else if (words[0].equals("config") && words.length == 3 && plugins.containsKey(words[1])) {
                configs.put(words[1], new JSONObject(words[2]));
            } else if (words[0].equals("bluetooth") && rest.matches("on|off")) {
                shadowOf(adapter).setEnabled(rest.equals("on"));
            } else if (words[0].equals("bonded") && words.length == 3) {
                bonded.add(device(words[1], words[2]));
                shadowOf(adapter).setBondedDevices(bonded);
            } else if (words[0].equals("nearby") && words.length == 3) {
                nearby.add(device(words[1], words[2]));
            } else if (words[0].equals("remote") && words.length == 3 && socket() != null) {
                shadowOf(socket()).getInputStreamFeeder().write(words[2].getBytes(StandardCharsets.UTF_8));
                shadowOf(socket()).getInputStreamFeeder().flush();
                pump(100);
            } else if (words[0].equals("drop") && words.length == 2 && socket() != null) {
                shadowOf(socket()).getInputStreamFeeder().close();
                pump(100);
            } else if (words[0].equals("answer") && rest.matches("ok|cancel")) {
                answers.add(rest.equals("ok"));
            } else if (words[0].equals("setting") && words.length == 3 && words[2].matches("true|false")) {
                if (!setting(words[1], Boolean.parseBoolean(words[2]))) print("? " + text);
            } else if (words[0].equals("wait") && words.length == 2 && words[1].matches("\\d+")) {
                pump(Long.parseLong(words[1]));
            } else if (text.equals("destroy")) {
                for (Plugin plugin : plugins.values()) {
                    Method destroy = Plugin.class.getDeclaredMethod("handleOnDestroy");
                    destroy.setAccessible(true);
                    destroy.invoke(plugin);
                }
                // Waits up to 2 s for the calls that destroy should settle, and returns early once
                // none are outstanding.
                settle(2000);
            } else {
                print("? " + text);
            }
        } catch (JSONException | IOException | ReflectiveOperationException | IllegalArgumentException error) {
            print("? " + text);
        }
        // A synchronized list's view must be copied under its lock; the copy keeps later prints
        // out of the returned list.
        synchronized (printed) {
            return new ArrayList<>(printed.subList(from, printed.size()));
        }
    }

    private void call(String target, String options) throws JSONException, ReflectiveOperationException {
        // With & the call returns right after invoking, and its answer prints during whatever line
        // runs next.
        boolean wait = !target.startsWith("&");
        String label = wait ? target : target.substring(1);
        // Splitting at the first dot gives the plugin name and the method name; an unknown plugin
        // or a method without @PluginMethod becomes NoSuchMethodException, which prints "?".
        String[] parts = label.split("\\.", 2);
        Plugin plugin = plugins.get(parts[0]);
        Method method = plugin == null ? null : find(plugin.getClass(), parts[1]);
        if (method == null) throw new NoSuchMethodException(label);
        // The callback carries the label, so each answer prints under the name it was called by,
        // without the &.
        PluginCall call = new PluginCall(
            new JSObject(options.isEmpty() ? "{}" : options),
            (answered, kind, result) -> answer(label, answered, kind, result)
        );
        // The call is registered before the method runs because a plugin may answer inside invoke.
        // If it were put afterwards, the answer's remove would find nothing, and the call would
        // then wait ten seconds and print pending.
        outstanding.put(call, label);
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException error) {
            // An exception thrown by the plugin method prints as "threw" with its cause, and the
            // call is neither waited for nor reported as pending.
            outstanding.remove(call);
            print(label + " threw " + error.getCause());
            return;
        }
        if (!wait) return;
        // Pumps in 10 ms steps for at most ten seconds. The do-while pumps at least once even when
        // the call was answered inside invoke, so screens and device output it caused are printed
        // within this line.
        long end = System.currentTimeMillis() + 10_000;
        do pump(10); while (outstanding.containsKey(call) && System.currentTimeMillis() < end);
        // remove returns the label only if no answer came; the call is then forgotten, so finish
        // does not report it a second time.
        if (outstanding.remove(call) != null) print(label + " pending");
    }

    private static Method find(Class<?> type, String name) {
        // getMethods sees only public methods, inherited ones included. The first one with the
        // name and the annotation is used.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) return method;
        }
        return null;
    }

    private void answer(String label, PluginCall call, String kind, JSObject result) {
        // A screen the plugin opened before answering is printed first.
        if (Looper.myLooper() == Looper.getMainLooper()) started();
        // A missing code prints as "-", as in "DeviceSetup.open reject - Could not open settings".
        if (kind.equals("reject")) {
            print(label + " reject " + result.optString("code", "-") + " " + result.optString("message"));
        } else if (kind.equals("unimplemented")) {
            print(label + " unimplemented " + result.optString("message"));
        } else {
            // Only a successful connect records its deviceId, which later received lines name as
            // the remote that got the bytes.
            if (label.equals("BluetoothClassic.connect")) linkedAddress = call.getString("deviceId");
            print(label + " resolve " + result);
        }
        // The call is removed only after its line is printed, so a waiting call() never stops
        // before its answer is in printed.
        outstanding.remove(call);
    }

    private BluetoothDevice device(String address, String name) {
        // Both bonded and nearby lines build devices here; the name set on the shadow is what the
        // plugin reads back in its device lists.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        return device;
    }

    private static BluetoothSocket socket() {
        // Robolectric keeps this socket in a private static field of its device shadow, so it is
        // read reflectively. It is null until a plugin opens a link.
        return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    }

    private boolean setting(String key, boolean on) {
        // Returns false for an unknown key, which the caller prints as "?".
        switch (key) {
            case "dnd":
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .setNotificationPolicyAccessGranted(on);
                return true;
            case "exactAlarm":
                ShadowAlarmManager.setCanScheduleExactAlarms(on);
                return true;
            case "battery":
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                    .setIgnoringBatteryOptimizations(app.getPackageName(), on);
                return true;
            case "fullScreen":
                // The same permission the notification proxy checks, so this setting drives
                // canUseFullScreenIntent.
                if (on) shadowOf(app).grantPermissions(FULL_SCREEN);
                else shadowOf(app).denyPermissions(FULL_SCREEN);
                return true;
            default:
                return false;
        }
    }

    /** Runs the main looper and the simulated radio and devices for the given time. */
    private void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The body runs at least once, so even "wait 0" runs due tasks and prints pending output.
        do {
            started();
            // Runs every task that is due on the main looper, including posted permission and
            // activity answers.
            shadowOf(Looper.getMainLooper()).idle();
            // Stands in for the radio. While the adapter is discovering, each nearby device is
            // broadcast as found, then discovery is reported finished and cancelled, and the list
            // is cleared so each device is found only once. The second idle runs the receivers of
            // these broadcasts within this step.
            if (adapter.isDiscovering()) {
                for (BluetoothDevice device : nearby) {
                    app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                adapter.cancelDiscovery();
                nearby.clear();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked again so that screens and device output produced by the tasks just run are
            // printed in this step.
            started();
            received();
            try {
                // Sleeps at most 10 ms and never past the end time, which gives plugin threads
                // time to run between steps.
                Thread.sleep(Math.min(10, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException error) {
                // The interrupt flag is restored and pumping stops early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private void started() {
        Intent started;
        // Drains every started intent in order and prints its action, plus its data URI when there
        // is one.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("started " + started.getAction() + (started.getData() == null ? "" : " " + started.getData()));
        }
    }

    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!outstanding.isEmpty() && System.currentTimeMillis() < end) pump(10);
    }

    private void received() {
        // Nothing can have been received before a plugin opens a socket.
        if (socket() == null) return;
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        try {
            // Reads everything that is available at once and uses the count read, so one step
            // prints one batch, decoded as UTF-8.
            int count = sink.available();
            if (count == 0) return;
            byte[] bytes = new byte[count];
            int read = sink.read(bytes);
            print("remote " + linkedAddress + " received " + new String(bytes, 0, read, StandardCharsets.UTF_8));
        } catch (IOException error) {
            print("remote " + linkedAddress + " " + error.getMessage());
        }
    }

    @Override
    public void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        // Printed as "<plugin> event <name> <data>", with the plugin named as the web layer names
        // it.
        print(name(plugin.getClass()) + " event " + eventName + " " + data);
    }

    /** Every runtime permission stays denied until a grant line; the answer is the grants so far. */
    @Override
    public void requestPermissions(Plugin plugin, String[] permissions, Runnable answered) {
        // Nothing is prompted. The callback is posted to the main looper, so it runs at the next
        // pump, after the requesting method has returned, and the plugin then finds only the
        // permissions granted by earlier grant lines.
        new Handler(Looper.getMainLooper()).post(answered);
    }

    @Override
    public void startActivityForResult(Plugin plugin, Intent intent, Consumer<ActivityResult> answered) {
        // Starting the screen through the Activity lets started() print it, before any answer.
        activity.startActivityForResult(intent, 1);
        // Takes one queued reply; without one, answered is never called.
        Boolean ok = answers.poll();
        if (ok == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            // An ok reply to the enable request also turns the shadow adapter on before the result
            // is delivered, as the system would.
            if (ok && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) shadowOf(adapter).setEnabled(true);
            answered.accept(new ActivityResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null));
        });
    }

    @Override
    public PluginConfig getConfig(Plugin plugin) {
        return new PluginConfig(configs.getOrDefault(name(plugin.getClass()), new JSONObject()));
    }

    /** The name the web layer calls a plugin by. */
    private static String name(Class<?> type) {
        // A class without @CapacitorPlugin fails here with a NullPointerException.
        return type.getAnnotation(CapacitorPlugin.class).name();
    }

    private void print(String line) {
        printed.add(line);
        // Output reaches stdout only when run from a calls file; tests read the returned lists
        // instead.
        if (echo) System.out.println(line);
    }
}
