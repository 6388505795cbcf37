/*
 * Creates threads named prefix-0, prefix-1, and so on from one shared atomic counter. Each thread
 * sets its own Android priority when it starts.
 */
package com.common.upgrade.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 可设定Thread名称的工厂<br/>
 * 可设置Thread优先级
 *
 */
public class NamedThreadFactory implements ThreadFactory{
	private final AtomicInteger counter = new AtomicInteger();
	private final String namePrefix;
	private final int priority;

	/**
	 * 构造函数
	 * @param namePrefix
	 */
	public NamedThreadFactory(String namePrefix,int priority) {
		this.namePrefix = namePrefix;
		this.priority = priority;
	}

	/**
	 * 实现{@link ThreadFactory#newThread(Runnable)}
	 */
	@Override
    public Thread newThread(Runnable runnable) {
	    return new Thread(runnable, namePrefix + "-" + counter.getAndIncrement()){
	    	@Override
	    	public void run() {
	    		// This must run on the new thread, because setThreadPriority applies to the
	    		// calling thread.
	    		android.os.Process.setThreadPriority(priority);
	    		super.run();
	    	}
	    };
    }
}
