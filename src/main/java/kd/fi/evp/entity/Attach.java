/*
 * Holds one attachment's file address, fixed at construction.
 */
package kd.fi.evp.entity;

/**
 * 附件及其文件地址。
 */
public class Attach {

    private final String url;

    public Attach(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
