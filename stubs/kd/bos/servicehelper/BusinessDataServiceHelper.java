// Stand-in for the host platform: loads from an in-memory store that stands for the database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** Puts objects into the store, under their entity number; the host's part (examples, tests) calls it. */
    public static void save(DynamicObject... objects) {
        for (DynamicObject object : objects) {
            STORE.computeIfAbsent(object.getDataEntityType().getName(), k -> new ArrayList<>()).add(object);
        }
    }

    /** Empties the store. */
    public static void clear() {
        STORE.clear();
    }

    static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, new ArrayList<>()).stream()
            .filter(o -> Arrays.stream(filters).filter(Objects::nonNull).allMatch(f -> f.test(o)))
            .collect(Collectors.toList());
    }

    /**
     * selectProperties is ignored, so whole stored objects come back, whereas the platform loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        find(entityName, filters).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadFromCache(entityName, selectProperties, new QFilter[] {new QFilter("id", "=", pk)}).get(pk);
    }
}
