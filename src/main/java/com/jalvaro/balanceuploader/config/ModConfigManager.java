/*
 * Keeps one shared ModConfig: init replaces it with fresh defaults, and get returns the current
 * instance.
 */
package com.jalvaro.balanceuploader.config;

public final class ModConfigManager {
    private static ModConfig CONFIG = new ModConfig();

    private ModConfigManager() {}

    public static void init() {
        CONFIG = new ModConfig();
    }

    public static ModConfig get() {
        return CONFIG;
    }
}
