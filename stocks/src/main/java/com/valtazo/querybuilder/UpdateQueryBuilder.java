/*
 * Builds an UPDATE statement. Each set call turns its value into a literal at once and keeps the
 * assignments in call order. toString joins them, adds the condition from where if there is one,
 * and ends with a semicolon.
 */
package com.valtazo.querybuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE table SET column = value, ... [WHERE condition];
 */
public class UpdateQueryBuilder {

    private final String table;
    private final List<String> assignments = new ArrayList<>();
    private WhereClause<UpdateQueryBuilder> where;

    public UpdateQueryBuilder(String table) {
        this.table = table;
    }

    public UpdateQueryBuilder set(String column, Object value) {
        // Setting the same column twice keeps both assignments.
        assignments.add(column + " = " + SqlValues.literal(value));
        return this;
    }

    /**
     * A second call replaces the earlier condition.
     */
    public WhereClause<UpdateQueryBuilder> where(String column) {
        where = new WhereClause<>(this, column);
        return where;
    }

    @Override
    public String toString() {
        if (assignments.isEmpty())
            throw new IllegalStateException("Nothing to set in " + table);

        StringBuilder builder = new StringBuilder("UPDATE ").append(table)
                .append(" SET ").append(String.join(", ", assignments));

        if (where != null)
            builder.append(where);

        return builder.append(';').toString();
    }

}
