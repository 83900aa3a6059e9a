/*
 * Synchronized first-in, first-out queue of strings: offer appends at the tail, and poll removes
 * from the head and returns null instead of throwing when the queue is empty.
 */
package cn.alletia.nga.plugin.tit.core;

import java.util.LinkedList;

/**
 * String queue implementation, for pending plugin results.
 */
public final class StringQueue {
	
    private LinkedList<String> queue;
    
    public StringQueue() {
        this.queue = new LinkedList<String>();
    }

    public final String poll() {
    	synchronized (this) {
	    	return (this.queue.size() == 0) ? null : this.queue.remove(0);
    	}
    }

    public final void offer(String str) {
    	synchronized (this) {
    		this.queue.add(str);
    	}
    }
}
