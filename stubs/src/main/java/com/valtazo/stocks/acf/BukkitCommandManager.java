// Stand-in for the ACF command framework (relocated): registers annotated commands with Bukkit and sends their messages.
package com.valtazo.stocks.acf;

import com.valtazo.stocks.acf.annotation.CommandAlias;
import com.valtazo.stocks.acf.annotation.CommandPermission;
import com.valtazo.stocks.acf.annotation.HelpCommand;
import com.valtazo.stocks.acf.annotation.Subcommand;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitCommandManager {

    private final Plugin plugin;
    private final BukkitLocales locales = new BukkitLocales();
    private final BukkitCommandCompletions completions = new BukkitCommandCompletions();
    private final Map<MessageType, BukkitMessageFormatter> formats = new EnumMap<>(MessageType.class);
    private boolean perIssuerLocale;

    public BukkitCommandManager(Plugin plugin) {
        this.plugin = plugin;

        for (MessageType type : MessageType.values()) {
            formats.put(type, type.defaultFormatter());
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Registers the class root (with its aliases) and every method-level alias root. */
    public void registerCommand(BaseCommand command) {
        Class<?> type = command.getClass();
        CommandAlias classAlias = type.getAnnotation(CommandAlias.class);

        if (classAlias == null || BukkitRootCommand.split(classAlias.value()).isEmpty()) {
            throw new IllegalArgumentException(type.getName() + " has no @CommandAlias");
        }

        List<String> names = BukkitRootCommand.split(classAlias.value());
        CommandPermission classPermission = type.getAnnotation(CommandPermission.class);
        String classNode = classPermission == null ? null : classPermission.value();
        BukkitRootCommand root = new BukkitRootCommand(this, names.get(0), names.subList(1, names.size()), null);
        List<BukkitRootCommand> created = new ArrayList<>();
        created.add(root);

        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));

        for (Method method : methods) {
            Subcommand subcommand = method.getAnnotation(Subcommand.class);
            HelpCommand helpCommand = method.getAnnotation(HelpCommand.class);
            CommandAlias methodAlias = method.getAnnotation(CommandAlias.class);

            if (subcommand == null && helpCommand == null && methodAlias == null) {
                continue;
            }

            checkParameters(method);
            RegisteredCommand registered = null;

            if (subcommand != null) {
                List<String> subNames = BukkitRootCommand.split(subcommand.value());
                registered = new RegisteredCommand(this, command, method, root, subNames.get(0), classNode);
                root.addSubcommand(registered, subNames);
            }

            if (helpCommand != null) {
                List<String> helpNames = BukkitRootCommand.split(helpCommand.value());

                if (registered == null) {
                    registered = new RegisteredCommand(this, command, method, root, helpNames.get(0), classNode);
                }

                root.addSubcommand(registered, helpNames);
                root.setHelpCommand(registered);
            }

            if (methodAlias != null) {
                List<String> aliasNames = BukkitRootCommand.split(methodAlias.value());

                if (registered == null) {
                    registered = new RegisteredCommand(this, command, method, root, aliasNames.get(0), classNode);
                }

                created.add(new BukkitRootCommand(this, aliasNames.get(0), aliasNames.subList(1, aliasNames.size()), registered));
            }
        }

        for (BukkitRootCommand rootCommand : created) {
            // The fallback prefix is fixed to "stocks" here, whereas ACF uses the plugin's name in
            // lower case.
            Bukkit.getServer().getCommandMap().register("stocks", rootCommand);
        }
    }

    private static void checkParameters(Method method) {
        Class<?>[] types = method.getParameterTypes();

        for (int i = 0; i < types.length; i++) {
            boolean sender = i == 0 && (types[i] == Player.class || CommandSender.class.isAssignableFrom(types[i]));

            if (!sender && !RegisteredCommand.isSupportedParameter(types[i])) {
                throw new IllegalArgumentException("Unsupported parameter type " + types[i].getName() + " in " + method);
            }
        }
    }

    /** Accepted and ignored: the stand-in has no unstable features to enable. */
    public void enableUnstableAPI(String api) {
    }

    public BukkitLocales getLocales() {
        return locales;
    }

    /** Recorded only: every message is English. Returns the previous setting. */
    public boolean usePerIssuerLocale(boolean usePerIssuerLocale, boolean autoDetectFromClient) {
        boolean previous = perIssuerLocale;
        perIssuerLocale = usePerIssuerLocale;
        return previous;
    }

    public void setFormat(MessageType type, BukkitMessageFormatter formatter) {
        formats.put(type, formatter);
    }

    public BukkitMessageFormatter getFormat(MessageType type) {
        return formats.get(type);
    }

    public BukkitCommandCompletions getCommandCompletions() {
        return completions;
    }

    /**
     * Sends the key's text, with the replacements (pairs of placeholder and value) applied and
     * coloured by the formatter of the type, one sendMessage per line.
     */
    public void sendMessage(CommandSender sender, MessageType type, MessageKeys key, String... replacements) {
        String text = key.getMessage();

        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }

        BukkitMessageFormatter formatter = formats.get(type);

        for (String line : text.split("\n")) {
            sender.sendMessage(formatter == null ? line : formatter.format(line));
        }
    }
}
