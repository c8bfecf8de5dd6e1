/*
 * Stands in for the platform's query service, on the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.query(entityName, filters).isEmpty();
    }
}
