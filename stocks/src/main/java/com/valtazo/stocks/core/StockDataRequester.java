/*
 * Fetches quotes, splits or both for a fixed list of symbols through one batch GET per call, and
 * turns each symbol's entry in the JSON reply into a StockData keyed by symbol. Quotes are kept in
 * a static one-minute cache shared by every instance, so requestStockDataMap only asks the service
 * for symbols it has no fresh entry for; split requests neither read nor fill the cache. Every
 * request follows the same path: getUrl fills the placeholders, getConnection opens the
 * connection, readJson reads and parses the body, and an IOException anywhere turns into a
 * one-entry failure map from handleRequestException. The array methods just return the values of
 * the matching map methods.
 */
package com.valtazo.stocks.core;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtazo.stocks.api.core.IStockData;
import com.valtazo.stocks.api.core.IStockDataRequester;
import com.valtazo.stocks.api.utils.FormatUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StockDataRequester implements IStockDataRequester {

    /**
     * Both are read by getUrl on every request, so changing them affects later requests from all
     * instances.
     */
    public static String PUBLIC_KEY = "YOUR_PUBLIC_API_KEY";
    public static String API_URL = "https://cloud.iexapis.com";
    /**
     * Entries expire one minute after they are written, whether or not they are read.
     */
    private static final Cache<String, IStockData> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(1L, TimeUnit.MINUTES).build();

    //Placeholders
    private static final String SYMBOLS_PLACEHOLDER = "%symbol%";
    private static final String TYPE_PLACEHOLDER = "%type%";
    private static final String KEY_PLACEHOLDER = "%api_key%";
    private static final String QUOTE = "quote";
    private static final String SPLITS = "splits";
    /**
     * Example: symbols [AAPL, MSFT] with type quote give API_URL followed by
     * /stable/stock/market/batch?symbols=AAPL,MSFT&types=quote&token= and the key.
     */
    private static final String REQUEST_URL = "/stable/stock/market/batch?symbols=" + SYMBOLS_PLACEHOLDER + "&types=" + TYPE_PLACEHOLDER + "&token=" + KEY_PLACEHOLDER;

    private final List<String> symbols;

    public StockDataRequester(List<String> symbols) {
        // Wraps the given list without copying, so later changes to it show through but this class
        // cannot change it.
        this.symbols = Collections.unmodifiableList(symbols);
    }

    public StockDataRequester(String symbol) {
        this(Collections.singletonList(symbol));
    }

    @Override
    public IStockData[] requestStockData() {
        return requestStockData(false);
    }

    @Override
    public IStockData[] requestStockData(boolean ignoreCaching) {
        return requestStockDataMap(ignoreCaching).values().toArray(new IStockData[0]);
    }

    @Override
    public Map<String, IStockData> requestStockDataMap(boolean ignoreCaching) {
        // A working copy, so cache hits can be removed and only misses are requested.
        List<String> symbols = new ArrayList<>(this.symbols);
        Map<String, IStockData> cachedPrices = new HashMap<>(this.symbols.size());

        if (!ignoreCaching) {
            Iterator<String> iterator = symbols.iterator();

            while (iterator.hasNext()) {
                String symbol = iterator.next();
                IStockData data = cache.getIfPresent(symbol);

                if (data != null) {
                    // Example: for [AAPL, TSLA] with only AAPL cached, AAPL goes straight into the
                    // result and only TSLA is requested.
                    cachedPrices.put(data.getSymbol(), data);
                    iterator.remove();
                }
            }
        }

        // When every symbol was cached no connection is opened.
        if (symbols.isEmpty())
            return cachedPrices;

        String url = getUrl(symbols).replace(TYPE_PLACEHOLDER, QUOTE);
        HttpURLConnection con = null;

        try {
            con = getConnection(url);

            JsonObject root = readJson(con);

            con.disconnect();

            Set<Entry<String, JsonElement>> entrySet = root.entrySet();
            Map<String, IStockData> dataMap = new HashMap<>(entrySet.size());

            for (Entry<String, JsonElement> entry : entrySet) {
                JsonElement quoteElement = entry.getValue().getAsJsonObject().get(QUOTE);

                // An unavailable quote gets a failure entry under the reply's key and is not
                // cached, so the next call asks again.
                if (quoteElement == null || quoteElement.isJsonNull()) {
                    dataMap.put(entry.getKey(), getBadData(entry.getKey() + "'s data is unavailable!"));
                    continue;
                }

                JsonObject quote = quoteElement.getAsJsonObject();
                IStockData data = new StockData(entry.getKey(), quote, null, null);

                dataMap.put(data.getSymbol(), data);
                cache.put(data.getSymbol(), data);
            }

            // Cached entries are merged last; on an IOException they are dropped and only the
            // failure entry is returned.
            dataMap.putAll(cachedPrices);
            return dataMap;
        } catch (IOException e) {
            return handleRequestException(con);
        }
    }

    @Override
    public IStockData[] requestStockSplits() {
        return requestStockSplitsMap().values().toArray(new IStockData[0]);
    }

    @Override
    public Map<String, IStockData> requestStockSplitsMap() {
        String url = getUrl(symbols).replace(TYPE_PLACEHOLDER, SPLITS);
        HttpURLConnection con = null;

        try {
            con = getConnection(url);

            JsonObject root = readJson(con);

            con.disconnect();

            Set<Entry<String, JsonElement>> entrySet = root.entrySet();
            Map<String, IStockData> dataMap = new HashMap<>(entrySet.size());

            for (Entry<String, JsonElement> entry : entrySet) {
                JsonObject stockObject = entry.getValue().getAsJsonObject();
                // An entry without a splits array, or with a JSON null, has no splits.
                JsonArray jsonSplits = stockObject.get(SPLITS) instanceof JsonArray ? stockObject.getAsJsonArray(SPLITS) : new JsonArray();

                // With an empty array a symbol still gets a non-null, empty SplitData.
                IStockData split = new StockData(entry.getKey(), null, jsonSplits, null);
                dataMap.put(entry.getKey(), split);
            }

            return dataMap;
        } catch (IOException e) {
            return handleRequestException(con);
        }
    }

    @Override
    public IStockData[] requestStockDataAndSplits() {
        return requestStockDataAndSplitsMap().values().toArray(new IStockData[0]);
    }

    @Override
    public Map<String, IStockData> requestStockDataAndSplitsMap() {
        // Results are neither read from nor written to the cache.
        String url = getUrl(symbols).replace(TYPE_PLACEHOLDER, QUOTE + "," + SPLITS);
        HttpURLConnection con = null;

        try {
            con = getConnection(url);

            JsonObject json = readJson(con);

            con.disconnect();

            Set<Entry<String, JsonElement>> entrySet = json.entrySet();
            Map<String, IStockData> dataMap = new HashMap<>(entrySet.size());

            for (Entry<String, JsonElement> entry : entrySet) {
                JsonObject stockObject = entry.getValue().getAsJsonObject();
                // Either part may be missing or a JSON null, and StockData accepts null for both.
                JsonObject quote = stockObject.get(QUOTE) instanceof JsonObject ? stockObject.getAsJsonObject(QUOTE) : null;
                JsonArray jsonSplits = stockObject.get(SPLITS) instanceof JsonArray ? stockObject.getAsJsonArray(SPLITS) : null;

                IStockData data = new StockData(entry.getKey(), quote, jsonSplits, null);
                dataMap.put(entry.getKey(), data);
            }

            return dataMap;
        } catch (IOException e) {
            return handleRequestException(con);
        }
    }

    public static IStockData getCachedData(String symbol) {
        return cache.getIfPresent(FormatUtil.formatSymbol(symbol));
    }

    private IStockData getBadData(String errorMessage) {
        // With only a message the result reports wasSuccessful false and every data getter returns
        // null.
        return new StockData(null, null, null, errorMessage);
    }

    private String getUrl(List<String> symbols) {
        return API_URL + REQUEST_URL
                .replace(SYMBOLS_PLACEHOLDER, String.join(",", symbols))
                .replace(KEY_PLACEHOLDER, PUBLIC_KEY);
    }

    private HttpURLConnection getConnection(String url) throws IOException {
        // openConnection does not contact the server; that happens when readJson asks for the
        // input stream.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept", "application/json");

        return con;
    }

    private JsonObject readJson(HttpURLConnection con) throws IOException {
        // For an HTTP error status getInputStream throws an IOException, which sends the caller to
        // handleRequestException.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;

        while ((line = in.readLine()) != null) {
            sb.append(line);
        }

        in.close();

        // Lines are joined without separators, which JSON tolerates; the body's root must be a
        // JSON object keyed by symbol.
        return new JsonParser().parse(sb.toString()).getAsJsonObject();
    }

    /**
     * Always returns an immutable one-entry map under a null key, so lookups by symbol find
     * nothing and callers must check wasSuccessful on the values. con is null when the URL or
     * connection could not be created; otherwise the server's reason phrase, such as Forbidden,
     * becomes the message.
     */
    private Map<String, IStockData> handleRequestException(HttpURLConnection con) {
        try {
            if (con != null)
                return Collections.singletonMap(null, getBadData(con.getResponseMessage()));
        } catch (IOException ex) {
            return Collections.singletonMap(null, getBadData("Unknown"));
        } finally {
            // Disconnects on every path, including the early returns above.
            if (con != null)
                con.disconnect();
        }

        return Collections.singletonMap(null, getBadData("Unknown"));
    }

}
