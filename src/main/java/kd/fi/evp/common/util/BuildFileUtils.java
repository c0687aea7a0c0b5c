/*
 * Turns stored bill records into JSON objects, and JSON text into XBRL instance bytes.
 * getInvoiceJson loads each record by its billid field and copies every property's plain value
 * into a JSONObject. json2Xbrl then puts the billid into a single context identifier and writes
 * each JSON field as a fact in the evp namespace of the ticket type.
 */
package kd.fi.evp.common.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 由单据数据生成JSON与XBRL文件。
 */
public class BuildFileUtils {

    /**
     * 按billid取单据数据，以billid为键。
     */
    public static Map<Object, JSONObject> getInvoiceJson(String entity, Set<Object> billids) {
        Map<Object, JSONObject> jsons = new HashMap<>(16);
        for (Object billid : billids) {
            // Makes one load per billid. A billid with no record is skipped, so the map can hold
            // fewer entries than the set.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity,
                    new QFilter[] { new QFilter("billid", "=", billid) });
            if (bill != null) {
                JSONObject json = new JSONObject();
                bill.getValues().keySet().forEach(key -> json.put(key, bill.getPlainValue(key)));
                jsons.put(billid, json);
            }
        }
        return jsons;
    }

    /**
     * JSON转成XBRL实例文档，每个字段一个事实。
     */
    public static byte[] json2Xbrl(String json, String ticketType) {
        JSONObject fields = JSON.parseObject(json);
        // The ticket type is both the namespace suffix and the context id that every fact refers
        // to. For example, bkrs gives xmlns:evp="urn:evp:bkrs" and context id bkrs.
        StringBuilder xbrl = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:evp=\"urn:evp:")
                .append(ticketType).append("\">\n")
                .append("<xbrli:context id=\"").append(ticketType).append("\"><xbrli:entity>")
                .append("<xbrli:identifier scheme=\"urn:evp:billid\">")
                .append(StringEscapeUtils.escapeXml10(fields.getString("billid")))
                .append("</xbrli:identifier></xbrli:entity></xbrli:context>\n");
        // Each field, billid included, becomes one element named after its key, with its value
        // escaped for XML 1.0. A null value is written as the text null, through String.valueOf.
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            xbrl.append("<evp:").append(field.getKey()).append(" contextRef=\"").append(ticketType).append("\">")
                    .append(StringEscapeUtils.escapeXml10(String.valueOf(field.getValue())))
                    .append("</evp:").append(field.getKey()).append(">\n");
        }
        // The bytes are encoded as UTF-8, matching the encoding stated in the XML declaration.
        return xbrl.append("</xbrli:xbrl>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
