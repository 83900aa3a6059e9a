/*
 * Orders BufferPool blocks by ascending start offset, so that sorting a list of blocks puts them
 * in byte-offset order.
 */
package cn.uc.downloadlib.logic;

import java.util.Comparator;

/**
 * Blocks offset comparator
 */
final class BlockOffsetComparator implements Comparator {

    BlockOffsetComparator(DownloadTask task) {}

    @Override
    public final int compare(Object lhs, Object rhs) {
        BufferPool.Block b1 = (BufferPool.Block) lhs;
        BufferPool.Block b2 = (BufferPool.Block) rhs;
        return b1.start < b2.start ? -1 : (b1.start == b2.start ? 0 : 1);
    }

}
