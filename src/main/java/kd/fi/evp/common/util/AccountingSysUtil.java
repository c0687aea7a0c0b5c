/*
 * Looks up one bd_period id by period type and a date lying between its begin and end dates.
 */
package kd.fi.evp.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间。
 */
public class AccountingSysUtil {

    /**
     * 期间类型下包含该日期的期间id，没有时为null。
     */
    public static Long getPeriodByDate(long periodTypeId, Date date) {
        QFilter qFilter = new QFilter("periodtype", "=", periodTypeId);
        // Both bounds are inclusive, so a date equal to a period's begindate or enddate still
        // matches that period.
        qFilter.and(new QFilter("begindate", "<=", date)).and(new QFilter("enddate", ">=", date));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", qFilter.toArray());
        return period == null ? null : period.getLong("id");
    }
}
