package com.common.upgrade.threadpool;

import com.common.upgrade.utils.Logger;
import com.common.upgrade.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池类,并给每一个提交的任务分配线程池中的线程进行任务的执行<br/>
 */
public class TaskPool {
	public static final JobContext DEFAULT_CONTEXT = new DefaultJobContext();	
	/**
	 * At most 4 mode-1 (CPU) and 6 mode-2 (network) jobs run at once. Other tasks wait in acquire
	 * while still holding a pool thread.
	 */
	ResourceCounter cpuCounter = new ResourceCounter(4);
	ResourceCounter networkCounter = new ResourceCounter(6);
	private Map<String, Task<?>> tasks = new HashMap<String, TaskPool.Task<?>>();
	private final Executor executor;

	/* 默认构造函数 核心线程数为4 最大线程数为8 */
	public TaskPool() {
		this(4, 8);
	}

	/**
	 * 构造并实例化线程池
	 * @param coreSize 核心线程数
	 * @param maxSize 最大线程数
	 */
	public TaskPool(int coreSize, int maxSize) {
		// Idle threads above coreSize end after 20 seconds. Threads are named thread-pool-N and
		// run at background priority.
		executor = new ThreadPoolExecutor(coreSize, maxSize, 20, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("thread-pool", android.os.Process.THREAD_PRIORITY_BACKGROUND));
	}

	/* Submit a job to the pool, this method is equal to {@link TaskPool#submit(TaskPool.Job, FutureListener, int, String)} with a null tag */
	public <T> Future<T> submit(Job<T> job, FutureListener<T> listener, int priority) {
		return submit(job, listener, priority, null);
	}

    /**
     * Submit a job to the pool.
     * If tag param is invalid, then this task will have not tag.
     *
     * @param job the job that need to run.
     * @param listener the listener which will be invoked when the task is done
     * @param priority mode flag of this Task
     * @param tag
     *            if tag is valid, let't put this job in tasks HashMap.
     *            if there're task with the same tag is running in pool, then this task will not be excute,
	 *            and return the task which is running in the pool.
     *            
     * @return Future<T> 
     * 			[note :Using T result = {@link Future#get()} keep in mind that will block the current thread. until the return of result.]
     */
	public synchronized <T> Future<T> submit(Job<T> job, FutureListener<T> listener, int priority, String tag) {

	    Logger.getInstance().log("ThreadPool", "<submit> Job:"+job);
	    Logger.getInstance().log("ThreadPool", "<submit> Tag:"+tag);

	    // If a task with this tag is still pending or running, that task is returned and the new
	    // job never runs. The listener passed to this call is not attached. The whole method holds
	    // the pool's lock, so two calls with one tag cannot both pass the check.
	    if (!StringUtils.isEmpty(tag)) {
	        // if tag is not null or equals "". then if have excute task is equal to this task,
	        // then won't execute this task. just return the old task.
	    	synchronized (this) {
				Task<?> oldTask = tasks.get(tag);
				if (oldTask != null && !oldTask.isCancelled() && !oldTask.isDone()) {
				    Logger.getInstance().log("ThreadPool", "<submit> Job task not finish");
				    return (Future<T>) oldTask;
				}
			}
        }

		// Despite its name, priority is the task mode: 1 takes a CPU slot, 2 takes a network slot,
		// and any other value runs unthrottled.
		Task<T> task = new Task<T>(job, listener, priority);
		
		if (!StringUtils.isEmpty(tag)) {
			synchronized (this) {
				tasks.put(tag, task);
			}
        }
		executor.execute(task);
		return task;
	}

	/** 可作为执行体的任务接口 */
	public interface Job<T> {
		T execute(JobContext context);
	}

	/** 任务上下文接口 */
	public interface JobContext {

	}

    /**
     * the resource counter of this pool.
     */
	private static class ResourceCounter {
		public int count;
		public ResourceCounter(int count) {
			this.count = count;
		}
	}

	/** 绑定上下文的缺省实现 */
	private static class DefaultJobContext implements JobContext {

	}

