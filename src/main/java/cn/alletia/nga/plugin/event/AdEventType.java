/*
 * Seven ad event kinds, each given a number that the constructor discards.
 */
package cn.alletia.nga.plugin.event;

/**
 * 广告事件类型
 *
 */
public enum  AdEventType {
    AdLoadSucc(1), AdLoadFail(2), AdReady(3), AdClick(4), AdClose(5), AdShow(6), AdDownload(7);

    public static AdEventType[] valuesCopy() {
        return values().clone();
    }

    /**
     * The value is not stored, so a constant's position comes only from ordinal(): AdLoadSucc has
     * ordinal 0, not 1.
     */
    AdEventType(int value) {
    }

    /**
     * Case-sensitive match on the constant name; unlike valueOf, an unknown or null name returns
     * null instead of throwing.
     */
    public static AdEventType fromName(String name) {
        AdEventType type = null;
        if (AdLoadSucc.toString().equals(name)) {
            type = AdLoadSucc;
        } else if (AdLoadFail.toString().equals(name)) {
            type = AdLoadFail;
        } else if (AdReady.toString().equals(name)) {
            type = AdReady;
        } else if (AdClick.toString().equals(name)) {
            type = AdClick;
        } else if (AdClose.toString().equals(name)) {
            type = AdClose;
        } else if (AdShow.toString().equals(name)) {
            type = AdShow;
        } else if (AdDownload.toString().equals(name)) {
            type = AdDownload;
        }
        return type;
    }
}
