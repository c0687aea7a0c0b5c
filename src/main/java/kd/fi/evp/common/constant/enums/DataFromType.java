/*
 * Maps each data source to its fixed string code: ADD gives "1", API gives "2".
 */
package kd.fi.evp.common.constant.enums;

/**
 * 数据来源：ADD 手工录入，API 开放接口推送。
 */
public enum DataFromType {

    ADD("1"),
    API("2");

    private final String value;

    DataFromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
