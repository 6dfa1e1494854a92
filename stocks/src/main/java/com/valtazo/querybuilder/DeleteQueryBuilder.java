/*
 * Builds a DELETE statement: from sets the table, where starts a WhereClause bound to this
 * builder, and toString appends that clause's text right after the table name.
 */
package com.valtazo.querybuilder;

/**
 * DELETE FROM table [WHERE condition];
 */
public class DeleteQueryBuilder {

    private String table;
    private WhereClause<DeleteQueryBuilder> where;

    public DeleteQueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    /**
     * A second call replaces the earlier clause instead of adding to it.
     */
    public WhereClause<DeleteQueryBuilder> where(String column) {
        where = new WhereClause<>(this, column);
        return where;
    }

    @Override
    public String toString() {
        if (table == null)
            throw new IllegalStateException("No table to delete from");

        StringBuilder builder = new StringBuilder("DELETE FROM ").append(table);

        if (where != null)
            builder.append(where);

        return builder.append(';').toString();
    }

}
