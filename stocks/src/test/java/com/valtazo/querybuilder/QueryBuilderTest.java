/*
 * Checks the exact SQL text of the create table, insert, update, select and delete builders. This
 * includes how values become literals: strings are quoted and escaped, numbers are written
 * plainly, and null becomes NULL.
 */
package com.valtazo.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The statements DatabaseStorage builds.
 */
class QueryBuilderTest {

    @Test
    void tablesAreCreatedWithTheirKeys() {
        // The true flag adds IF NOT EXISTS. The second case passes false, and there it is left
        // out. A column's extra text follows its type.
        assertEquals("CREATE TABLE IF NOT EXISTS stocks_records (uuid VARCHAR(36), stock VARCHAR(10), "
                        + "price DECIMAL(15, 2) NOT NULL, PRIMARY KEY (uuid, stock), "
                        + "FOREIGN KEY (uuid) REFERENCES stocks_players(uuid));",
                new CreateTableQueryBuilder(true, "stocks_records")
                        .withColumn("uuid", "VARCHAR(36)")
                        .withColumn("stock", "VARCHAR(10)")
                        .withColumn("price", "DECIMAL(15, 2)", "NOT NULL")
                        .primaryKey("uuid", "stock")
                        .foreignKey("uuid", "stocks_players", "uuid").toString());
        assertEquals("CREATE TABLE t (v VARCHAR(15) PRIMARY KEY);",
                new CreateTableQueryBuilder(false, "t").withColumn("v", "VARCHAR(15)", "PRIMARY KEY").toString());
    }

    @Test
    void valuesAreWrittenAsSqlLiterals() {
        // A long is written without quotes, and a null value becomes NULL.
        assertEquals("INSERT INTO stocks_splits (stock, split_time, last_checked) VALUES ('AAPL', 1600000000000, NULL);",
                new InsertQueryBuilder("stocks_splits").withColumns("stock", "split_time", "last_checked")
                        .withValues("AAPL", 1600000000000L, null).toString());
        // A quote or backslash inside a string is escaped; doubles are written plainly.
        assertEquals("INSERT INTO t VALUES ('O\\'Brien', 'a\\\\b', 10000000000, 0.1, TRUE), (NULL);",
                new InsertQueryBuilder("t").withValues("O'Brien", "a\\b", 1e10, 0.1, true)
                        .withValues((Object[]) null).toString());
        // Fewer values than named columns fails as soon as withValues is called, before toString.
        assertThrows(IllegalArgumentException.class,
                () -> new InsertQueryBuilder("t").withColumns("a", "b").withValues("x"));

        // The quote inside BRK'B is also escaped with a backslash in a WHERE literal.
        assertEquals("UPDATE stocks_splits SET split_time = 5 WHERE stock = 'BRK\\'B';",
                new UpdateQueryBuilder("stocks_splits").set("split_time", 5L).where("stock").is("BRK'B").toString());
        // A null in SET is written as "= NULL", but a null in is() becomes "IS NULL", since "=
        // NULL" matches no row in SQL.
        assertEquals("UPDATE t SET a = NULL WHERE b IS NULL;",
                new UpdateQueryBuilder("t").set("a", null).where("b").is(null).toString());
    }

    @Test
    void selectsAndDeletes() {
        // With no columns named, the select lists *.
        assertEquals("SELECT * FROM stocks_splits;", new SelectQueryBuilder(false).from("stocks_splits").toString());
        assertEquals("SELECT split_time FROM stocks_splits WHERE stock = 'AAPL';",
                new SelectQueryBuilder(false, "split_time").from("stocks_splits").where("stock").is("AAPL").toString());
        // The true flag adds DISTINCT, and in() writes its strings as a parenthesised list of
        // quoted literals.
        assertEquals("SELECT DISTINCT stock, split_time FROM stocks_splits WHERE stock IN ('AAPL', 'MSFT');",
                new SelectQueryBuilder(true, "stock", "split_time").from("stocks_splits")
                        .where("stock").in(new String[] {"AAPL", "MSFT"}).toString());
        // No symbols match no row.
        assertEquals("SELECT stock FROM t WHERE stock IN (NULL);",
                new SelectQueryBuilder(false, "stock").from("t").where("stock").in(new String[0]).toString());

        // With no where clause, the delete covers every row of the table.
        assertEquals("DELETE FROM stocks_version;", new DeleteQueryBuilder().from("stocks_version").toString());
        assertEquals("DELETE FROM t WHERE uuid = 'u';", new DeleteQueryBuilder().from("t").where("uuid").is("u").toString());
    }
}
