// Stand-in for the ACF command framework (relocated): one annotated command method and how it is run.
package com.valtazo.stocks.acf;

import com.valtazo.stocks.acf.annotation.CommandCompletion;
import com.valtazo.stocks.acf.annotation.CommandPermission;
import com.valtazo.stocks.acf.annotation.Default;
import com.valtazo.stocks.acf.annotation.Description;
import com.valtazo.stocks.acf.annotation.Optional;
import com.valtazo.stocks.acf.annotation.Syntax;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class RegisteredCommand {

    private final BukkitCommandManager manager;
    private final BaseCommand instance;
    private final Method method;
    private final BukkitRootCommand root;
    private final String name;
    private final String classPermission;
    private final String permission;
    private final String syntax;
    private final String description;
    private final String completion;

    RegisteredCommand(BukkitCommandManager manager, BaseCommand instance, Method method, BukkitRootCommand root,
                      String name, String classPermission) {
        this.manager = manager;
        this.instance = instance;
        this.method = method;
        this.root = root;
        this.name = name;
        this.method.setAccessible(true);
        // A class permission ending in ".*" only groups the method permissions below it, so it is
        // not checked itself; the method permission decides.
        this.classPermission = classPermission == null || classPermission.endsWith(".*") ? null : classPermission;
        CommandPermission methodPermission = method.getAnnotation(CommandPermission.class);
        this.permission = methodPermission == null ? null : methodPermission.value();
        Syntax syntaxAnnotation = method.getAnnotation(Syntax.class);
        this.syntax = syntaxAnnotation == null ? "" : syntaxAnnotation.value().trim();
        Description descriptionAnnotation = method.getAnnotation(Description.class);
        this.description = descriptionAnnotation == null ? "" : descriptionAnnotation.value();
        CommandCompletion completionAnnotation = method.getAnnotation(CommandCompletion.class);
        this.completion = completionAnnotation == null ? null : completionAnnotation.value().trim();
    }

    String getName() {
        return name;
    }

    String getSyntax() {
        return syntax;
    }

    String getDescription() {
        return description;
    }

    String getCompletion() {
        return completion;
    }

    BukkitRootCommand getRoot() {
        return root;
    }

    boolean canUse(CommandSender sender) {
        return (classPermission == null || sender.hasPermission(classPermission))
                && (permission == null || sender.hasPermission(permission));
    }

    /** The usage line text: "/path syntax", e.g. "/stocks buy [symbol] [shares]". */
    String usage(String path) {
        return "/" + path + (syntax.isEmpty() ? "" : " " + syntax);
    }

    /**
     * Runs the method for the sender with the given arguments; path is how the command was reached
     * ("stocks buy" or "pop"), used in the usage line.
     */
    void run(CommandSender sender, String path, String[] args) {
        if (!canUse(sender)) {
            manager.sendMessage(sender, MessageType.ERROR, MessageKeys.PERMISSION_DENIED);
            return;
        }

        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] values = new Object[types.length];
        int argIndex = 0;

        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];

            if (i == 0 && (type == Player.class || CommandSender.class.isAssignableFrom(type))) {
                if (!type.isInstance(sender)) {
                    manager.sendMessage(sender, MessageType.ERROR, MessageKeys.NOT_ALLOWED_ON_CONSOLE);
                    return;
                }

                values[i] = sender;
                continue;
            }

            if (type == CommandHelp.class) {
                values[i] = new CommandHelp(manager, root, sender);
                continue;
            }

            Default defaultValue = find(annotations[i], Default.class);
            Optional optional = find(annotations[i], Optional.class);
            CommandPermission argPermission = find(annotations[i], CommandPermission.class);
            String input = argIndex < args.length ? args[argIndex++] : null;

            if (input != null && argPermission != null && !sender.hasPermission(argPermission.value())) {
                manager.sendMessage(sender, MessageType.ERROR, MessageKeys.PERMISSION_DENIED);
                return;
            }

            if (input == null) {
                if (defaultValue != null) {
                    input = defaultValue.value();
                } else if (optional != null) {
                    values[i] = emptyValue(type);
                    continue;
                } else {
                    manager.sendMessage(sender, MessageType.ERROR, MessageKeys.NOT_ENOUGH_ARGUMENTS);
                    sendUsage(sender, path);
                    return;
                }
            }

            try {
                values[i] = convert(type, input);
            } catch (NumberFormatException e) {
                manager.sendMessage(sender, MessageType.ERROR, MessageKeys.MUST_BE_A_NUMBER, "{search}", input);
                sendUsage(sender, path);
                return;
            }
        }

        try {
            method.invoke(instance, values);
        } catch (InvocationTargetException e) {
            manager.getPlugin().getLogger().log(Level.SEVERE,
                    "Error while running the command /" + path + ": " + e.getCause(), e.getCause());
            manager.sendMessage(sender, MessageType.ERROR, MessageKeys.ERROR_PERFORMING_COMMAND);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            manager.getPlugin().getLogger().log(Level.SEVERE, "Could not run the command /" + path + ": " + e, e);
            manager.sendMessage(sender, MessageType.ERROR, MessageKeys.ERROR_PERFORMING_COMMAND);
        }
    }

    void sendUsage(CommandSender sender, String path) {
        manager.sendMessage(sender, MessageType.SYNTAX, MessageKeys.INVALID_SYNTAX, "{usage}", usage(path));
    }

    private static Object convert(Class<?> type, String input) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(input.trim());
        }

        if (type == double.class || type == Double.class) {
            double value = Double.parseDouble(input.trim());

            // Java also parses "NaN", "Infinity" and suffixes such as "1d"; only plain finite
            // decimal numbers count.
            if (Double.isNaN(value) || Double.isInfinite(value) || !input.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                throw new NumberFormatException(input);
            }

            return value;
        }

        return input;
    }

    private static Object emptyValue(Class<?> type) {
        if (type == int.class) {
            return 0;
        }

        if (type == double.class) {
            return 0.0D;
        }

        return null;
    }

    /**
     * Only these parameter types are converted here, and any other type gets the raw argument
     * string. Real ACF resolves many more types, such as long, boolean, enums and players, through
     * its context resolvers.
     */
    static boolean isSupportedParameter(Class<?> type) {
        return type == String.class || type == int.class || type == Integer.class || type == double.class
                || type == Double.class || type == CommandHelp.class;
    }

    private static <T extends Annotation> T find(Annotation[] annotations, Class<T> type) {
        for (Annotation annotation : annotations) {
            if (type.isInstance(annotation)) {
                return type.cast(annotation);
            }
        }

        return null;
    }
}
