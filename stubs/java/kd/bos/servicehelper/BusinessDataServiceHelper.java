// Stand-in for the host platform's business data service: the first matching row of the stand-in
// store (stub.Store) as a nested DynamicObject, with all its properties.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        Map<String, Object> row = Store.first(entityName, filters);
        return row == null ? null : new DynamicObject(row);
    }
}
