/*
 * Provides the fixture and helpers that the tests import statically, plus a main that runs the
 * same flow once. storePlatformData must run first, because a save reads the current user, its
 * entity's enabled type and the account book with its periods. record builds an unsaved instance.
 * store writes it through SaveServiceHelper, while save runs the save operation through
 * OperationServiceHelper, and messages lists what a refused save reported.
 */
package kd.fi.evp;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: plays the host. Sets the current user, stores the platform data that saves read, then
 * saves records through the host's save and prints the results and the operation log.
 */
public class SaveExample {

    public static void main(String[] args) {
        storePlatformData();
        // Each record is saved on its own, so each gets its own result.
        for (DynamicObject record : new DynamicObject[] { record("evp_originsys", "number", "ERP"),
                record("evp_voucher", "org_id", 100L, "booktype_id", 1L, "voucherno", "记-0001", "bookdate", date(2026, 3, 15)),
                record("evp_bkrs", "reconyear", "2026", "reconmonth", "3"),
                record("evp_invoice", "filename", "invoice.txt",
                        "basetext_tag", Base64.getEncoder().encodeToString("电子发票".getBytes(StandardCharsets.UTF_8))) }) {
            OperationResult result = save(record);
            System.out.println(record.getDataEntityType().getName() + ": "
                    + (result.isSuccess() ? "saved " + result.getSuccessPkIds() : "refused " + messages(result)));
        }
        for (DynamicObject log : QueryServiceHelper.query("evp_oridata_log",
                "entityname,opdesc,recordcnt,successcnt,status,errmsg", new QFilter[0])) {
            System.out.println("log: " + log.getValues());
        }
    }

    /** The user, an enabled e-voucher type per entity, an account book with its period type, its periods. */
    static void storePlatformData() {
        // User 10001 named demo is the operator, creator and log username that the tests expect.
        RequestContext.get().setUser(10001L, "demo");
        for (String entity : new String[] { "evp_voucher", "evp_bkrs", "evp_invoice" }) {
            // Each type is found by the entity's number and starts enabled.
            store(record("evp_elevouchertype", "number", entity, "enable", true));
        }
        // Period type 1 is shared by the book and all twelve periods.
        DynamicObject periodType = record("bd_periodtype", "id", 1L);
        // Org 100 with book type 1 matches the defaults of the tests' vouchers.
        store(record("gl_accountbook", "org_id", 100L, "bookstype_id", 1L, "periodtype", periodType));
        for (int month = 1; month <= 12; month++) {
            store(record("bd_period", "periodtype", periodType, "begindate", date(2026, month, 1),
                    "enddate", new Date(date(2026, month + 1, 1).getTime() - 1)));
        }
    }

    static DynamicObject record(String entity, Object... namesAndValues) {
        DynamicObject record = MetadataServiceHelper.getDataEntityType(entity).createInstance();
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    static DynamicObject store(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }

    static OperationResult save(DynamicObject... records) {
        // The entity comes from the first record, so all records in one call must share it;
        // calling with no records throws.
        return OperationServiceHelper.executeOperate("save", records[0].getDataEntityType().getName(), records,
                OperateOption.create());
    }

    static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field, so the result is midnight of that day. Calendar months start
        // at zero, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    static List<String> messages(OperationResult result) {
        // Flattens errors and validation results to their message texts, in the order the result
        // holds them.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
