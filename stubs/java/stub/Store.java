// Stand-in for the host platform's data: one JSON file, named by the system property stub.data
// (default stubs/data.json): {"entities": {name: [rows]}, "openapi": {path: [rows]}, "services": {key: [rows]}}.
// Whole numbers load as Long and decimals as BigDecimal. An entity row is nested: a reference field
// is an object, an entry collection an array.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class Store {

    private static String loadedPath;
    private static JSONObject data;

    private Store() {
    }

    /** The rows that a section of the store holds under a name, or null when it holds none. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, Object>> rows(String section, String name) {
        String path = System.getProperty("stub.data", "stubs/data.json");
        if (!path.equals(loadedPath)) {
            try {
                String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                data = (JSONObject) longs(JSON.parseObject(text, Feature.OrderedField));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            loadedPath = path;
        }
        JSONObject part = data.getJSONObject(section);
        return part == null ? null : (List<Map<String, Object>>) part.get(name);
    }

    /**
     * Flat rows of an entity, keyed by each selected path as written. A path through an entry
     * collection gives one row per entry; filters are tested on the same paths.
     */
    public static List<Map<String, Object>> query(String entity, String fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                paths.add(field.trim());
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> rows = rows("entities", entity);
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                expand(row, paths, filters, Collections.emptyMap(), out);
            }
        }
        return out;
    }

    /** The first nested row of an entity that the filters let through, or null. */
    public static Map<String, Object> first(String entity, QFilter[] filters) {
        List<Map<String, Object>> rows = rows("entities", entity);
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                if (passes(row, filters, Collections.emptyMap())) {
                    return row;
                }
            }
        }
        return null;
    }

    private static void expand(Map<String, Object> row, List<String> paths, QFilter[] filters,
                               Map<String, Object> bound, List<Map<String, Object>> out) {
        for (String path : paths) {
            Map.Entry<String, List<?>> open = openCollection(row, path, bound);
            if (open != null) {
                for (Object entry : open.getValue()) {
                    Map<String, Object> inner = new HashMap<>(bound);
                    inner.put(open.getKey(), entry);
                    expand(row, paths, filters, inner, out);
                }
                return;
            }
        }
        if (passes(row, filters, bound)) {
            Map<String, Object> flat = new LinkedHashMap<>();
            for (String path : paths) {
                flat.put(path, values(row, path, bound).get(0));
            }
            out.add(flat);
        }
    }

    private static boolean passes(Map<String, Object> row, QFilter[] filters, Map<String, Object> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(row, path, bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The first entry collection that the path runs through and that no entry is bound for yet. */
    private static Map.Entry<String, List<?>> openCollection(Map<String, Object> row, String path, Map<String, Object> bound) {
        String[] segments = path.split("\\.");
        Object node = row;
        String prefix = null;
        for (int i = 0; i < segments.length - 1 && node instanceof Map; i++) {
            prefix = prefix == null ? segments[i] : prefix + "." + segments[i];
            node = ((Map<?, ?>) node).get(segments[i]);
            if (node instanceof List) {
                if (!bound.containsKey(prefix)) {
                    return new AbstractMap.SimpleEntry<>(prefix, (List<?>) node);
                }
                node = bound.get(prefix);
            }
        }
        return null;
    }

    /** Every value the path reaches: through a bound collection its entry, through another each entry. */
    private static List<Object> values(Map<String, Object> row, String path, Map<String, Object> bound) {
        List<Object> out = new ArrayList<>();
        collect(row, path.split("\\."), 0, null, bound, out);
        return out;
    }

    private static void collect(Object node, String[] segments, int i, String prefix, Map<String, Object> bound, List<Object> out) {
        if (i == segments.length || !(node instanceof Map)) {
            out.add(i == segments.length ? node : null);
            return;
        }
        String path = prefix == null ? segments[i] : prefix + "." + segments[i];
        Object next = ((Map<?, ?>) node).get(segments[i]);
        if (next instanceof List && i + 1 < segments.length) {
            if (bound.containsKey(path)) {
                collect(bound.get(path), segments, i + 1, path, bound, out);
            } else {
                for (Object entry : (List<?>) next) {
                    collect(entry, segments, i + 1, path, bound, out);
                }
            }
            return;
        }
        collect(next, segments, i + 1, path, bound, out);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object node) {
        if (node instanceof Integer) {
            return ((Integer) node).longValue();
        }
        if (node instanceof Map) {
            ((Map<String, Object>) node).replaceAll((key, value) -> longs(value));
        } else if (node instanceof List) {
            ((List<Object>) node).replaceAll(Store::longs);
        }
        return node;
    }
}
