/*
 * Stand-in for the container's per-plugin configuration, read from a JSON object (see README.md:
 * the container's library cannot be built here).
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {
    private final JSONObject config;

    public PluginConfig(JSONObject config) {
        this.config = config;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return config.optBoolean(key, defaultValue);
    }
}
