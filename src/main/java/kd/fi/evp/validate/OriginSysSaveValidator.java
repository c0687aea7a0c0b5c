/*
 * Rejects saving evp_originsys records whose number is blank or already used by another record:
 * validate checks each entity being saved and, when its number is not blank, asks isKeyExists to
 * query the stored records.
 */
package kd.fi.evp.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 源平台标识Number字段Key校验自定义校验器。
 */
public class OriginSysSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String number = (String) dataEntity.getValue("number");
            if (StringUtils.isBlank(number)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“编码”不能为空。", "OriginSysSaveValidator_0", "fi-evp-common"));
                continue;
            }
            // The entity's primary key is passed so that its own stored row is not counted as a
            // duplicate.
            boolean exists = isKeyExists((Long)dataEntity.getBillPkId(), number);
            if (exists) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编码值：%s已存在，请设置其他值。", "OriginSysSaveValidator_2", "fi-evp-common"), number));
                continue;
            }
        }
    }

    private boolean isKeyExists(Long id, String key) {
        QFilter qFilter = new QFilter("number", "=", key);
        // A null or zero id marks an unsaved record, so every stored row with this number counts;
        // for id 5 the filter becomes number = key and id != 5.
        if(null != id && 0L != id){
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("evp_originsys", qFilter.toArray());
    }
}
