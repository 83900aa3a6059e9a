/*
 * Describes one download: its source and request headers, where it is saved, extra anti-hijack
 * data, its file-I/O looper and the listener for its state changes.
 */
package cn.uc.downloadlib.parameter;

import android.os.Looper;

public final class TaskParam {
    public String mUrl;
    public String mFilePath;
    public String mFileName;
    public String mRefUrl;
    public String mCookie;
    public String mUserAgent;
    public TaskParamExtra mExtra;
    public ITaskStateEvent mTaskStateEvent;
    public Looper mFileIOLooper;
}
