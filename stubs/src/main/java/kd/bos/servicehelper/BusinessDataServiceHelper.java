/*
 * Stands in for the platform's loading service, on the in-memory store. The field lists are not
 * needed there: whole objects are loaded.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Loading by filters returns the first match in save order, or null if none match. Loading by keys
 * leaves out each key with no stored object.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> MemoryStore.get(type.getName(), pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
