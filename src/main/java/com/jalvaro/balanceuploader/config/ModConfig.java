/*
 * Holds the settings used across the mod, with their defaults: command matching, polling, the
 * capture window, upload contents and debug output.
 */
package com.jalvaro.balanceuploader.config;

public class ModConfig {
    public String command = "/balance";

    public long pollIntervalMs = 0;        // <= 0 = OFF
    public long captureWindowMs = 7000;

    public boolean includeRaw = true;
    public boolean requireTriggerKeyword = true;
    public String[] triggerKeywords = new String[]{"balance", "saldo", "money", "coins", "$"};

    public boolean debug = true;
}
