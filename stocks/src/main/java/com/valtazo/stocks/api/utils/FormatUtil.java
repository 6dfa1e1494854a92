package com.valtazo.stocks.api.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Normal forms for symbols, money and shares, so values compare and store the same everywhere.
 */
public class FormatUtil {

    public static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    private static final int MONEY_SCALE = 2;
    /**
     * Matches the MySQL shares column, DECIMAL(12, 3).
     */
    private static final int SHARES_SCALE = 3;

    /**
     * @return the symbol trimmed and in upper case, e.g. " aapl" gives "AAPL"
     */
    public static String formatSymbol(String symbol) {
        // Locale.ROOT keeps upper-casing the same on every server locale; a locale-specific rule
        // could turn letters such as i into other characters.
        return symbol.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * @return the amount rounded half up to 2 decimal places, e.g. 1.005 gives 1.01
     */
    public static double formatMoney(double money) {
        return round(money, MONEY_SCALE);
    }

    /**
     * @return the shares rounded half up to 3 decimal places
     */
    public static double formatShares(double shares) {
        return round(shares, SHARES_SCALE);
    }

    /**
     * @return the smallest amount of money a trade can be worth
     */
    public static double getMinSupportedMoney() {
        // One cent, the smallest step at the 2-decimal money scale.
        return 0.01;
    }

    private static double round(double value, int scale) {
        // NaN and the infinities have no decimal form and are returned as they are.
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;

        // valueOf, not new BigDecimal(double), is what lets 1.005 round up. The constructor would
        // see the binary value just below 1.005 and round down to 1.00.
        return BigDecimal.valueOf(value).setScale(scale, ROUNDING_MODE).doubleValue();
    }

}
