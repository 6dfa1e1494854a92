/*
 * Builds a CREATE TABLE statement as text: withColumn, primaryKey and foreignKey append
 * definitions to two lists and return the builder so calls chain, and toString joins the columns
 * first, then the constraints, each in the order added. Names and types are written as given.
 */
package com.valtazo.querybuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE [IF NOT EXISTS] table (column definitions, [PRIMARY KEY (...)], [FOREIGN KEY ...]);
 */
public class CreateTableQueryBuilder {

    private final boolean ifNotExists;
    private final String table;
    private final List<String> columns = new ArrayList<>();
    private final List<String> constraints = new ArrayList<>();

    public CreateTableQueryBuilder(boolean ifNotExists, String table) {
        this.ifNotExists = ifNotExists;
        this.table = table;
    }

    /**
     * Adds a column, for example withColumn("uuid", "VARCHAR(36)", "NOT NULL").
     */
    public CreateTableQueryBuilder withColumn(String name, String type, String... constraints) {
        StringBuilder builder = new StringBuilder(name).append(' ').append(type);

        // With no constraints the definition is just the name and the type.
        for (String constraint : constraints) {
            builder.append(' ').append(constraint);
        }

        columns.add(builder.toString());
        return this;
    }

    public CreateTableQueryBuilder primaryKey(String... columns) {
        // Each call adds its own constraint; primaryKey("a", "b") gives PRIMARY KEY (a, b).
        constraints.add("PRIMARY KEY (" + String.join(", ", columns) + ")");
        return this;
    }

    public CreateTableQueryBuilder foreignKey(String column, String referencedTable, String referencedColumn) {
        constraints.add("FOREIGN KEY (" + column + ") REFERENCES " + referencedTable + "(" + referencedColumn + ")");
        return this;
    }

    @Override
    public String toString() {
        // Constraints alone don't count; at least one column is required.
        if (columns.isEmpty())
            throw new IllegalStateException("Table " + table + " has no columns");

        // A new list is used so that calling toString again doesn't grow columns.
        List<String> definitions = new ArrayList<>(columns);
        definitions.addAll(constraints);
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + table
                + " (" + String.join(", ", definitions) + ");";
    }

}
