// Stand-in for the host platform's query service: flat rows of the stand-in store (stub.Store),
// keyed by each selected path as written.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import stub.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : Store.query(entityName, selectFields, filters)) {
            rows.add(new DynamicObject(row));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * algoKey and orderBys are ignored in this stub, so rows come in store order, unlike the
     * platform, which sorts the data set by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys) {
        List<Field> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(new Field(field.trim()));
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Store.query(entityName, selectFields, filters)) {
            rows.add(new Row(row));
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }
}
