/*
 * Passes a fixed set of byte buffers between the code that fills them and the code that consumes
 * them. takeBlock hands out a free block with an empty range, submitBlock queues a filled block,
 * drainBlocks collects filled blocks in batches and recycleBlock returns a block to the free
 * queue. Both queues are as large as the number of blocks created, so waiting calls slow callers
 * down instead of allocating more memory.
 */
package cn.uc.downloadlib.logic;

import cn.uc.downloadlib.util.DownloadLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 下载缓存池
 */
public final class BufferPool {

    private int blockCount;

    // 空闲的缓冲区（FIFO）
    private BlockingQueue<Block> freeBlocks;
    // 已填充数据、等待处理的缓冲区
    private BlockingQueue<Block> busyBlocks;

    public BufferPool() {
        // Sets the number of buffers: for example, a maxSegmentSize of 1024 and a minSegmentSize
        // of 256 give 4 blocks. The ratio must be at least 1, because ArrayBlockingQueue rejects a
        // capacity of 0.
        blockCount =
                DownloadConfig.getInstance().maxSegmentSize / DownloadConfig.getInstance().minSegmentSize;
        initQueues();
    }

    private void initQueues() {
        busyBlocks = new ArrayBlockingQueue<Block>(blockCount);
        freeBlocks = new ArrayBlockingQueue<Block>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            freeBlocks.offer(new Block(0, 0));
        }
    }

    /** 申请一个空闲的缓冲 */
    public final Block takeBlock() {
        // Waits until a buffer is free. The result is null only if the thread is interrupted while
        // waiting, and in that case the interrupt flag is restored.
        Block block = null;
        try {
            block = freeBlocks.take();
            if (block != null) {
                block.setRange(0, 0);
            }
        } catch (InterruptedException e) {
            DownloadLog.warnTrace(e);
            Thread.currentThread().interrupt();
        }
        return block;
    }

    public final boolean submitBlock(final Block block) {
        // Empty blocks are not queued and give false, and a full busy queue makes put wait. If the
        // wait is interrupted, the block goes back to the free queue so that it stays in the pool.
        boolean result = false;
        if (block != null && block.length() > 0) {
            try {
                if (busyBlocks != null) {
                    busyBlocks.put(block);
                    result = true;
                }
            } catch (InterruptedException e) {
                DownloadLog.warnTrace(e);
                freeBlocks.offer(block);
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }

    /** 领取缓冲区 */
    public final List<Block> drainBlocks(int wait) {
        List<Block> blocks = new ArrayList<Block>();
        try {
            // With nothing ready and a non-zero wait, this waits up to wait milliseconds for one
            // block. Otherwise it takes at most maxQueuedTasks of the blocks present now: 7 queued
            // with a limit of 3 returns 3, and an empty queue with wait 0 returns an empty list.
            int size = busyBlocks.size();
            if (size == 0 && wait != 0) {
                Block bk = busyBlocks.poll(wait, TimeUnit.MILLISECONDS);
                if (bk != null) {
                    blocks.add(bk);
                }
            } else {
                size = Math.min(DownloadConfig.getInstance().maxQueuedTasks, size);
                Block bk;
                for (int i = 0; i < size; i++) {
                    bk = busyBlocks.take();
                    if (bk != null) {
                        blocks.add(bk);
                    }
                }
            }
        } catch (InterruptedException e1) {
            DownloadLog.warnTrace(e1);
            Thread.currentThread().interrupt();
        }
        return blocks;
    }


    /** 回收一个缓冲区 */
    public final boolean recycleBlock(final Block block) {
        boolean result = false;
        if (block != null) {
            // Clears the range so the next taker never sees old offsets. If put is interrupted, a
            // non-blocking offer decides the result.
            block.setRange(0, 0);
            try {
                if (freeBlocks != null) {
                    freeBlocks.put(block);
                    result = true;
                }
            } catch (InterruptedException e) {
                DownloadLog.warnTrace(e);
                result = freeBlocks.offer(block);
                Thread.currentThread().interrupt();
            }
        }
        return result;
    }


    /**
     * A reusable buffer covering the half-open file range [start, end), with data sized to
     * minSegmentSize.
     */
    public static final class Block {
        public long start = 0;
        public long end = 0;
        public byte[] data;

        Block() {
            this(0, 0);
        }

        Block(final long start, final long end) {
            // 参数未被使用，只校正当前字段
            if (this.end < this.start) {
                this.end = this.start;
            }

            this.data = new byte[DownloadConfig.getInstance().minSegmentSize];
        }

        /** length of this block */
        public final long length() {
            return end - start;
        }

        public final void setRange(final long start, final long end) {
            // An inverted range collapses to an empty one: setRange(10, 4) gives [10, 10) with
            // length 0.
            long newEnd = end;
            if (end < start) {
                newEnd = start;
            }
            this.start = start;
            this.end = newEnd;
        }

        @Override
        public final String toString() {
            return "[" + this.start + ", " + this.end + ")";
        }
    }

}
