/*
 * Exposes a cloneable record's purchase time, price, total and share count.
 */
package com.valtazo.stocks.api.core;

public interface IRecord extends Cloneable {

    long getPurchaseTime();
    double getPrice();
    double getTotal();
    double getShares();

}
