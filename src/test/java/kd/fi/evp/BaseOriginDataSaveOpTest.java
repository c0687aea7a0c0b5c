/*
 * Tests the save operation on evp_voucher, evp_bkrs and evp_invoice, using SaveExample's helpers
 * and a store that is cleared before each test. Each test builds records and saves them either as
 * a hand-typed save or, after setting a ServiceApiContext, as an API save. It then checks the
 * stored record, bos_attachment rows, the operation log or files under a temporary folder that
 * acts as the file server root. The checks cover derived fields such as billid, period and recon
 * dates, refusal messages, the bank statement XBRL and its replacement, and how Base64 data and
 * file addresses become attachments.
 */
package kd.fi.evp;

import static java.util.Arrays.asList;
import static kd.fi.evp.SaveExample.date;
import static kd.fi.evp.SaveExample.messages;
import static kd.fi.evp.SaveExample.record;
import static kd.fi.evp.SaveExample.save;
import static kd.fi.evp.SaveExample.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseOriginDataSaveOpTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Before
    public void setUp() {
        DataStore.clear();
        // Drops any API context left by an earlier test, so each test starts as a hand-typed save.
        ServiceApiContext.setContext(null);
        // The tests read stored files by resolving their addresses under this folder, as file(url)
        // does.
        System.setProperty("fileserver.root", files.getRoot().getPath());
        // Must run after the clear, because it refills the user, the enabled types, the book of
        // org 100 and its monthly periods.
        SaveExample.storePlatformData();
    }

    private static DynamicObject voucher(String voucherno, Date bookdate, Object... namesAndValues) {
        DynamicObject voucher = record("evp_voucher", "org_id", 100L, "booktype_id", 1L, "voucherno", voucherno,
                "bookdate", bookdate);
        // Extra pairs are copied over the defaults by key, so passing org_id 999 replaces 100.
        voucher.getValues().putAll(record("evp_voucher", namesAndValues).getValues());
        return voucher;
    }

    private static DynamicObject bkrs(String year, String month) {
        return record("evp_bkrs", "reconyear", year, "reconmonth", month);
    }

    /**
     * Re-reads the saved record by entity name and primary key, so the checks see what the save
     * wrote.
     */
    private static DynamicObject stored(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingleFromCache(record.getDataEntityType().getName(),
                new QFilter("id", "=", record.getPkValue()).toArray());
    }

    /**
     * Finds a period by its first day; storePlatformData gives each month one period that starts
     * on day 1.
     */
    private static long periodOf(int month) {
        return QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter("begindate", "=", date(2026, month, 1)).toArray()).getLong("id");
    }

    private static boolean attached(String url) {
        return QueryServiceHelper.exists("bos_attachment", new QFilter("ffileid", "=", url).toArray());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String upload(String path, String text) {
        return FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem(path, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    private File file(String url) {
        return new File(files.getRoot(), url);
    }

    private String read(String url) throws IOException {
        return new String(Files.readAllBytes(file(url).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void handTypedVoucherGetsIdPeriodAndUser() {
        DynamicObject voucher = voucher("记-1", date(2026, 3, 15));
        assertTrue(save(voucher).isSuccess());
        DynamicObject stored = stored(voucher);
        assertNotNull(stored.getDate("intopooldate"));
        // billid copies the record's own id and billno the voucher number. Operator and creator
        // are the demo user 10001. The period is month 3 of the book's period type, because day 15
        // falls inside it.
        assertEquals(asList(stored.getLong("id"), "记-1", "0", "1", 10001L, 10001L, periodOf(3)),
                asList(stored.getLong("billid"), stored.getString("billno"), stored.getString("isdelete"),
                        stored.getString("isintopool"), stored.getLong("operator_id"), stored.getLong("creator_id"),
                        stored.getLong("period_id")));
    }

    @Test
    public void handTypedVoucherIsRefusedWithoutPeriodTypeOrEnabledType() {
        // Org 999 has no account book in storePlatformData, so no period type is found.
        assertEquals(asList("该账簿没有期间类型。"), messages(save(voucher("记-1", date(2026, 3, 15), "org_id", 999L))));
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache("evp_elevouchertype",
                new QFilter("number", "=", "evp_voucher").toArray());
        // The type is found by the entity's number; disabling it refuses the next save of that
        // entity.
        type.set("enable", false);
        store(type);
        assertEquals(asList("无法保存，此电子凭证类型已禁用，请先到基础配置中启用，再进行保存。"),
                messages(save(voucher("记-2", date(2026, 3, 15)))));
        // Neither refused save stored a record.
        assertFalse(QueryServiceHelper.exists("evp_voucher", new QFilter[0]));
    }

    @Test
    public void apiVoucherTakesThePeriodOfItsOwnPeriodTypeOrOfTheBook() {
        ServiceApiContext.setContext(new ServiceApiContext());
        // A type 2 period covering days 10 to 20 of month 3. The voucher naming periodtype 2 gets
        // this period instead of the book's one.
        DynamicObject ownPeriod = store(record("bd_period", "periodtype_id", 2L,
                "begindate", date(2026, 3, 10), "enddate", date(2026, 3, 20)));
        DynamicObject own = voucher("记-1", date(2026, 3, 15), "periodtype_id", 2L);
        DynamicObject ofBook = voucher("记-2", date(2026, 3, 15));
        assertTrue(save(own, ofBook).isSuccess());
        assertEquals(ownPeriod.getLong("id"), stored(own).getLong("period_id"));
        // Without its own period type, the voucher falls back to the book's type 1.
        assertEquals(periodOf(3), stored(ofBook).getLong("period_id"));
    }

    @Test
    public void apiVoucherIsRefusedForABookdateInNoPeriodAndForChanges() {
        ServiceApiContext.setContext(new ServiceApiContext());
        // This bookdate lies outside all twelve stored periods.
        assertEquals(asList("“记账日期”不合法，请检查。"), messages(save(voucher("记-1", date(2030, 1, 1)))));
        DynamicObject voucher = voucher("记-2", date(2026, 3, 15));
        save(voucher);
        // Saving the stored record again counts as a change, which the API save refuses.
        assertEquals(asList("不支持修改数据。"), messages(save(stored(voucher))));
    }

    @Test
    public void bankStatementGetsReconDatesAndAnXbrlThatASaveAgainReplaces() throws IOException {
        DynamicObject bkrs = bkrs("2026", "3");
        assertTrue(save(bkrs).isSuccess());
        DynamicObject stored = stored(bkrs);
        assertNotNull(stored.getDate("intopooldate"));
        // Year and month give day 1 of that month as both recondate and bookdate.
        assertEquals(asList(date(2026, 3, 1), date(2026, 3, 1), "1", 10001L), asList(stored.getDate("recondate"),
                stored.getDate("bookdate"), stored.getString("isintopool"), stored.getLong("operator")));
        String xbrl = stored.getString("xbrlurl");
        // The XBRL is built from the record's fields, so reconmonth appears as a fact under
        // context bkrs. The file is also listed as an attachment.
        assertTrue(read(xbrl).contains("<evp:reconmonth contextRef=\"bkrs\">3</evp:reconmonth>") && attached(xbrl));

        // Saving again writes a new XBRL at a new address and removes both the old file and its
        // attachment row.
        assertTrue(save(stored).isSuccess());
        String newXbrl = stored(bkrs).getString("xbrlurl");
        assertNotEquals(xbrl, newXbrl);
        assertFalse(file(xbrl).exists() || attached(xbrl));
        assertTrue(file(newXbrl).exists() && attached(newXbrl));
    }

    @Test
    public void bankStatementNeedsAFourDigitYearAndAMonthFromOneToTwelve() {
        // Two records give three messages in record order: 26 fails the year check, while 13 and 三
        // each fail the month check.
        assertEquals(asList("请填写正确的对账单年份。", "请填写正确的“对账单月份”。", "请填写正确的“对账单月份”。"),
                messages(save(bkrs("26", "13"), bkrs("2026", "三"))));
    }

    @Test
    public void everySaveWritesOneOperationLogRow() {
        DynamicObject voucher = voucher("记-1", date(2026, 3, 15), "batchcode", "B-1");
        save(voucher);
        // Org 999 refuses this save; billid V-2 is the id named in the log's errmsg.
        save(voucher("记-2", date(2026, 3, 15), "org_id", 999L, "billid", "V-2"));
        save(stored(voucher));
        DynamicObjectCollection logs = QueryServiceHelper.query("evp_oridata_log", "username,opname,opdesc,recordcnt,"
                + "successcnt,entitynumber,entityname,batchcode,status,errmsg", new QFilter[0]);
        // One row per save, in save order, each counting one record. The refused save has
        // successcnt 0, status 0 and its message prefixed by billId.
        assertEquals("[{username=demo, opname=保存, opdesc=add, recordcnt=1, successcnt=1, entitynumber=evp_voucher, "
                + "entityname=电子会计凭证, batchcode=B-1, status=1, errmsg=null}, {username=demo, opname=保存, opdesc=add, "
                + "recordcnt=1, successcnt=0, entitynumber=evp_voucher, entityname=电子会计凭证, batchcode=null, status=0, "
                + "errmsg=billId=V-2:该账簿没有期间类型。}]",
                logs.subList(0, 2).stream().map(DynamicObject::getValues).collect(Collectors.toList()).toString());
        // Saving a stored record is logged as update rather than add.
        assertEquals("update", logs.get(2).getString("opdesc"));
        // All three rows have an opdate no later than now and an endtime at or after the lower
        // bound.
        assertEquals(3, QueryServiceHelper.query("evp_oridata_log", "id", new QFilter("opdate", "<=", new Date())
                .and(new QFilter("endtime", ">=", date(2026, 1, 1))).toArray()).size());
    }

    @Test
    public void base64IsStoredAsTheRecordsAttachmentAndNeedsAFilename() throws IOException {
        // The data: prefix precedes the Base64 text; the save stores the decoded bytes under the
        // name a.txt.
        DynamicObject invoice = record("evp_invoice", "filename", "a.txt",
                "basetext_tag", "data:text/plain;base64," + base64("发票"));
        assertTrue(save(invoice).isSuccess());
        String url = stored(invoice).getString("fileurl_tag");
        assertEquals("发票", read(url));
        // The attachment row's finterid is the invoice id, which links the file to this record.
        assertEquals(invoice.getLong("id"), QueryServiceHelper.queryOne("bos_attachment", "finterid",
                new QFilter("ffileid", "=", url).toArray()).getLong("finterid"));
        // Base64 content without a filename is refused.
        assertEquals(asList("请填写“文件名”。"), messages(save(record("evp_invoice", "basetext_tag", base64("x")))));
    }

    @Test
    public void apiFileUrlsAreDownloadedOrCopiedAndStoredAgain() throws IOException {
        // A local server on a free port answers /download with three bytes and a filename in
        // Content-Disposition.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"web.txt\"");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("web".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // This address already has an attachment row named old.txt, while the loose one has
            // none, so the save handles them differently.
            String attached = upload("/in/old.txt", "old");
            store(record("bos_attachment", "ffileid", attached, "fattachmentname", "old.txt"));
            String loose = upload("/in/loose.txt", "loose");
            ServiceApiContext.setContext(new ServiceApiContext());
            // Three addresses are joined by semicolons in a single fileurl field.
            DynamicObject invoice = record("evp_invoice", "fileurl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/download;" + attached + ";" + loose);
            assertTrue(save(invoice).isSuccess());
            DynamicObject stored = stored(invoice);
            String[] urls = stored.getString("fileurl_tag").split(";");
            // After processing, fileurl is emptied and filename joins the three names with -----,
            // the first taken from the response header. The attached address is kept as it is,
            // while the loose file is copied to a new address.
            assertEquals(asList("", "web.txt-----old.txt-----loose.txt", "web", attached, "loose"),
                    asList(stored.getString("fileurl"), stored.getString("filename"), read(urls[0]), urls[1], read(urls[2])));
            assertNotEquals(loose, urls[2]);
            // Each of the three files gets an attachment row for this invoice.
            assertEquals(3, QueryServiceHelper.query("bos_attachment", "id",
                    new QFilter("finterid", "=", invoice.getPkValue()).toArray()).size());
            // The API context is still set. An address with no file still saves, but the filename
            // ends up empty instead of m.txt.
            DynamicObject missing = record("evp_invoice", "fileurl", "/in/missing.txt", "filename", "m.txt");
            assertTrue(save(missing).isSuccess());
            assertEquals("", stored(missing).getString("filename"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sourceXbrlFromAUrlOrFromBase64IsStored() throws IOException {
        ServiceApiContext.setContext(new ServiceApiContext());
        String loose = upload("/in/source.xbrl", "<a/>");
        // A sourcexbrl address is copied to a new address. sourcexbrldata gives the filename and
        // its _tag gives the Base64 content, and both cases end as a sourcexbrl address.
        DynamicObject byUrl = record("evp_invoice", "sourcexbrl", loose);
        DynamicObject byData = record("evp_invoice", "sourcexbrldata", "b.xbrl",
                "sourcexbrldata_tag", "data:text/xml;base64," + base64("<b/>"));
        assertTrue(save(byUrl, byData).isSuccess());
        String copied = stored(byUrl).getString("sourcexbrl");
        assertNotEquals(loose, copied);
        assertEquals(asList("<a/>", "<b/>"), asList(read(copied), read(stored(byData).getString("sourcexbrl"))));
    }

    @Test
    public void invoiceTakesTheVoucherNoAndPeriodOfItsVoucher() {
        DynamicObject voucher = voucher("记-9", date(2026, 5, 5));
        save(voucher);
        // The invoice names its voucher by billid, which the voucher's save set to the voucher's
        // id.
        DynamicObject invoice = record("evp_invoice", "voucherid", voucher.getString("billid"));
        save(invoice);
        // voucherno and period come from that voucher, here its month 5 period.
        assertEquals(asList("记-9", periodOf(5)), asList(stored(invoice).getString("voucherno"),
                stored(invoice).getLong("period_id")));
    }

    @Test
    public void handTypedRecordListsItsAttachmentsButNotTheGeneratedXbrl() {
        DynamicObject bkrs = record("evp_bkrs", "reconyear", "2026", "reconmonth", "3", "filename", "a.pdf",
                "basetext_tag", base64("a"));
        save(bkrs);
        DynamicObject stored = stored(bkrs);
        stored.set("filename", "b.pdf");
        stored.set("basetext_tag", base64("b"));
        save(stored);
        String fileUrls = stored(bkrs).getString("fileurl_tag");
        // Each hand-typed save with a new filename and Base64 adds an attachment, so fileurl_tag
        // lists a.pdf, then b.pdf. The generated XBRL is attached too but is not listed.
        assertTrue(fileUrls, fileUrls.matches("[^;]+/a\\.pdf;[^;]+/b\\.pdf"));
    }
}
