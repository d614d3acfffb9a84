package com.rentanex.bmlt.metrics;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Stand-in for the bStats metrics class, whose service can't be reached here. It sends nothing.
 */
public class Metrics {
    public Metrics(Plugin plugin) {
    }
}
