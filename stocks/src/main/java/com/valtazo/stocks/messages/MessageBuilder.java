package com.valtazo.stocks.messages;

import com.valtazo.stocks.api.utils.FormatUtil;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fills the placeholders of one configured message. Each setter stores the text for its
 * placeholder; build reads the message from the config and replaces every placeholder that was
 * set. Placeholders left unset stay in the text as written.
 */
public class MessageBuilder {

    public static final String SYMBOL = "%symbol%";
    public static final String ERROR = "%error%";
    public static final String MONEY = "%money%";
    public static final String SHARES = "%shares%";
    public static final String PLAYER = "%player%";
    public static final String DIVISOR = "%divisor%";
    public static final String STOCKS = "%stocks%";
    public static final String COOLDOWN = "%cooldown%";

    private final Messages message;
    /**
     * Insertion order decides the order of replacement. Setting a placeholder again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> replacements = new LinkedHashMap<>();

    public MessageBuilder(Messages message) {
        this.message = message;
    }

    public MessageBuilder setSymbol(String symbol) {
        // A null symbol empties the placeholder instead of reaching formatSymbol.
        return set(SYMBOL, symbol == null ? "" : FormatUtil.formatSymbol(symbol));
    }

    public MessageBuilder setError(String error) {
        // String.valueOf writes a null error as the text "null".
        return set(ERROR, String.valueOf(error));
    }

    public MessageBuilder setMoney(double money) {
        return set(MONEY, formatMoney(money));
    }

    public MessageBuilder setShares(double shares) {
        return set(SHARES, formatShares(shares));
    }

    public MessageBuilder setPlayer(String player) {
        return set(PLAYER, String.valueOf(player));
    }

    public MessageBuilder setDivisor(double divisor) {
        return set(DIVISOR, formatShares(divisor));
    }

    public MessageBuilder setStocks(int stocks) {
        return set(STOCKS, String.valueOf(stocks));
    }

    /**
     * @param expiryMillis the epoch milliseconds at which the cooldown ends; the placeholder shows
     *                     the time left until then, e.g. "1h 5m 3s"
     */
    public MessageBuilder setCooldown(long expiryMillis) {
        // A cooldown that has already expired shows as zero seconds, for example "0s".
        return set(COOLDOWN, formatTimeLeft(expiryMillis - System.currentTimeMillis()));
    }

    public String build() {
        String text = message.toString();

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // String.replace matches literally and replaces every occurrence, so values containing
            // '$' or '\' are inserted as written.
            text = text.replace(entry.getKey(), entry.getValue());
        }

        return text;
    }

    /**
     * Money with 2 decimal places after the configured money symbol, e.g. "$12.50".
     */
    public static String formatMoney(double money) {
        double rounded = FormatUtil.formatMoney(money);

        // NaN and the infinities have no decimal form.
        if (Double.isNaN(rounded) || Double.isInfinite(rounded))
            return Messages.MONEY_SYMBOL.toString() + rounded;

        // BigDecimal.valueOf goes through Double.toString, so 12.5 becomes "12.50" after setScale.
        // toPlainString keeps large sums out of exponent notation.
        return Messages.MONEY_SYMBOL.toString()
                + BigDecimal.valueOf(rounded).setScale(2, FormatUtil.ROUNDING_MODE).toPlainString();
    }

    /**
     * The money value of the shares at the price, e.g. "$380.50", or N/A without a price.
     */
    public static String formatValue(BigDecimal price, double shares) {
        // The product is exact before the conversion to double. For example, 76.10 × 5 gives
        // "$380.50".
        return price == null ? MenuText.NOT_AVAILABLE.toString()
                : formatMoney(price.multiply(BigDecimal.valueOf(shares)).doubleValue());
    }

    /**
     * Shares rounded to 3 places without trailing zeros, e.g. 5.0 gives "5" and 1.25 gives "1.25".
     */
    public static String formatShares(double shares) {
        double rounded = FormatUtil.formatShares(shares);

        if (Double.isNaN(rounded) || Double.isInfinite(rounded))
            return String.valueOf(rounded);

        BigDecimal value = BigDecimal.valueOf(rounded).stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale (1E+1), which toPlainString writes out.
        return value.signum() == 0 ? "0" : value.toPlainString();
    }

    private MessageBuilder set(String placeholder, String value) {
        replacements.put(placeholder, value);
        return this;
    }

    /**
     * Days, hours, minutes and seconds left, leading zero units left out; the seconds are rounded
     * up so a running cooldown never shows "0s".
     */
    private static String formatTimeLeft(long millisLeft) {
        // Adding 999 rounds up, so 1 ms gives 1s. For example, 90,061,000 ms is 90,061 s, shown as
        // 1 day, 1 hour, 17 minutes and 41 seconds with the configured unit characters.
        long totalSeconds = millisLeft <= 0 ? 0 : (millisLeft + 999) / 1000;
        long days = TimeUnit.SECONDS.toDays(totalSeconds);
        long hours = TimeUnit.SECONDS.toHours(totalSeconds) % 24;
        long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) % 60;
        long seconds = totalSeconds % 60;
        StringBuilder builder = new StringBuilder();

        if (days > 0)
            builder.append(days).append(Messages.COOLDOWN_DAY_CHAR).append(' ');

        // Once a larger unit is shown, every smaller unit follows even when it is zero, e.g. "1h
        // 0m 1s".
        if (days > 0 || hours > 0)
            builder.append(hours).append(Messages.COOLDOWN_HOUR_CHAR).append(' ');

        if (days > 0 || hours > 0 || minutes > 0)
            builder.append(minutes).append(Messages.COOLDOWN_MINUTE_CHAR).append(' ');

        builder.append(seconds).append(Messages.COOLDOWN_SECOND_CHAR);
        return builder.toString();
    }

}
