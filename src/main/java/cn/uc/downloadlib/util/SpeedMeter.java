/*
 * Estimates download speed from a sliding window of fixed-length time slots kept in a ring buffer.
 * addBytes adds each chunk to the slot for the current time. getSpeed sums the slots from
 * windowStart up to currentSlot and divides by their combined duration. Both call advance before
 * touching slots, which clears slots skipped since the last call and keeps the window at most
 * slotCount slots long; the defaults of 120 slots of 50 ms span six seconds.
 */
package cn.uc.downloadlib.util;

import java.util.Arrays;

public final class SpeedMeter {
	private long startTime; // 记录测量开始时间
	private long totalBytes; // 记录测量的下载字节数
	private long speed; // 当前的速度

	private long windowStart;
	private long currentSlot;
	private int[] slots = null;
	private int slotCount = 120; // 存储更新的slot个数
	private int slotMillis = 50; // 单位时间

	/**
	 * 测速实例配置，使用默认的槽个数与单位时间
	 **/
	public SpeedMeter() {
		slots = new int[slotCount];
		reset();
	}

	public SpeedMeter(int aSlotCount, int aSlotMillis) {
		slotCount = aSlotCount;
		slotMillis = aSlotMillis;
		slots = new int[slotCount];
		reset();
	}

	// 推进到当前时间所在的槽，并清空跳过的槽
	private void advance(long slotTime) {
		long slot = slotTime / slotMillis;

		// Clears from currentSlot through slot, e.g. currentSlot 10 and slot 12 clears 10, 11 and
		// 12, then currentSlot becomes 13; never more than slotCount, since the ring holds no
		// more.
		if(currentSlot < slot+1) {
			int delta = (int)(slot + 1 - currentSlot);
			int n = Math.min(delta, slotCount);

			// 将当前时间到最新记录时间之间的时间片清空
			for(int i = 0; i < n; i++) {
				int offset = (int)((currentSlot + i) % slotCount);
				slots[offset] = 0;
			}
		}

		currentSlot = slot + 1;

		// 窗口长度不超过槽个数
		if(currentSlot - windowStart > slotCount) {
			windowStart = currentSlot - slotCount;
		}
	}

	/**
	 * 获取当前速度
	 * 
	 * @return 速度值，单位bytes/s
	 */
	public final synchronized long getSpeed() {
		long currTime = System.currentTimeMillis();
		long totalBytes = 0;
		long totalMillis;

		advance(currTime); // 将测量应用于当前时间点

		// 遍历时间单位格子，算出这一段时间的总下载字节数，始终取最老的记录到最新记录间的时间片段
		long n = currentSlot - windowStart;
		for(int i = 0; i < n; ++i) {
			int offset = (int)((windowStart + i) % slotCount);
			totalBytes += slots[offset];
		}

		// 得到时间间隔
		totalMillis = n * slotMillis;
		if(totalMillis <= 0)
			totalMillis = 1;

		// E.g. 30000 bytes over 10 slots of 50 ms (500 ms) gives 60000 bytes/s.
		speed = totalBytes * 1000 / totalMillis;
		return speed;
	}

	/**
	 * 添加字节数。
	 * 
	 * @param byteCount 记录测量的下载字节数。
	 */
	public final synchronized void addBytes(int byteCount) {
		this.totalBytes += byteCount;

		long currTime = System.currentTimeMillis();
		long currSlot = currTime / slotMillis;

		advance(currTime); // 将测量应用于当前时间点
		int offset = (int)(currSlot % slotCount);
		slots[offset] += byteCount;
	}

	/**
	 * 获取当前速度。
	 * 
	 * @return 当前速度，单位bytes/s
	 */
	public final synchronized long getCurrentSpeed() {
		return getSpeed();
	}

	/**
	 * 重置状态
	 */
	public final synchronized void reset() {
		this.startTime = System.currentTimeMillis();
		this.totalBytes = 0;
		this.speed = 0;

		this.windowStart = this.startTime / slotMillis;
		// The window starts one slot long, so a reading right after reset divides by one slot
		// rather than by zero.
		this.currentSlot = this.windowStart + 1; // 让极新数据进当前槽

		Arrays.fill(slots, 0);
	}
}
