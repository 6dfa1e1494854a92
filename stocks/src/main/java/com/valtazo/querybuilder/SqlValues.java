/*
 * Stateless helpers that turn Java values into MySQL literal text for the query builders: literal
 * picks a form from the value's runtime type, quote escapes and wraps text, and list joins
 * literals with commas for IN lists.
 */
package com.valtazo.querybuilder;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes Java values as MySQL literals: strings quoted with single quotes and escaped, numbers as
 * numbers, booleans as TRUE/FALSE and null as NULL.
 */
final class SqlValues {

    private SqlValues() {
    }

    static String literal(Object value) {
        if (value == null)
            return "NULL";

        if (value instanceof Boolean)
            return (Boolean) value ? "TRUE" : "FALSE";

        // Float is widened to double first, so 0.1f is written as 0.10000000149011612. NaN and the
        // infinities have no SQL literal and throw instead.
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();

            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new IllegalArgumentException("Cannot write " + d + " as an SQL value");

            // Plain notation, so large and small values are never written as 1.0E10.
            return BigDecimal.valueOf(d).toPlainString();
        }

        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();

        // Integral types are written as their exact digits, unquoted.
        if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger)
            return value.toString();

        // Any other type, such as Character or an enum, is quoted as its toString text.
        return quote(value.toString());
    }

    /**
     * A backslash goes before each backslash and single quote, so O'Brien becomes 'O\'Brien'. The
     * capacity only fits the text plus two quotes when nothing needs escaping.
     */
    static String quote(String s) {
        StringBuilder builder = new StringBuilder(s.length() + 2);
        builder.append('\'');

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '\\' || c == '\'')
                builder.append('\\');

            builder.append(c);
        }

        return builder.append('\'').toString();
    }

    /**
     * Each element goes through literal, so null becomes NULL. An empty array gives an empty
     * string.
     */
    static String list(Object[] values) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                builder.append(", ");

            builder.append(literal(values[i]));
        }

        return builder.toString();
    }

}
