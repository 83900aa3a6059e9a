/*
 * Mutable half-open byte range [start, end) that scheduling and the saved task state both pass
 * around; length is end minus start, and advance consumes bytes from the front as data arrives.
 */
package cn.uc.downloadlib.logic;

import cn.uc.downloadlib.util.DownloadLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载范围 [start, end)
 */
public final class Segment
{
    public long start;
    public long end;

    public Segment(long start, long end)
    {
        this.start = start;
        this.end = end;
    }

    public Segment(Segment seg)
    {
        start = seg.start;
        end = seg.end;
    }

    public static Segment fromJson(JSONObject jsonObject)
    {
        Segment segment = null;
        if (jsonObject != null)
        {
            // Both keys must parse as longs; a missing or non-numeric key logs and returns null
            // instead of a half-filled segment.
            segment = new Segment(0, 0);
            try
            {
                segment.start = jsonObject.getLong("start");
                segment.end = jsonObject.getLong("end");
            }
            catch (JSONException e)
            {
                DownloadLog.errorTrace(e);
                segment = null;
            }
        }
        return segment;
    }

    /**
     * start向后推进，不超过end
     * @param length 推进的字节数
     */
    public final void advance(long length)
    {
        // The clamp keeps the range from inverting: [100, 200) advanced by 150 becomes [200, 200)
        // with length 0.
        start += length;
        if (start > end)
        {
            start = end;
        }
    }

    /**
     * @return the length of the segment
     */
    public final long length()
    {
        return end - start;
    }

    @Override
    public final String toString()
    {
        return "[" + start + ", " + end + ")";
    }
}
