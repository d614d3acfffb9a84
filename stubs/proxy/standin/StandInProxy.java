package standin;

import static org.mockito.Mockito.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import org.mockito.stubbing.Answer;

/**
 * Stand-in for the BungeeCord proxy, which no registry serves. It knows the backend servers it is
 * started with, loads the plug-in jars of its plugins folder with the API's own PluginManager and
 * dispatches the lines typed to it, "sender[@server] command args...", where the sender is a
 * player (who joins on the first server, or on the one after @) or "console". It prints what each
 * sender is told and where each player is sent; there are no real connections.
 */
public class StandInProxy {
    private static final ProxyServer proxy = mock(ProxyServer.class);
    private static final Map<String, ServerInfo> servers = new HashMap<>();
    private static final Map<String, CommandSender> senders = new HashMap<>();
    private static final Map<String, ServerInfo> playerServers = new HashMap<>();
    private static String firstServer;
    private static PrintStream out;

    static {
        ProxyConfig config = mock(ProxyConfig.class);
        when(proxy.getConfig()).thenReturn(config);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("proxy"));
        when(proxy.getServerInfo(anyString())).thenAnswer(call -> servers.get(call.getArgument(0)));
        ProxyServer.setInstance(proxy);
    }

    /** Starts a fresh proxy on the plugins folder given, with the named servers, and enables its plug-ins. */
    public static PluginManager start(File pluginsFolder, PrintStream output, String... serverNames) {
        out = output;
        servers.clear();
        senders.clear();
        playerServers.clear();
        firstServer = serverNames[0];
        for (String name : serverNames) {
            ServerInfo info = mock(ServerInfo.class);
            // A new String each call: callers get equal names, never promised the same object.
            when(info.getName()).thenAnswer(call -> new String(name));
            servers.put(name, info);
        }
        senders.put("console", mock(CommandSender.class, told("console")));
        PluginManager manager = new PluginManager(proxy);
        when(proxy.getPluginsFolder()).thenReturn(pluginsFolder);
        when(proxy.getPluginManager()).thenReturn(manager);
        manager.detectPlugins(pluginsFolder);
        manager.loadPlugins();
        manager.enablePlugins();
        return manager;
    }

    /** Runs one typed line. */
    public static void type(String line) {
        String[] words = line.trim().split(" ", 2);
        String[] who = words[0].split("@");
        CommandSender sender = senders.computeIfAbsent(who[0], StandInProxy::join);
        if (who.length > 1) {
            playerServers.put(who[0], servers.get(who[1]));
        }
        if (words.length > 1) {
            proxy.getPluginManager().dispatchCommand(sender, words[1]);
        }
    }

    private static ProxiedPlayer join(String name) {
        playerServers.put(name, servers.get(firstServer));
        Server server = mock(Server.class);
        when(server.getInfo()).thenAnswer(call -> playerServers.get(name));
        Answer<?> told = told(name);
        return mock(ProxiedPlayer.class, call -> {
            switch (call.getMethod().getName()) {
                case "getName":
                    return name;
                case "getServer":
                    return server;
                case "connect":
                    ServerInfo target = call.getArgument(0);
                    playerServers.put(name, target);
                    out.println(name + " -> " + target.getName());
                    return null;
                default:
                    return told.answer(call);
            }
        });
    }

    /** Prints every message sent to the named sender. */
    private static Answer<?> told(String name) {
        return call -> {
            if (!call.getMethod().getName().startsWith("sendMessage")) {
                return RETURNS_DEFAULTS.answer(call);
            }
            for (Object message : call.getArguments()) {
                out.println(name + ": " + (message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : message));
            }
            return null;
        };
    }

    /** Arguments: the backend server names; new players join the first. Reads lines from standard input. */
    public static void main(String[] args) throws Exception {
        start(new File("plugins"), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            type(line);
        }
    }
}
