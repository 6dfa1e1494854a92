// Stand-in for the ACF command framework (relocated): the messages the command framework sends, in English.
package com.valtazo.stocks.acf;

/**
 * Each key has one English text. {@code {name}} placeholders are filled by the replacements
 * given to {@link BukkitCommandManager#sendMessage}; {@code <c1>}..{@code <c3>} mark colours.
 */
public enum MessageKeys {
    PERMISSION_DENIED("You do not have permission to do that."),
    NOT_ALLOWED_ON_CONSOLE("Only players can use this command."),
    MUST_BE_A_NUMBER("<c2>{search}</c2> is not a number."),
    NOT_ENOUGH_ARGUMENTS("Not enough arguments."),
    INVALID_SYNTAX("Usage: <c2>{usage}</c2>"),
    UNKNOWN_COMMAND("Unknown command."),
    ERROR_PERFORMING_COMMAND("An error occurred while running this command."),
    HELP_FORMAT("<c1>/{command}</c1>{syntax}{description}");

    private final String message;

    MessageKeys(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
