/*
 * Bundles the download library's start-up settings: a download executor, a file-I/O looper, a
 * connection creator and strings naming the app.
 */
package cn.uc.downloadlib.parameter;

import android.os.Looper;

import java.util.concurrent.ExecutorService;

public final class InitParam {
    public ExecutorService mDownlaodExcutor;
    public Looper mFileIOLooper;
    public IURLConnectionCreator mUrlConnectionCreator;
    public String mAppName;
    public String mAppVersion;
    public String mPartnerId;
}
