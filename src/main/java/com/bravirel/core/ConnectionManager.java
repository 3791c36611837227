/*
 * Wraps one Properties object and returns that same object, so the base client's loadSettings
 * shares it and sees later changes to it.
 */
package com.bravirel.core;

import java.util.Properties;

/** The connection settings that clients read when they load their settings. */
public class ConnectionManager {
    private final Properties settings;

    public ConnectionManager(Properties settings) {
        this.settings = settings;
    }

    public Properties getSettings() {
        return settings;
    }
}
