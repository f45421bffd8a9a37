/*
 * Web API time value: ISO text, DST flag, zone name and offset, and a numeric timestamp.
 */
package com.torbetec.android.basis.web.data;

public class WebDateTime {
    public String iso;
    Boolean is_dst;

    public static class WebTimeZone {
        public String name;
        public Integer offset;
    }
    public WebTimeZone time_zone;

    public long timestamp;
}
