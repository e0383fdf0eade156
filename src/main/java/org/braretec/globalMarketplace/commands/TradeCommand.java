/*
 * Handles the player-to-player trade command and its tab completion, leaving all request state to
 * the TradeService fetched from the plugin singleton. onCommand refuses non-players, reports when
 * the service is absent, shows help when there are no arguments, and otherwise dispatches on the
 * lower-cased first argument to request, accept, decline or help. Accept and decline work either
 * on a named online initiator or, with no name, on whatever getPendingRequestForTarget returns for
 * the caller. onTabComplete follows the same actions: it suggests online player names for request
 * and the pending initiator's name for accept and decline.
 */
package org.braretec.globalMarketplace.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.braretec.globalMarketplace.GlobalMarketplacePlugin;
import org.braretec.globalMarketplace.model.TradeRequest;
import org.braretec.globalMarketplace.service.TradeService;

public class TradeCommand implements CommandExecutor, TabCompleter {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.only-players"));
            return true;
        }
        Player player = (Player) sender;
        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
        // getTradeService can return null. When it does, every action is refused with a single
        // message, and onTabComplete repeats the check and suggests nothing.
        if (tradeService == null) {
            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.trade-unavailable"));
            return true;
        }

        if (args.length == 0) {
            showHelp(player, label);
            return true;
        }

        // The action is lower-cased with the JVM default locale, so for example "Accept" runs the
        // accept branch.
        String action = args[0].toLowerCase();
        switch (action) {
            case "request":
                if (args.length < 2) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.request-usage", Collections.singletonMap("label", label)));
                    return true;
                }
                // A name that gives no Player from Bukkit.getPlayer ends here with the not-found
                // message, before the service is called.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.player-not-found"));
                    return true;
                }
                // Trading with yourself is refused here, before any request is created.
                if (target.equals(player)) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.cannot-self"));
                    return true;
                }
                // A null result means the service created no request.
                TradeRequest request = tradeService.createTradeRequest(player.getUniqueId(), target.getUniqueId());
                // On success this method sends the requester nothing itself; only the failure case
                // gets a message here.
                if (request == null) {
                    player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.request-failed"));
                }
                return true;

            case "accept":
                // In the named form the caller is the target and args[1] names the initiator. The
                // service receives the caller's UUID first and the initiator's UUID second.
                if (args.length >= 2) {
                    Player initiatorPlayer = Bukkit.getPlayer(args[1]);
                    if (initiatorPlayer == null) {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.player-not-found"));
                        return true;
                    }
                    boolean accepted = tradeService.acceptTradeRequest(player.getUniqueId(), initiatorPlayer.getUniqueId());
                    // A false result produces a message that names the initiator the player typed.
                    if (!accepted) {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.accept-none-from",
                                Collections.singletonMap("player", initiatorPlayer.getName())));
                    }
                } else {
                    // In the unnamed form only the one request returned for this target is
                    // considered. If several players have sent requests,
                    // getPendingRequestForTarget decides which one that is.
                    TradeRequest pendingRequest = tradeService.getPendingRequestForTarget(player.getUniqueId());
                    if (pendingRequest != null) {
                        boolean accepted = tradeService.acceptTradeRequest(player.getUniqueId(), pendingRequest.getInitiator());
                        if (!accepted) {
                            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.accept-failed"));
                        }
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.accept-none"));
                    }
                }
                return true;

            case "decline":
                // Decline has the same structure as accept, with the same argument order for the
                // service call, but calls declineTradeRequest and uses the decline message keys.
                if (args.length >= 2) {
                    Player initiatorPlayer = Bukkit.getPlayer(args[1]);
                    if (initiatorPlayer == null) {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("errors.player-not-found"));
                        return true;
                    }
                    boolean declined = tradeService.declineTradeRequest(player.getUniqueId(), initiatorPlayer.getUniqueId());
                    if (!declined) {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.decline-none-from",
                                Collections.singletonMap("player", initiatorPlayer.getName())));
                    }
                } else {
                    // With no name given, the initiator is taken from the pending request, as in
                    // accept, so a player with no pending request gets decline-none.
                    TradeRequest pendingDeclineRequest = tradeService.getPendingRequestForTarget(player.getUniqueId());
                    if (pendingDeclineRequest != null) {
                        boolean declined = tradeService.declineTradeRequest(player.getUniqueId(), pendingDeclineRequest.getInitiator());
                        if (!declined) {
                            player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.decline-failed"));
                        }
                    } else {
                        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.decline-none"));
                    }
                }
                return true;

            case "help":
                showHelp(player, label);
                return true;

            default:
                // Any other first word reports an unknown action and passes the typed label into
                // that message.
                player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("trade.unknown-action", Collections.singletonMap("label", label)));
                return true;
        }
    }

    /**
     * Each line except the title gets the typed label as its "label" value, so the help shows
     * whichever alias was used.
     */
    private void showHelp(Player player, String label) {
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.trade.title"));
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.trade.request", Collections.singletonMap("label", label)));
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.trade.accept", Collections.singletonMap("label", label)));
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.trade.decline", Collections.singletonMap("label", label)));
        player.sendMessage(GlobalMarketplacePlugin.getInstance().msg("help.trade.help", Collections.singletonMap("label", label)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning an empty list rather than null makes Bukkit show no suggestions instead of its
        // default player-name completion.
        if (!(sender instanceof Player)) return new ArrayList<>();
        Player player = (Player) sender;
        TradeService tradeService = GlobalMarketplacePlugin.getInstance().getTradeService();
        if (tradeService == null) return new ArrayList<>();

        if (args.length == 1) {
            List<String> actions = Arrays.asList("request", "accept", "decline", "help");
            return actions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            String action = args[0].toLowerCase();
            if (action.equals("request")) {
                // The sender is left out, so players are not offered their own name, which
                // onCommand would reject anyway.
                return Bukkit.getOnlinePlayers().stream()
                        .filter(p -> !p.equals(player))
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (action.equals("accept") || action.equals("decline")) {
                // At most one name is suggested, because only the single pending request is read.
                // If that initiator is no longer online, Bukkit.getPlayer(UUID) returns null and
                // the list stays empty.
                List<String> requesters = new ArrayList<>();
                TradeRequest pendingRequest = tradeService.getPendingRequestForTarget(player.getUniqueId());
                if (pendingRequest != null) {
                    Player initiator = Bukkit.getPlayer(pendingRequest.getInitiator());
                    if (initiator != null) requesters.add(initiator.getName());
                }
                return requesters.stream()
                        .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        // Third and later arguments, and the second argument of help or an unknown action, get no
        // suggestions.
        return new ArrayList<>();
    }
}
