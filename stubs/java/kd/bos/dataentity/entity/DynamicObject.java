// Stand-in for the host platform's data row: wraps one row of the stand-in store (stub.Store).
// A nested object reads as a DynamicObject, an array as a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.util.List;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public Object get(String name) {
        Object value = values.get(name);
        if (value instanceof Map) {
            return new DynamicObject((Map<String, Object>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (List<?>) value) {
                rows.add(new DynamicObject((Map<String, Object>) row));
            }
            return rows;
        }
        return value;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = values.get(name);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }
}
