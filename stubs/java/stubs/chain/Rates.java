// Stand-in for the chain API's price feed: daily USD prices (prices.csv) and fiat rates (fiat.json).
package stubs.chain;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prices of the chain API stand-in. prices.csv holds one row of USD closes a day, oldest first,
 * the last row being today's; fiat.json holds units of each fiat currency per US dollar.
 */
public class Rates {

    private final List<String> symbols = new ArrayList<>();
    private final List<BigDecimal[]> rows = new ArrayList<>();
    private final Map<String, BigDecimal> fiat = new LinkedHashMap<>();

    public Rates() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(open("/chain/prices.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.isBlank()) {
                    continue;
                }
                String[] cells = line.split(",");
                if (symbols.isEmpty()) {
                    symbols.addAll(List.of(cells));
                    continue;
                }
                BigDecimal[] row = new BigDecimal[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    row[i] = new BigDecimal(cells[i].trim());
                }
                rows.add(row);
            }
        }
        JsonObject file = JsonParser.parseReader(new InputStreamReader(open("/chain/fiat.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String key : file.keySet()) {
            if (!key.startsWith("_")) {
                fiat.put(key, file.get(key).getAsBigDecimal());
            }
        }
    }

    private static InputStream open(String resource) throws IOException {
        InputStream in = Rates.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException(resource + " is not on the classpath");
        }
        return in;
    }

    /** The USD price of a symbol on a day (clamped to the file's first day), or null for an unknown symbol or a future day. */
    public BigDecimal price(String symbol, LocalDate day) {
        int column = symbols.indexOf(symbol);
        long daysAgo = LocalDate.now().toEpochDay() - day.toEpochDay();
        if (column < 0 || daysAgo < 0) {
            return null;
        }
        int row = (int) Math.max(0, rows.size() - 1 - daysAgo);
        return rows.get(row)[column];
    }

    /** Today's USD price of every symbol. */
    public Map<String, BigDecimal> latest() {
        Map<String, BigDecimal> latest = new LinkedHashMap<>();
        for (String symbol : symbols) {
            latest.put(symbol, price(symbol, LocalDate.now()));
        }
        return latest;
    }

    /** Units of each fiat currency per US dollar. */
    public Map<String, BigDecimal> fiat() {
        return fiat;
    }

    /** Daily prices of a symbol from start to today, oldest first, keyed by ISO date; empty for an unknown symbol. */
    public Map<LocalDate, BigDecimal> series(String symbol, LocalDate start) {
        Map<LocalDate, BigDecimal> series = new LinkedHashMap<>();
        for (LocalDate day = start; !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
            BigDecimal price = price(symbol, day);
            if (price != null) {
                series.put(day, price);
            }
        }
        return series;
    }
}
