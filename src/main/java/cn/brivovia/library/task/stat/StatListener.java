package cn.brivovia.library.task.stat;

/**
 * 统计上报接口
 *
 */
public interface StatListener {

    /**
     * 上报统计数据
     */
    public void report(String type, String tag, long costTime);

}
