/*
 * Builds a table of split ratios for one symbol from a JSON array of objects that each carry an
 * "exDate" string and a numeric "ratio", keyed by that date. getData hands out a copy, so callers
 * cannot change the stored table.
 */
package com.valtazo.stocks.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valtazo.stocks.api.core.ISplitData;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.util.HashMap;
import java.util.Map;

public class SplitData implements ISplitData {

    private final String symbol;
    private final Map<String, Double> data;

    public SplitData(String symbol, JsonArray split) {
        this.symbol = FormatUtil.formatSymbol(symbol);
        this.data = new HashMap<>(split.size());

        split.forEach(element -> {
            JsonObject jsonObject = element.getAsJsonObject();
            String date = jsonObject.get("exDate").getAsString();
            double ratio = jsonObject.get("ratio").getAsDouble();
            // When two entries share an exDate, the later one in the array overwrites the earlier
            // ratio.
            data.put(date, ratio);
        });
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public Map<String, Double> getData() {
        return new HashMap<>(data);
    }
}
