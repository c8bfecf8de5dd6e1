/*
 * Stands in for the platform's save service, on the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

/**
 * The type argument is ignored; each object is stored in turn.
 */
public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity);
        }
    }

    public static void save(DynamicObjectType type, DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        MemoryStore.save(dataEntity);
    }
}
