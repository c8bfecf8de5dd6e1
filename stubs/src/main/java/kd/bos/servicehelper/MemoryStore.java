/*
 * Stands in for the platform's database: the stored objects of each entity, in memory. Saving stores
 * a copy and loading returns one, so a reload shows what was saved and not an edited object.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private MemoryStore() {
    }

    /** Stores a copy; the object and each entry row without a key (or with 0) get one first. */
    public static void save(DynamicObject object) {
        DynamicObject copy = object.copy(MemoryStore::giveKey);
        table(object.getDynamicObjectType().getName()).put(key(object.getPkValue()), copy);
    }

    public static DynamicObject get(String entityName, Object pk) {
        DynamicObject stored = table(entityName).get(key(pk));
        return stored == null ? null : stored.copy(row -> { });
    }

    public static List<DynamicObject> query(String entityName, QFilter[] filters) {
        return table(entityName).values().stream().filter(o -> matches(o, filters))
                .map(o -> o.copy(row -> { })).collect(Collectors.toList());
    }

    public static void delete(String entityName, QFilter[] filters) {
        table(entityName).values().removeIf(o -> matches(o, filters));
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(filter -> filter.test(object));
    }

    private static void giveKey(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            object.set("id", ORM.create().genLongId(object.getDynamicObjectType()));
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
    }

    private static Map<Object, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
