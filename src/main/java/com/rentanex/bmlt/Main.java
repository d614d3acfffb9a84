/*
 * Plugin entry point that loads the YAML config, builds the list of usable lobbies and registers
 * the lobby command. On first run it writes a default config.yml into the data folder. The config
 * is then loaded and kept for the getters, which read it again on every call. Lobby names the
 * proxy does not know are dropped. The command and metrics are both created during enable.
 */
package com.rentanex.bmlt;

import com.rentanex.bmlt.metrics.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
    /**
     * Public and read directly by Commands. It is filled only in onEnable and holds the configured
     * lobbies that the proxy resolves.
     */
    public List<String> listedServers;
    private Configuration config;
    private Metrics metrics;

    public void onEnable() {
        listedServers = new ArrayList<>();

        getProxy().getPluginManager().registerCommand(this, new Commands(this));

        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File file = new File(getDataFolder(), "config.yml");

        // The bundled default is copied only when no file exists. If the copy fails, the trace is
        // printed and the load below fails.
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException exception) {
            // A config that cannot be loaded aborts enabling, with the cause's details dropped.
            throw new RuntimeException("Could not load config file");
        }

        // Example: if lobby-servers lists lobby1 and lobby2 but the proxy only knows lobby1,
        // listedServers becomes [lobby1].
        for (String serverName : config.getStringList("lobby-servers")) {
            // Skip lobby servers the proxy doesn't know about
            if (ProxyServer.getInstance().getServerInfo(serverName) == null) {
                continue;
            }

            listedServers.add(serverName);
        }

        this.metrics = new Metrics(this);
    }

    public String getSendMessage() {
        return config.getString("message");
    }

    public String getAlreadyConnectedMessage() {
        return config.getString("already-connected");
    }

    public String getNoServersAvailableMessage() {
        return config.getString("no-servers-available");
    }

    public String getDisabledServerMessage() {
        return config.getString("disabled-server-message");
    }

    public String getInexistentLobbyMessage() {
        return config.getString("inexistent-lobby");
    }

    public String getInvalidCommand() {
        return config.getString("invalid-command");
    }

    /**
     * Returns the raw configured list, unlike listedServers, which is filtered.
     */
    public List<String> getServersToSend() {
        return config.getStringList("lobby-servers");
    }

    public List<String> getServersToSendCommands() {
        return config.getStringList("hub-commands");
    }

    public List<String> getDisabledServers() {
        return config.getStringList("disabled-servers");
    }

    /**
     * Writes the in-memory config back to the same config.yml. An I/O failure is rethrown
     * unchecked.
     */
    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class)
                    .save(config, new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            throw new RuntimeException("Could not save config file");
        }
    }
}
