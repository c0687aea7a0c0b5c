/*
 * Tests the number check on saving evp_originsys through SaveExample's save; stored() counts rows
 * in a store that is cleared before each test.
 */
package kd.fi.evp;

import static java.util.Arrays.asList;
import static kd.fi.evp.SaveExample.messages;
import static kd.fi.evp.SaveExample.record;
import static kd.fi.evp.SaveExample.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OriginSysSaveValidatorTest {

    @Before
    public void clearStore() {
        DataStore.clear();
    }

    private static int stored() {
        return QueryServiceHelper.query("evp_originsys", "id", new QFilter[0]).size();
    }

    @Test
    public void newNumberIsStoredAndTheStoredRecordSavesAgain() {
        assertTrue(save(record("evp_originsys", "number", "ERP")).isSuccess());
        // Saving the loaded record again is not taken as a duplicate of itself, so the count stays
        // at one.
        assertTrue(save(BusinessDataServiceHelper.loadSingleFromCache("evp_originsys",
                new QFilter("number", "=", "ERP").toArray())).isSuccess());
        assertEquals(1, stored());
    }

    @Test
    public void blankAndDuplicateNumbersInOneSaveAreEachRefused() {
        save(record("evp_originsys", "number", "ERP"));
        // One save of three records yields one message per bad record, in order. A single space
        // counts as blank, and ERP clashes with the stored number.
        assertEquals(asList("“编码”不能为空。", "编码值：ERP已存在，请设置其他值。", "“编码”不能为空。"),
                messages(save(record("evp_originsys", "number", " "), record("evp_originsys", "number", "ERP"),
                        record("evp_originsys", "number", ""))));
        // The refused save stored none of its records.
        assertEquals(1, stored());
    }
}
