/*
 * Stand-in of the host platform: its database, one in-memory store
 * (entity number -> id -> record) that holds copies of what is saved.
 */
package kd.bos.orm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    public static synchronized void save(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", DBServiceHelper.genGlobalLongId());
        }
        TABLES.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(record.getLong("id"), copy(record, false));
    }

    /** The stored records that pass all filters. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        return TABLES.getOrDefault(entity, new LinkedHashMap<>()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList());
    }

    public static synchronized void delete(String entity, QFilter[] filters) {
        find(entity, filters).forEach(row -> TABLES.get(entity).remove(row.getLong("id")));
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static DynamicObject copy(DynamicObject record, boolean fromDatabase) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        copy.getValues().putAll(record.getValues());
        copy.getDataEntityState().setFromDatabase(fromDatabase);
        return copy;
    }
}
