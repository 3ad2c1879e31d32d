/*
 * Stand-in for the container's plugin base class. The container's Android library is served only
 * as source built by the Android Gradle plugin against AppCompat resources, which cannot be built
 * or run here (see README.md), so this class holds just what the plugins call. The container that
 * loads a plugin gives it a Host: where its events go, who asks the user for permissions, who
 * shows screens opened for a result, and its configuration. Callbacks named by string are found
 * and invoked by that name once the user has answered.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResult;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class Plugin {
    /** The container's side of a plugin. */
    public interface Host {
        void notifyListeners(Plugin plugin, String eventName, JSObject data);

        /** Asks the user for these Android permissions and runs answered once the user answers. */
        void requestPermissions(Plugin plugin, String[] permissions, Runnable answered);

        /** Shows the screen and hands the user's answer to answered, if the user gives one. */
        void startActivityForResult(Plugin plugin, Intent intent, Consumer<ActivityResult> answered);

        PluginConfig getConfig(Plugin plugin);
    }

    private Host host;
    private Activity activity;

    public void setHost(Host host, Activity activity) {
        this.host = host;
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public PluginConfig getConfig() {
        return host.getConfig(this);
    }

    public void load() {}

    protected void handleOnDestroy() {}

    protected void notifyListeners(String eventName, JSObject data) {
        host.notifyListeners(this, eventName, data);
    }

    /** Granted only when every Android permission behind the alias is granted. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        host.requestPermissions(this, permissions(aliases), () -> invoke(callbackName, call));
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        host.startActivityForResult(this, intent, result -> invoke(callbackName, call, result));
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject states = new JSObject();
        for (Permission permission : permissionList()) {
            states.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(states);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        String[] aliases = permissionList().stream().map(Permission::alias).toArray(String[]::new);
        requestPermissionForAliases(aliases, call, "checkPermissions");
    }

    private List<Permission> permissionList() {
        return Arrays.asList(getClass().getAnnotation(CapacitorPlugin.class).permissions());
    }

    private String[] permissions(String... aliases) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : permissionList()) {
            if (Arrays.asList(aliases).contains(permission.alias())) {
                strings.addAll(Arrays.asList(permission.strings()));
            }
        }
        return strings.toArray(new String[0]);
    }

    private void invoke(String name, Object... args) {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        method.invoke(this, args);
                    } catch (IllegalAccessException error) {
                        throw new IllegalStateException(error);
                    } catch (InvocationTargetException error) {
                        throw new IllegalStateException(error.getCause());
                    }
                    return;
                }
            }
        }
        throw new IllegalStateException("No callback " + name);
    }
}
