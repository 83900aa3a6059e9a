/*
 * One row of the "stat" table: a blob payload with its priority, insert time and two extra
 * columns.
 */
package cn.alletia.nga.stat.model;

public final class StatRecord {
    /**
     * Assigned by the database as _id; StatDatabase.insert does not write it.
     */
    public int id;
    public byte[] data;
    public int priority;
    public long insertTime;
    public int extend1;
    public String extend2;

    public StatRecord(int id, byte[] data, int priority, long insertTime) {
        this.id = id;
        this.data = data;
        this.priority = priority;
        this.insertTime = insertTime;
    }

    public StatRecord(int id, byte[] data, int priority, long insertTime, int extend1, String extend2) {
        this(id, data, priority, insertTime);
        this.extend1 = extend1;
        this.extend2 = extend2;
    }

}
