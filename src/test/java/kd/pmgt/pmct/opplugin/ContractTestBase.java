/*
 * Gives the tests static helpers over the store: reload a bill by its key, read its stored status
 * number, find ids by one property value, and store a record built from alternating property names
 * and values.
 */
package kd.pmgt.pmct.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads the store after an operation, and stores the few other records a check looks up.
 */
abstract class ContractTestBase {

    static DynamicObject reload(DynamicObject bill) {
        // Returns null when the bill is not stored, which the tests use to show that a refused or
        // deleted bill never reached or has left the store.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
    }

    static String status(DynamicObject bill) {
        // Expects the bill to be stored with a status; otherwise it fails with a
        // NullPointerException instead of returning a value.
        return reload(bill).getDynamicObject("contractstatus").getString("number");
    }

    static DynamicObject[] find(String entityName, String property, Object value) {
        // Loads only the id field, so callers use the result for counting or for the key, not for
        // other properties.
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter(property, "=", value)});
    }

    static DynamicObject store(String entityName, Object... propertiesAndValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        // Arguments go in name, value pairs; with an odd count the last name has no value and the
        // loop fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            object.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
