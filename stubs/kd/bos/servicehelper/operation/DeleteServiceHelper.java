/* Stand-in of the host platform: removes the stored records that pass the filters. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entity, QFilter[] filters) {
        DataStore.delete(entity, filters);
    }
}
