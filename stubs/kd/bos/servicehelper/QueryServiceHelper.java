/* Stand-in of the host platform: queries of the store, new rows of the selected fields. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : DataStore.find(entity, filters)) {
            DynamicObject row = new DynamicObject(record.getDataEntityType());
            // Split on commas only; a platform alias written with "as" is not parsed here and
            // stays part of the field name.
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), record.getPlainValue(field.trim()));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }
}
