package com.valtazo.querybuilder;

/**
 * The condition of a WHERE clause on one column. Completing it with is or in gives back the query
 * builder it belongs to.
 *
 * @param <T> the query builder this condition belongs to
 */
public class WhereClause<T> {

    private final T builder;
    private final String column;
    /**
     * Null until is or in completes the clause; toString throws while it is null.
     */
    private String condition;

    WhereClause(T builder, String column) {
        this.builder = builder;
        this.column = column;
    }

    /**
     * column = value, or column IS NULL for a null value.
     */
    public T is(Object value) {
        // In SQL, = never matches NULL, so a null value needs IS NULL.
        condition = value == null ? column + " IS NULL" : column + " = " + SqlValues.literal(value);
        return builder;
    }

    /**
     * column IN (values). An empty list matches no row.
     */
    @SafeVarargs
    public final <V> T in(V... values) {
        if (values == null || values.length == 0) {
            // In SQL, IN (NULL) is never true, so an empty list selects no row. An empty IN ()
            // list would be a syntax error.
            condition = column + " IN (NULL)";
            return builder;
        }

        // Values use the same literal rules as is, so a null element is written as NULL inside the
        // list.
        condition = column + " IN (" + SqlValues.list(values) + ")";

        return builder;
    }

    @Override
    public String toString() {
        if (condition == null)
            throw new IllegalStateException("The condition on " + column + " was never completed");

        // The leading space lets the builders append this straight after the table name or SET
        // list.
        return " WHERE " + condition;
    }

}
