/*
 * Stand-in of the host platform: a check that the host runs on the records of
 * an operation before it saves them; a record that gets an error is left out.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;

    public abstract void validate();

    public void setContext(String entityKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pkValue = dataEntity.getBillPkId();
        String title = dataEntity.getDataEntity().getString("billno");
        dataEntity.getErrors().add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
}
