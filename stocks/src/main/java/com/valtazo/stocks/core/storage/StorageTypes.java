/*
 * Lists the two storage kinds, YML and MYSQL.
 */
package com.valtazo.stocks.core.storage;

public enum StorageTypes {

    YML,
    MYSQL

}
