/*
 * Sorts Segment objects by ascending start; equal starts compare as 0, and the constructor
 * argument is not kept.
 */
package cn.uc.downloadlib.logic;

import java.util.Comparator;

final class SegmentListComparator implements Comparator
{
    SegmentListComparator(SegmentManager sm)
    {
    }

    @Override
    public final int compare(Object a, Object b)
    {
        long startA = ((Segment)a).start;
        long startB = ((Segment)b).start;
        return startA < startB ? -1 : (startA == startB ? 0 : 1);
    }
}
