/*
 * Stand-in for the container's record of one call from the web layer: it reads the call's options
 * and hands each answer to whoever made the call (see README.md: the container's library cannot be
 * built here).
 */
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    /** Whoever made the call; kind is resolve, reject or unimplemented. */
    public interface Receiver {
        void answer(PluginCall call, String kind, JSObject result);
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray value = data.optJSONArray(key);
        if (value == null) return null;
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) array.put(value.opt(i));
        return array;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        receiver.answer(this, "resolve", result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        receiver.answer(this, "reject", new JSObject().put("message", message).put("code", code));
    }

    public void unimplemented(String message) {
        receiver.answer(this, "unimplemented", new JSObject().put("message", message));
    }
}
