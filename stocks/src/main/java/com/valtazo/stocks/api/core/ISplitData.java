/*
 * Pairs a stock symbol with a map from string keys to double values.
 */
package com.valtazo.stocks.api.core;

import java.util.Map;

public interface ISplitData {

    String getSymbol();
    Map<String, Double> getData();

}
