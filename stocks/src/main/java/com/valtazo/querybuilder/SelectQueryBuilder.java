package com.valtazo.querybuilder;

/**
 * SELECT [DISTINCT] columns FROM table [WHERE condition]; no columns selects every column.
 */
public class SelectQueryBuilder {

    private final boolean distinct;
    private final String[] columns;
    private String table;
    /**
     * Stays null until where() is called, and then no WHERE clause is written.
     */
    private WhereClause<SelectQueryBuilder> where;

    /**
     * @param distinct whether duplicate rows are left out (SELECT DISTINCT)
     * @param columns  the columns to select; none selects {@code *}
     */
    public SelectQueryBuilder(boolean distinct, String... columns) {
        this.distinct = distinct;
        this.columns = columns;
    }

    public SelectQueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    /**
     * Each call creates a new clause that replaces the earlier one, so only one column can be
     * filtered.
     */
    public WhereClause<SelectQueryBuilder> where(String column) {
        where = new WhereClause<>(this, column);
        return where;
    }

    @Override
    public String toString() {
        // toString is what builds the SQL, so it throws until from() has named a table.
        if (table == null)
            throw new IllegalStateException("No table to select from");

        StringBuilder builder = new StringBuilder("SELECT ");

        if (distinct)
            builder.append("DISTINCT ");

        // A null or empty column array selects every column; names are joined as given, without
        // quoting.
        builder.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        builder.append(" FROM ").append(table);

        if (where != null)
            builder.append(where);

        return builder.append(';').toString();
    }

}
