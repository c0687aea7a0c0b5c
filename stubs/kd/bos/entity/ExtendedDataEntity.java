/* Stand-in of the host platform: a record under validation, with its errors. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final List<IOperateInfo> errors = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    /** The pk of an unsaved record is 0L. */
    public Object getBillPkId() {
        return dataEntity.getLong("id");
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }
}
