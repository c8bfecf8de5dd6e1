/*
 * Stands in for the platform's ORM: it hands out new keys, unique within the run.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return NEXT_ID.incrementAndGet();
    }
}
