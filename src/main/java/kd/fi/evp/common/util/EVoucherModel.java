/*
 * Holds the single entity-to-ticket-type pairing, evp_bkrs to bkrs, and names XBRL files after a
 * bill.
 */
package kd.fi.evp.common.util;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * 电子凭证类型：实体与票据类型编码。
 */
public class EVoucherModel {

    public static final Map<String, Object> TICKETTYPEMAP = Collections.singletonMap("evp_bkrs", "bkrs");

    public static String createXBRLFilename(String ticketType, JSONObject json) {
        // For example, ticket type bkrs and billid 7 give bkrs_7.xbrl.
        return ticketType + "_" + json.getString("billid") + ".xbrl";
    }
}