	/** 任务执行单元 */
	private class Task<T> implements Future<T>, JobContext, Runnable {
		private Job<T> job;
		private FutureListener<T> listener;
		private int priority;
        private int mode;
		private boolean done;
		private T result;
		private volatile boolean cancelled;
		private ResourceCounter counter;

		public Task(Job<T> job, FutureListener<T> listener, int priority) {
			this.job = job;
			this.listener = listener;
			this.priority = priority;
		}

		// mode 1: CPU, 2: network, other: no resource counter
		private ResourceCounter counterForMode(int mode) {
		    if (mode == 1){
		    	Logger.getInstance().log("Worker", "<modeToCounter> MODE_CPU");
		    	return cpuCounter;
		    }else if (mode == 2) {
		    	Logger.getInstance().log("Worker", "<modeToCounter> MODE_NETWORK");
				return networkCounter;
			}else
				return null;
		}
		/**
		 * 请求资源
		 * @param counter 针对设置请求的资源类型
		 * @return true资源已获取，false任务已取消
		 */
		private boolean acquire(ResourceCounter counter) {
			Logger.getInstance().log("Worker", "<acquireResource> start");
			// This loops until a slot is free or the task is cancelled. Interrupts while waiting
			// are swallowed and the check repeats.
			while (true) {
				synchronized (this) {
					if (cancelled){
						this.counter = null;
						return false;
					}
					this.counter = counter;
				}
				synchronized (counter) {
					if(counter.count > 0){
						--counter.count;
						break;
					} else {
						try {
							counter.wait();
						} catch (InterruptedException ex) {
							// ignore, retry
						}
					}
				}
			}
			synchronized (this) {
			    this.counter = null;
            }
			Logger.getInstance().log("Worker", "<acquireResource> end");
			return true;
		}			

		/**
		 * Returns one slot and wakes every waiter, and each waiter then rechecks count.
		 */
		private void release(ResourceCounter counter) {
			Logger.getInstance().log("Worker", "<releaseResource> start");
			synchronized (counter) {
				++counter.count;
				counter.notifyAll();
			}
			Logger.getInstance().log("Worker", "<releaseResource> end");
		}

		@Override
		public synchronized T get() {
			// Blocks until run has finished and swallows interrupts. The result is null if the job
			// threw or never ran.
			while (!done) {
				try {
				    wait();
				} catch (Exception ex) {
					// ignore.
				}
			}
			return result;
		}

		public boolean setMode(int mode) {
			Logger.getInstance().log("Worker", "<setMode> start mode:"+mode);
			// The old slot is returned and mode cleared before acquiring the new one, so a failed
			// acquire leaves the task holding no slot.
			ResourceCounter oldCounter = counterForMode(this.mode);
			if(oldCounter != null) release(oldCounter);
			this.mode = 0;
			ResourceCounter newCounter = counterForMode(mode);
			if(newCounter != null) {
				if(!acquire(newCounter)) {
					return false;
				}
				this.mode = mode;
			}
			Logger.getInstance().log("Worker", "<setMode> end");
			return true;
		}
		
		public boolean isCancelled(){
		    return cancelled;
		}
		
	    public synchronized boolean isDone(){
	        return done;
        }


		@Override
		public void run() {
		    Logger.getInstance().log("Worker", "<run> start");
			T result = null;
			// If acquire fails, the job is skipped but the task still completes with a null
			// result.
			if(setMode(priority)) {
			    try {
			        result = job.execute(this);
			    } catch (Throwable t) {
			        t.printStackTrace();
			    }
			}
			synchronized (this) {
				// Mode 0 has no counter, so this only frees the slot taken for the job.
				setMode(0);
			    this.result = result;
			    this.done = true;
				notifyAll();
			}
			// A finished task leaves the tag map, outside its own lock (submit takes the pool's lock
			// first, then the task's).
			synchronized (TaskPool.this) {
				tasks.values().remove(this);
			}
			// The listener runs on the worker thread after done is set and outside the lock, so it
			// can call get without blocking.
			FutureListener<T> listener = this.listener;
			if (listener != null) {
				listener.onFutureDone(this);
				this.listener = null;
			}
			Logger.getInstance().log("Worker", "<run> end");
		}

	}

}
