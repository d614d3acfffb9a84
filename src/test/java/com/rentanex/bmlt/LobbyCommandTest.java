/*
 * Tests copy the plug-in jar named by the bmlt.jar system property into a fresh plugins folder,
 * start StandInProxy on it, type lines of the form "sender[@server] command args" and compare what
 * the proxy printed. A test that needs its own config writes it first with writeConfig, because
 * the plug-in reads its config only when run starts the proxy. After run, the plugin field holds
 * the loaded plug-in for tests that call into it directly.
 */
package com.rentanex.bmlt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.md_5.bungee.api.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInProxy;

/**
 * Loads the built jar in the stand-in proxy, as a real proxy would, and types commands to it.
 */
class LobbyCommandTest {
    /**
     * JUnit creates a new empty directory for each test, so every run starts without a config or a
     * jar.
     */
    @TempDir
    Path plugins;
    /**
     * Set by run and null before it.
     */
    Plugin plugin;

    Path config() {
        // The config sits in a "bmlt" subfolder, the same plug-in name that run looks up.
        return plugins.resolve("bmlt/config.yml");
    }

    String defaults() throws Exception {
        return Files.readString(Paths.get("src/main/resources/config.yml"));
    }

    /** Writes the default config with one replacement, before the proxy starts. */
    String writeConfig(String from, String to) throws Exception {
        Files.createDirectories(config().getParent());
        // String.replace changes every match, so "- lobby1\n" to "- ghost\n" puts ghost where
        // lobby1 was in the lobby list.
        String text = defaults().replace(from, to);
        Files.writeString(config(), text);
        return text;
    }

    /** Starts the proxy with the built jar and the servers named, types the lines and returns what it printed. */
    String run(String servers, String... lines) throws Exception {
        // Files.copy throws if the target already exists, so run can be called only once per test.
        Files.copy(Paths.get(System.getProperty("bmlt.jar")), plugins.resolve("bmlt.jar"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Server names are split on single spaces. New players join the first one, here lobby1.
        plugin = StandInProxy.start(plugins.toFile(), new PrintStream(output, true, UTF_8), servers.split(" ")).getPlugin("bmlt");
        for (String line : lines) {
            StandInProxy.type(line);
        }
        return output.toString(UTF_8);
    }

    @Test
    void firstRunCopiesDefaultConfigAndBothCommandsAnswer() throws Exception {
        // Both players join on lobby1, so "lobby" and "hub" both give the same refusal.
        assertEquals("alice: §cYou are already connected to lobby1\nbob: §cYou are already connected to lobby1\n",
                run("lobby1 lobby2 survival", "alice lobby", "bob hub"));
        assertEquals(defaults(), Files.readString(config()));
    }

    @Test
    void existingConfigIsKeptAndUnknownLobbiesAreSkipped() throws Exception {
        String written = writeConfig("- lobby1\n", "- ghost\n");
        // ghost is not a server, so it is skipped and a bare "lobby" sends alice to lobby2.
        assertEquals("alice: §cThe lobby ghost does not exist\nalice -> lobby2\nalice: §aSending you to lobby2\n",
                run("lobby1 lobby2 survival", "alice lobby ghost", "alice lobby"));
        assertEquals(written, Files.readString(config()));
    }

    @Test
    void lobbySendsToAListedLobbyUnlessAlreadyOnOne() throws Exception {
        String output = run("lobby1 lobby2 survival", "alice@survival lobby", "alice lobby");
        // Either lobby may be chosen. The \1 backreference requires the same lobby name in all
        // three lines.
        assertTrue(output.matches("alice -> (lobby[12])\nalice: §aSending you to \\1\nalice: §cYou are already connected to \\1\n"), output);
    }

    @Test
    void lobbyNameSendsToThatListedLobby() throws Exception {
        // LOBBY2 matches lobby2 regardless of case. The unknown name is reported in lower case,
        // and survival is refused because it is not a listed lobby.
        assertEquals("alice -> lobby2\nalice: §aSending you to lobby2\nalice: §cYou are already connected to lobby2\n"
                        + "alice: §cThe lobby nowhere does not exist\nalice: §cThe lobby survival does not exist\n",
                run("lobby1 lobby2 survival", "alice@survival lobby LOBBY2", "alice hub lobby2", "alice lobby NoWhere", "alice lobby survival"));
    }

    @Test
    void twoArgumentsAreRefused() throws Exception {
        assertEquals("alice: §cUsage: /lobby [name]\n", run("lobby1 lobby2 survival", "alice@survival lobby lobby1 lobby2"));
    }

    @Test
    void disabledServerRefusesWhateverTheArguments() throws Exception {
        writeConfig("disabled-servers: []", "disabled-servers: [survival]");
        String refused = "alice: §cThe lobby command is disabled on survival\n";
        assertEquals(refused.repeat(3), run("lobby1 lobby2 survival", "alice@survival lobby", "alice lobby lobby1", "alice hub a b"));
    }

    @Test
    void noKnownLobbyAndConsoleAreRefused() throws Exception {
        // Only survival exists, so no listed lobby can be found.
        assertEquals("alice: §cNo lobby is available\nconsole: §cYou are not a player!\n", run("survival", "alice lobby", "console lobby"));
    }

    @Test
    void saveConfigWritesTheLoadedConfigBack() throws Exception {
        String written = writeConfig("- lobby1\n", "- ghost\n");
        run("lobby1 lobby2 survival");
        Files.writeString(config(), "changed");
        // saveConfig is called by reflection because it is not a Plugin method. It must overwrite
        // "changed" with the text that was loaded.
        plugin.getClass().getMethod("saveConfig").invoke(plugin);
        assertEquals(written, Files.readString(config()));
    }
}
