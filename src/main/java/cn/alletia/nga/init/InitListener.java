package cn.alletia.nga.init;

/**
 * 初始化结果回调{@link #onSuccess()}、{@link #onFailure(String)}
 */
public interface InitListener {
	/**
	 * 初始化成功
	 */
	void onSuccess();
	/**
	 * 初始化失败
	 * @param msg 错误信息
	 */
	void onFailure(String  msg);
}
