/*
 * Hands out byte ranges of one download and tracks those not yet finished. Fresh ranges are cut in
 * order from nextOffset in segmentSize steps up to totalSize; handed-out ranges live in
 * waitingSegments, and ranges given back through requeueSegment or addPendingSegments live in
 * pendingSegments, which are served first. Once the file is fully handed out, nextSegment splits a
 * long waiting range so another worker can share it. removeWaiting shrinks or drops waiting ranges
 * as bytes complete. totalSize starts at 0, so setTotalSize must be given a positive size before
 * nextSegment can cut anything new.
 */
package cn.uc.downloadlib.logic;

import cn.uc.downloadlib.util.DownloadLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 专注于分段下载的调度
 */
public final class SegmentManager
{
    private ArrayList<Segment> waitingSegments;
    private ArrayList<Segment> pendingSegments;
    private int segmentSize;
    private long totalSize;
    /**
     * Every byte below nextOffset has been handed out at least once.
     */
    private long nextOffset;

    private SegmentManager(int segmentSize, long totalSize)
    {
        waitingSegments = new ArrayList<Segment>();
        pendingSegments = new ArrayList<Segment>();
        this.segmentSize = segmentSize;
        this.totalSize = 0L;
    }

    public SegmentManager(int segmentSize)
    {
        this(segmentSize, 0L);
    }

    public final synchronized void setNextOffset(long nextOffset)
    {
        this.nextOffset = nextOffset;
    }

    public final synchronized long getNextOffset()
    {
        return nextOffset;
    }

    public final synchronized long getTotalSize()
    {
        return totalSize;
    }

    public final synchronized void setTotalSize(long totalSize)
    {
        this.totalSize = totalSize;
    }

    public final synchronized void reset()
    {
        segmentSize = 0;
        totalSize = 0L;
        nextOffset = 0L;
        waitingSegments.clear();
        pendingSegments.clear();
    }

    /**
     * @return 分配的下一个分段，没有可分配的分段时返回null
     * 分配出的分段会加入mWaitingSegmets。
     */
    public final synchronized Segment nextSegment()
    {
        Segment nextSegment = null;

        // pending段优先
        if (pendingSegments.size() > 0)
        {
            nextSegment = pendingSegments.get(0);
            pendingSegments.remove(0);
            waitingSegments.add(nextSegment);
        }
        else // 没有pending段,新建分段
        {
            // With nextOffset 0, segmentSize 262144 and totalSize 600000, successive calls give
            // [0, 262144), [262144, 524288) and [524288, 600000), after which start equals end and
            // the split branch runs.
            long start = nextOffset;
            long end = start + segmentSize;
            if (end > totalSize)
            {
                end = totalSize;
            }
            if (end > start) // 不越界
            {
                nextSegment = new Segment(start, end);
                waitingSegments.add(nextSegment);
                nextOffset = end;
            }
            else // 越界
            {
                DownloadLog.debug("overlap-download, mWaitingSegmets="
                        + waitingSegments);

                if (waitingSegments.size() > 0)
                {
                    int minSegmentSize = DownloadConfig.getInstance().minSegmentSize;

                    // 从后往前找到足够长的分段，从中间劈开，劈开位置对齐到minSegmentSize
                    for (int i = waitingSegments.size() - 1; i >= 0; --i)
                    {
                        Segment seg = waitingSegments.get(i);
                        if (seg.length() >= minSegmentSize * 2)
                        {
                            long offset = seg.length() / 2;
                            long aligned = (offset + minSegmentSize - 1)
                                    / minSegmentSize * minSegmentSize;
                            nextSegment = new Segment(seg); // deep copy
                            nextSegment.advance(aligned); // advance attribute 'start'
                            if (offset > 0)
                            {
                                seg.end = seg.start + aligned;
                            }
                            waitingSegments.add(nextSegment);
                            // Both halves stay in waitingSegments, and sorting by start keeps them
                            // in file order after the split.
                            Collections.sort(waitingSegments, new SegmentStartComparator(this));
                            DownloadLog.debug("[cut] overlap-download, cutSeg=" + nextSegment
                                    + ", mWaitingSegmets=" + waitingSegments);
                            break;
                        }
                    }
                }
            }
        }

        return nextSegment;
    }

    public final synchronized void requeueSegment(Segment sgmt)
    {
        // The copy detaches the queued range from the caller's object; removeWaiting then drops
        // the waiting entry with the same start.
        final Segment s = new Segment(sgmt);
        removeWaiting(s);
        pendingSegments.add(s);
    }

    /**
     * 从分段列表mWaitingSegments中移除已完成的范围
     *
     * @param seg 已完成的范围
     */
    public final synchronized void removeWaiting(Segment seg)
    {
        // Matches only by start and handles the first match: finishing [0, 100000) against waiting
        // [0, 262144) leaves [100000, 262144), and a range ending at or past the waiting end
        // removes it.
        int i = 0;
        while (i < waitingSegments.size())
        {
            Segment segment = waitingSegments.get(i);
            if (segment != null && seg.start == segment.start)
            {
                if (seg.end >= segment.end)
                {
                    waitingSegments.remove(i);
                }
                else
                {
                    segment.advance(seg.length());
                }
                break;
            }
            else
            {
                i++;
            }
        }
    }

    public final synchronized boolean isComplete()
    {
        // totalSize must be positive, so a download whose size is unknown never reports complete.
        return totalSize > 0L && nextOffset == totalSize
                && waitingSegments.isEmpty() && pendingSegments.isEmpty();
    }

    /**
     * @return nextOffset减去未完成分段的长度，不小于0
     */
    public final synchronized long getDownloadedBytes()
    {
        Iterator<Segment> it;
        // nextOffset minus the unfinished lengths: nextOffset 524288 with one waiting range
        // [400000, 524288) gives 400000; empty ranges are skipped and the result is never
        // negative.
        long fetched = nextOffset;
        for (it = waitingSegments.iterator(); it.hasNext(); )
        {
            Segment seg = it.next();
            final long segLen = seg.length();
            if (segLen > 0L)
            {
                fetched -= segLen;
            }
        }
        for (it = pendingSegments.iterator(); it.hasNext(); )
        {
            Segment seg = it.next();
            final long segLen = seg.length();
            if (segLen > 0L)
            {
                fetched -= segLen;
            }
        }
        return fetched > 0l ? fetched : 0;
    }

    public final synchronized List getSortedSegments()
    {
        // A new list that holds the manager's own Segment objects, so changing one of them changes
        // the manager's state.
        ArrayList segments = new ArrayList(pendingSegments.size() + waitingSegments.size());
        segments.addAll(pendingSegments);
        segments.addAll(waitingSegments);
        Collections.sort(segments, new SegmentListComparator(this));
        return segments;
    }

    public final synchronized void addPendingSegments(List plist)
    {
        // Appended after existing pending ranges; every element must be a Segment, since
        // nextSegment reads them as Segment.
        pendingSegments.addAll(plist);
    }
}
