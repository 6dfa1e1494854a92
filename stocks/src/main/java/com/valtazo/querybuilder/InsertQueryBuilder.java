package com.valtazo.querybuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table [(columns)] VALUES (values), ...; each call of withValues adds one row.
 */
public class InsertQueryBuilder {

    private final String table;
    /**
     * An empty array means the statement has no column list, and rows of any length are accepted.
     */
    private String[] columns = new String[0];
    private final List<String> rows = new ArrayList<>();

    public InsertQueryBuilder(String table) {
        this.table = table;
    }

    public InsertQueryBuilder withColumns(String... columns) {
        // Rows already added aren't checked against the new columns.
        this.columns = columns;
        return this;
    }

    public InsertQueryBuilder withValues(Object... values) {
        // A single null argument arrives as a null array; it stands for one NULL value.
        if (values == null)
            values = new Object[]{null};

        if (columns.length > 0 && values.length != columns.length)
            throw new IllegalArgumentException("Expected " + columns.length + " values but got " + values.length);

        rows.add("(" + SqlValues.list(values) + ")");
        return this;
    }

    @Override
    public String toString() {
        if (rows.isEmpty())
            throw new IllegalStateException("No values to insert into " + table);

        StringBuilder builder = new StringBuilder("INSERT INTO ").append(table);

        if (columns.length > 0)
            builder.append(" (").append(String.join(", ", columns)).append(')');

        return builder.append(" VALUES ").append(String.join(", ", rows)).append(';').toString();
    }

}
