package com.valtazo.stocks.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockDataRequester;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches quotes and splits for one or more symbols from the IEX Cloud batch endpoint in a single
 * request.
 */
public class StockDataRequester implements IStockDataRequester {

    private static final String PUBLIC_KEY = "YOUR_IEX_PUBLISHABLE_TOKEN";
    private static final String SYMBOLS_PLACEHOLDER = "%symbol%";
    private static final String TYPE_PLACEHOLDER = "%type%";
    private static final String QUOTE = "quote";
    private static final String SPLITS = "splits";
    private static final String REQUEST_URL = "https://cloud.iexapis.com/stable/stock/market/batch?symbols=" +
            SYMBOLS_PLACEHOLDER + "&types=" + TYPE_PLACEHOLDER + "&token=" + PUBLIC_KEY;
    private final String url;

    /**
     * Symbols are joined by commas into the URL as given, without encoding; the data type is
     * filled in per request.
     */
    public StockDataRequester(List<String> symbols) {
        String stockSymbols = String.join(",", symbols);
        this.url = REQUEST_URL.replace(SYMBOLS_PLACEHOLDER, stockSymbols);
    }

    public StockDataRequester(String symbol) {
        this(Collections.singletonList(symbol));
    }

    @Override
    public IStockData[] requestStockData() {
        // A symbol whose quote is null gets an error entry instead, so one missing symbol does not
        // fail the batch.
        String url = this.url.replace(TYPE_PLACEHOLDER, QUOTE);
        HttpURLConnection connection = null;

        try {
            connection = getConnection(url);
            JsonObject root = readJson(connection);
            connection.disconnect();

            Set<Map.Entry<String, JsonElement>> entries = root.entrySet();
            List<IStockData> stockDataList = new ArrayList<>(entries.size());

            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonObject stockObj = entry.getValue().getAsJsonObject();
                JsonElement jsonQuote = stockObj.get(QUOTE);

                if (jsonQuote == null || jsonQuote.isJsonNull())
                    stockDataList.add(getBadData(entry.getKey() + "'s data is unavailable!")[0]);
                else
                    stockDataList.add(new StockData(entry.getKey(), jsonQuote.getAsJsonObject(), null, null));
            }

            return stockDataList.toArray(new IStockData[0]);
        } catch (IOException e) {
            return handleRequestException(connection);
        }
    }

    @Override
    public IStockData[] requestStockSplits() {
        String url = this.url.replace(TYPE_PLACEHOLDER, SPLITS);
        HttpURLConnection connection = null;

        try {
            connection = getConnection(url);
            JsonObject root = readJson(connection);

            Set<Map.Entry<String, JsonElement>> entries = root.entrySet();
            List<IStockData> stockDataList = new ArrayList<>(entries.size());

            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonObject stockObj = entry.getValue().getAsJsonObject();
                // A symbol with no splits array yields a result with null split data rather than
                // being skipped.
                JsonArray jsonSplit = stockObj.getAsJsonArray(SPLITS);
                stockDataList.add(new StockData(entry.getKey(), null, jsonSplit, null));
            }

            return stockDataList.toArray(new IStockData[0]);
        } catch (IOException e) {
            return handleRequestException(connection);
        }
    }

    @Override
    public IStockData[] requestStockDataAndSplits() {
        String url = this.url.replace(TYPE_PLACEHOLDER, QUOTE + "," + SPLITS);
        HttpURLConnection connection = null;

        try {
            connection = getConnection(url);
            JsonObject root = readJson(connection);

            Set<Map.Entry<String, JsonElement>> entries = root.entrySet();
            List<IStockData> stockDataList = new ArrayList<>(entries.size());

            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonObject stockObj = entry.getValue().getAsJsonObject();
                // getAsJsonObject throws if the quote is present but JSON null, unlike the
                // explicit null check in requestStockData.
                JsonObject jsonQuote = stockObj.getAsJsonObject(QUOTE);
                JsonArray jsonSplit = stockObj.getAsJsonArray(SPLITS);
                stockDataList.add(new StockData(entry.getKey(), jsonQuote, jsonSplit, null));
            }

            return stockDataList.toArray(new IStockData[0]);
        } catch (IOException e) {
            return handleRequestException(connection);
        }
    }

    private IStockData[] getBadData(String errorMessage) {
        return new IStockData[] {new StockData(null, null, null, errorMessage)};
    }

    private HttpURLConnection getConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    private JsonObject readJson(HttpURLConnection connection) throws IOException {
        // The stream is read with the platform default charset and the reader is never closed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null)
            builder.append(line);

        // Lines are joined without separators, which JSON parsing does not need.
        return new JsonParser().parse(builder.toString()).getAsJsonObject();
    }

    /**
     * Builds a single error result from the HTTP status message when one can be read, otherwise
     * "Unknown".
     */
    private IStockData[] handleRequestException(HttpURLConnection connection) {
        try {
            if (connection != null) {
                // The response message may be null, which would make the result look successful.
                String errorMessage = connection.getResponseMessage();
                connection.disconnect();
                return getBadData(errorMessage);
            }
        } catch (IOException ignored) {}

        return getBadData("Unknown");
    }

}
