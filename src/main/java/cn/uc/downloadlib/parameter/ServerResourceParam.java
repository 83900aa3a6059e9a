package cn.uc.downloadlib.parameter;

/**
 * A server a task downloads from; the task uses its first resource.
 */
public final class ServerResourceParam {
    public String mUrl;
    public String mRefUrl;
    public String mCookie;
    public String mUserAgent;
    public Constant.ResourceType mResType;
    public int mPriority;

    public ServerResourceParam(String url, String refUrl, String cookie, String userAgent,
            Constant.ResourceType resType, int priority) {
        mUrl = url;
        mRefUrl = refUrl;
        mCookie = cookie;
        mUserAgent = userAgent;
        mResType = resType;
        mPriority = priority;
    }
}
