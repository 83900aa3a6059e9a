package cn.uc.downloadlib.parameter;

/**
 * Anti-hijack data of a download, kept in its ".dat" file.
 */
public final class TaskParamExtra {
    /**
     * These start as empty strings rather than null, and the int fields start at zero.
     */
    public String headMd5 = "";
    public String tailCrc = "";
    public int packageId;
    public int downloadId;
}
