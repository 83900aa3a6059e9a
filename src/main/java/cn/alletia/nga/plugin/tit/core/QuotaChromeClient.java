package cn.alletia.nga.plugin.tit.core;

import android.annotation.TargetApi;
import android.webkit.WebStorage;

public final class QuotaChromeClient extends BridgeChromeClient {

	/**
	 * Construct a new custom chrome client with quota support.
	 * 
	 * @param bridge
	 */
	public QuotaChromeClient(BridgeHost bridge) {
		super(bridge);
	}
	
	@TargetApi(5)
	@Override
	public final void onReachedMaxAppCacheSize(
			long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// Grants double the required size, so 3 MB required gives a 6 MB quota; the current quota
		// is not considered.
		quotaUpdater.updateQuota(requiredStorage * 2);
		
	}
	
}
