package cn.alletia.nga.setting;

/**
 * Event Names
 */
public final class EventNames {

    /**
     * Names the bid event; logEvent names the endpoint StatReporter posts stat logs to.
     */
    public static String bidEvent = "sdk.biz.bid";

    /**
     * Report to log
     */
    public static String logEvent = "sdk.biz.log";

}
