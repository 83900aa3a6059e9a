/*
 * Runs one background loop that wakes every 10 s, calls flushCounters on each registered StatTask,
 * and then may ask them to flush stored records. A priority-1 flush runs on the first pass and
 * after 120 s; in between, a priority-2 flush runs once 30 s have passed since the last flush.
 * start builds the single instance and registers StatReporter.
 */
package cn.alletia.nga.stat.report;

import android.content.Context;

import cn.brivovia.library.log.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class StatReportThread extends Thread {

    private static final Logger logger = Logger.getLogger(StatReportThread.class.getName());

    private final static List<StatTask> listeners = new ArrayList<StatTask>(2);

    private static StatReportThread instance;

    private final int minIntervalMs;
    private final int maxIntervalMs;
    private volatile boolean reporting;

    private static boolean started = false;

    /**
     * Only the first call creates and starts the thread; the context argument is not used.
     */
    public static void start(Context context) {
        if (instance == null) {
            instance = new StatReportThread();
            listeners.add(StatReporter.getInstance());
            instance.start();
        }
    }

    private StatReportThread() {
        setName(getClass().getSimpleName());
        this.minIntervalMs = 30000;
        this.maxIntervalMs = 120000;
    }

    @Override
    public void run() {
        // Keeps the loop body from running more than once.
        if (started == true) {
            return;
        }
        started = true;

        long minMs = 0L;
        long lastMs = 0L;
        while (true) {
            try {
                sleep(10000L);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the loop and the thread.
                break;
            }

            try {
                for (StatTask listener : listeners) {
                    listener.flushCounters();
                }
            } catch (OutOfMemoryError e) {
                logger.error(e);
            }

            if (reporting) {
                continue;
            }

            long now = System.currentTimeMillis();

            // The first pass, a clock that moved backwards, or 120 s since the last full flush all
            // lead to priority 1, which resets both timers. With ticks about 10 s apart, a full
            // flush at T is followed by priority 2 near T+30, T+60 and T+90, then priority 1 near
            // T+120.
            if ((minMs == 0L) || (minMs > now) || (minMs + this.maxIntervalMs <= now)) {
                dispatch(1);
                minMs = System.currentTimeMillis();
                lastMs = System.currentTimeMillis();
            } else if (lastMs + this.minIntervalMs <= now) {
                dispatch(2);
                lastMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * An exception from one listener skips the listeners after it for that round; the flag is
     * cleared in finally.
     */
    private void dispatch(int priority) {
        this.reporting = true;
        try {
            for (StatTask listener : listeners) {
                listener.flushStored(priority);
            }
        } catch (Exception e) {
            logger.warn(e.toString());
        } finally {
            this.reporting = false;
        }
    }
}
