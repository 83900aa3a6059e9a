/*
 * Ordered list of init steps shared through static state. register appends steps tagged with a
 * type, start reorders them so each sits at the index equal to its type, and runStep runs one step
 * with a ChainCallback that starts the next.
 */
package cn.alletia.nga.init;

import android.app.Application;

import cn.brivovia.library.log.core.Logger;
import cn.alletia.nga.NGASDK;
import cn.alletia.nga.plugin.PluginHelper;

import java.util.LinkedList;

/**
 * 初始化步骤序列。顺序执行其中的各个步骤。<br>
 * 任意一步失败即停止，成功则进行下一步<br>
 */
public class InitChain {

	private static volatile InitChain instance;

	private InitChain() {

	}

	public static InitChain getInstance() {
		if(instance==null){
			synchronized(InitChain.class){
				if (instance==null) {
					instance = new InitChain();
				}
			}
		}
		return instance;
	}

    static final Logger logger = Logger.getLogger(InitChain.class.getName());    
	static LinkedList<PluginHelper> steps;
	static {
		steps = new LinkedList<PluginHelper>();
	}
	
	public static void register(int type, InitStep init) {
    	PluginHelper h = new PluginHelper(type, init);
    	steps.add(h);
    	logger.debug("register index: " + h.getType(), new Object [0]);
	}

	/**
	 * 启动初始化序列，依次调用其中的各步骤的init方法<br>
	 * 如果某一步失败，则直接中断，不执行后面的步骤<br>
	 * 
	 * @param app
	 *            当前application
	 * @param cb
	 *            初始化结果回调{@link NGASDK.InitCallback}
	 */
	public final void start(Application app, NGASDK.InitCallback cb) {
		// Iterates a copy because set overwrites slots still to be read: types registered as 2,0,1
		// become [0,1,2]. Types must be distinct and within 0..size-1, or set throws or a step is
		// lost.
		for (PluginHelper helper : (LinkedList<PluginHelper>) steps.clone()) {
			steps.set(helper.getType(), helper);
		}
		runStep(app, 0, cb);
	}

	final void runStep(Application app, int index, NGASDK.InitCallback  outerCb) {
		logger.debug("init index" + index, new Object [0]);
		
		InitStep step = steps.get(index).getHandler();
		
		InitListener listener = new ChainCallback(this, outerCb, index, app);		
		step.init(app, listener);
	}
}
