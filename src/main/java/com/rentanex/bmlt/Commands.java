/*
 * Handles the /lobby command and its /hub alias, which moves a player to a lobby server. It reads
 * the lobby list and message texts from the plugin instance. The current server is checked against
 * the disabled list first. With no argument, a random lobby is picked; with one argument, the
 * named lobby is used. Each reply is colour-translated from '&' codes, with {SERVER} filled in.
 */
package com.rentanex.bmlt;

import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Commands extends Command {

    private final Main plugin;
    public Commands(Main plugin) {
        // Registers the command under the name lobby, with hub as its alias.
        super("lobby", "", "hub");
        this.plugin = plugin;
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;

            List<String> disabledServers = plugin.getDisabledServers();

            // An empty list must stop here, because Random.nextInt(0) throws
            // IllegalArgumentException.
            if (plugin.listedServers.size() < 1) {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getNoServersAvailableMessage())));
                return;
            }

            // Players on a disabled server cannot use the command at all, whatever arguments they
            // give.
            if (disabledServers.contains(player.getServer().getInfo().getName())) {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getDisabledServerMessage().replace("{SERVER}", player.getServer().getInfo().getName()))));
            } else {

                if (args.length == 0) {
                    Random random = new Random();
                    // The index is uniform over the list: with three lobbies it is 0, 1 or 2.
                    int randomIndex = random.nextInt(plugin.listedServers.size());

                    String randomLobby = plugin.listedServers.get(randomIndex);

                    // A lobby is picked even when it will not be used. A player already on any
                    // listed lobby is refused, not moved to another one.
                    if (plugin.listedServers.contains(player.getServer().getInfo().getName())) {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getAlreadyConnectedMessage().replace("{SERVER}", player.getServer().getInfo().getName()))));
                    } else {
                        ServerInfo target = ProxyServer.getInstance().getServerInfo(randomLobby);
                        player.connect(target);
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getSendMessage().replace("{SERVER}", target.getName()))));
                    }
                } else if (args.length == 1) {
                    // The argument is lowercased, so "Lobby1" is looked up as "lobby1". A
                    // configured name with capitals can never be chosen this way.
                    ServerInfo target = ProxyServer.getInstance().getServerInfo(args[0].toLowerCase());

                    if (plugin.listedServers.contains(args[0].toLowerCase())) {
                        // target is not null here, because listedServers only keeps names the
                        // proxy resolved at enable time.
                        if (target.getName().equals(player.getServer().getInfo().getName())) {
                            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getAlreadyConnectedMessage().replace("{SERVER}", player.getServer().getInfo().getName()))));
                        } else {

                            player.connect(target);
                            player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getSendMessage().replace("{SERVER}", target.getName()))));
                        }
                    } else {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getInexistentLobbyMessage().replace("{SERVER}", args[0].toLowerCase()))));
                    }
                } else {
                    // Two or more arguments count as invalid use.
                    player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', plugin.getInvalidCommand())));
                }
            }
        } else  {
            // Console and other non-player senders get a fixed message, not a configurable one.
            sender.sendMessage(new TextComponent(ChatColor.RED + "You are not a player!"));
        }
    }
}
