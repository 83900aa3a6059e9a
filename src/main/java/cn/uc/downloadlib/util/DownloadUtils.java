/*
 * Turns the leading bytes of a buffer into a lowercase hex MD5 string or a decimal CRC32 string,
 * returning an empty string on failure. It also holds one process-wide ExecutorService for
 * parallel work. getExecutor lazily builds a cached pool, setExecutor swaps in an outside pool and
 * shuts down the old one, and shutdownExecutor stops the pool so the next getExecutor builds a new
 * one.
 */
package cn.uc.downloadlib.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * 下载辅助工具类
 */
public class DownloadUtils {

	/**
	 * 通过指定的数据计算 md5 值，始终从数据起始位置开始计算
	 * 
	 * @param data 源数据
	 * @param offset 未使用
	 * @param length 参与计算的数据长度
	 * 
	 * @return 返回计算之后的 md5 值，发生异常时返加空字符串
	 */
	public static String md5(byte[] data, int offset, int length) {
		String md5Value = "";

		if(data != null && data.length > 0) {
			try {
				// The offset argument is ignored and hashing starts at index 0; a length past the
				// array end throws and is swallowed, leaving "".
				md5Value = computeMd5(data, 0, length);
			} catch(final Throwable t) {
			}
		}

		return md5Value;
	}

	/**
	 * 通过指定的数据计算 CRC32 值，始终从数据起始位置开始计算
	 * 
	 * @param data 源数据
	 * @param offset 未使用
	 * @param length 参与计算的数据长度
	 * 
	 * @return 返回计算之后的 CRC32 值，发生异常时返加空字符串
	 */
	public static String crc32(byte[] data, int offset, int length) {
		String smdCRC32Value;

		if(data == null || data.length == 0) {
			smdCRC32Value = "";
		} else {
			try {
				if(data != null && data.length > 0) {
					CRC32 crc32 = new CRC32();
					crc32.update(data, 0, length);

					// getValue is unsigned 32-bit, so the string ranges from 0 to 4294967295.
					smdCRC32Value = Long.toString(crc32.getValue());
				} else {
					smdCRC32Value = "";
				}
			} catch(final Throwable t) {
				smdCRC32Value = "";
				Log.w("getFileCRC32Sum error!", t);
			}
		}

		return smdCRC32Value;
	}

	private static String computeMd5(byte[] data, int offset, int length) {
		String md5Value;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(data, offset, length);
			byte[] digestData = md.digest();

			if(digestData != null && digestData.length > 0) {
				StringBuilder hexString = new StringBuilder(2 * digestData.length);

				for(int i = 0; i < digestData.length; ++i) {
					// Masking with 0xff turns a negative byte such as -1 into 255 ("ff"), and
					// single-digit values get a leading zero, so each byte adds exactly two
					// characters and MD5 yields 32.
					String s = Integer.toHexString(digestData[i] & 0xff);
					if(s.length() == 1) {
						hexString.append('0');
					}

					hexString.append(s);
				}

				md5Value = hexString.toString().toLowerCase();
			} else {
				md5Value = "";
			}
		} catch(final NoSuchAlgorithmException nsae) {
			md5Value = "";
			Log.e("DownloadAntiHijackUtils", "encodeByMd5 error!", nsae);
		}

		return md5Value;
	}

	static ExecutorService executor = null;

	/**
	 * 获得线程池，用于并行任务处理
	 * 
	 * @return {@link ExecutorService}
	 */
	public static synchronized ExecutorService getExecutor() {
		if(executor == null) {
			executor = Executors.newCachedThreadPool();
		}

		return executor;
	}

	/**
	 * 退出本类中使用的线程池
	 */
	public static synchronized void shutdownExecutor() {
		if(executor != null) {
			executor.shutdown();
			// Nulling the field lets getExecutor create a fresh pool on its next call.
			executor = null;
		}
		DownloadLog.debug("quit()");
	}

	/**
	 * 设置外部的线程池
	 * 
	 * @param anExecutor 指定的线程池
	 * 
	 * @return 返回 false 表示失败，返回 true 表示成功
	 */
	public static synchronized boolean setExecutor(ExecutorService anExecutor) {
		boolean success = false;

		// Null or already shut down pools are rejected, leaving the current pool in place.
		if(anExecutor != null && !anExecutor.isTerminated() && !anExecutor.isShutdown()) {
			if(executor != null && !executor.isShutdown()) {
				executor.shutdown();
			}

			executor = anExecutor;
			success = true;
		}

		return success;
	}
}
