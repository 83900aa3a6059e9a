/*
 * Sorts Segment objects by ascending start; SegmentManager uses it to keep waitingSegments ordered
 * after a split, and the constructor argument is unused.
 */
package cn.uc.downloadlib.logic;

import java.util.Comparator;

final class SegmentStartComparator implements Comparator
{
    SegmentStartComparator(SegmentManager sm)
    {
    }

    @Override
    public final int compare(Object a, Object b)
    {
        Segment sa = (Segment)a;
        Segment sb = (Segment)b;
        return sa.start < sb.start ? -1 : (sa.start == sb.start ? 0 : 1);
    }
}
