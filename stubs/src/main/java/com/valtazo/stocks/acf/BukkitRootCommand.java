// Stand-in for the ACF command framework (relocated): a root command registered in Bukkit's command map.
package com.valtazo.stocks.acf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Either the root of a command class (its subcommands picked by the first argument) or, for a
 * method-level alias such as "pop", a root that runs one method directly.
 */
final class BukkitRootCommand extends Command {

    private final BukkitCommandManager manager;
    /** Set for a method-level alias root: the method run with all arguments. */
    private final RegisteredCommand direct;
    private final Map<String, RegisteredCommand> subcommands = new HashMap<>();
    private final List<RegisteredCommand> ordered = new ArrayList<>();
    private RegisteredCommand helpCommand;

    BukkitRootCommand(BukkitCommandManager manager, String name, List<String> aliases, RegisteredCommand direct) {
        super(name, direct == null ? "" : direct.getDescription(), "/" + name, aliases);
        this.manager = manager;
        this.direct = direct;
    }

    void addSubcommand(RegisteredCommand command, List<String> names) {
        for (String name : names) {
            subcommands.put(name.toLowerCase(Locale.ROOT), command);
        }

        ordered.add(command);
        ordered.sort(Comparator.comparing(RegisteredCommand::getName));
    }

    void setHelpCommand(RegisteredCommand helpCommand) {
        this.helpCommand = helpCommand;
    }

    /** The subcommands in name order, without the help command. */
    List<RegisteredCommand> getHelpEntries() {
        List<RegisteredCommand> entries = new ArrayList<>(ordered);
        entries.remove(helpCommand);
        return entries;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (direct != null) {
            direct.run(sender, getName(), args);
            return true;
        }

        if (args.length > 0) {
            RegisteredCommand subcommand = subcommands.get(args[0].toLowerCase(Locale.ROOT));

            if (subcommand != null) {
                subcommand.run(sender, getName() + " " + subcommand.getName(), Arrays.copyOfRange(args, 1, args.length));
                return true;
            }
        }

        // A bare root or an unknown subcommand shows the help.
        if (helpCommand != null) {
            helpCommand.run(sender, getName() + " " + helpCommand.getName(), new String[0]);
        } else {
            manager.sendMessage(sender, MessageType.ERROR, MessageKeys.UNKNOWN_COMMAND);
            new CommandHelp(manager, this, sender).showHelp();
        }

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        try {
            if (direct != null) {
                return args.length == 1 ? complete(direct, sender, args[0]) : new ArrayList<String>();
            }

            if (args.length == 1) {
                TreeSet<String> names = new TreeSet<>();

                for (Map.Entry<String, RegisteredCommand> entry : subcommands.entrySet()) {
                    if (entry.getValue().canUse(sender)) {
                        names.add(entry.getKey());
                    }
                }

                return filter(names, args[0]);
            }

            // Real ACF completes each argument from the matching space-separated word of
            // @CommandCompletion. This stub completes only the first argument, so later arguments
            // get no suggestions.
            if (args.length == 2) {
                RegisteredCommand subcommand = subcommands.get(args[0].toLowerCase(Locale.ROOT));

                if (subcommand != null && subcommand.canUse(sender)) {
                    return complete(subcommand, sender, args[1]);
                }
            }
        } catch (RuntimeException e) {
            // A completion handler may fail for an issuer it does not expect (such as the console);
            // that issuer simply gets no suggestions.
            manager.getPlugin().getLogger().log(Level.WARNING, "Tab completion failed for /" + getName() + ": " + e);
        }

        return new ArrayList<>();
    }

    private List<String> complete(RegisteredCommand command, CommandSender sender, String input) {
        String completion = command.getCompletion();

        if (completion == null || completion.isEmpty()) {
            return new ArrayList<>();
        }

        // Only the first argument has a completion: the first word of the annotation.
        String first = completion.split("\\s+")[0];
        Collection<String> options;

        if (first.startsWith("@")) {
            BukkitCommandCompletions.CommandCompletionHandler handler = manager.getCommandCompletions().getHandler(first);

            if (handler == null) {
                return new ArrayList<>();
            }

            options = handler.getCompletions(new BukkitCommandCompletionContext(sender, input));
        } else {
            options = Arrays.asList(first.split("\\|"));
        }

        return options == null ? new ArrayList<String>() : filter(options, input);
    }

    private static List<String> filter(Collection<String> options, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();

        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }

        return result;
    }

    static List<String> split(String names) {
        List<String> result = new ArrayList<>();

        for (String name : names.split("\\|")) {
            if (!name.trim().isEmpty()) {
                result.add(name.trim().toLowerCase(Locale.ROOT));
            }
        }

        return result.isEmpty() ? Collections.<String>emptyList() : result;
    }
}
