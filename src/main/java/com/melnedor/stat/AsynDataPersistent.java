/*
 * Hands each save to a fixed pool of five worker threads, so callers return at once while the
 * wrapped DataPersistent, which must not be null, does the actual write later. Each save method
 * queues an inner task that holds the log and calls the same method on the delegate through
 * getDataPersistent(), then logs pool figures at debug level. With several workers, saves can
 * reach the delegate in a different order than they were made.
 */
package com.melnedor.stat;

import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class AsynDataPersistent implements DataPersistent {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	private final DataPersistent dataPersistent;

	/**
	 * Built during field initialization, before the constructor body runs, so an override of
	 * initThreadPoolExecutor() sees dataPersistent still null.
	 */
	private ExecutorService executor = initThreadPoolExecutor();

	public AsynDataPersistent(DataPersistent dataPersistent) {
		Assert.notNull(dataPersistent, "Value dataPersistent must not be null!");
		this.dataPersistent = dataPersistent;
	}

	protected ExecutorService initThreadPoolExecutor() {
		return Executors.newFixedThreadPool(5);
	}

	/**
	 * 异步保存访问日志
	 */
	@Override
	public void saveBeforeAccessLog(BeforeAccessLog accessLog) {
		// After destroy() the pool rejects new tasks and execute throws
		// RejectedExecutionException.
		this.executor.execute(new SaveBeforeLogTask(accessLog));
		debugLog();
	}

	@Override
	public void saveAfterAccessLog(AfterAccessLog accessLog) {
		this.executor.execute(new SaveAfterLogTask(accessLog));
		debugLog();
	}

	@Override
	public void saveClientLog(ClientLog clientLog) {
		this.executor.execute(new SaveClientLogTask(clientLog));
		debugLog();
	}

	private void debugLog() {
		// A fixed pool from Executors is a ThreadPoolExecutor, so this passes unless an override
		// returns another ExecutorService; the counts are snapshots taken while workers keep
		// running.
		if (this.executor instanceof ThreadPoolExecutor) {
			if (this.logger.isDebugEnabled()) {
				ThreadPoolExecutor exec = (ThreadPoolExecutor) this.executor;
				this.logger.debug("活动线程数目：" + exec.getPoolSize() + "，等待保存的日志："
						+ exec.getQueue().size() + "，已保存的日志："
						+ exec.getCompletedTaskCount());
			}
		}
	}

	/**
	 * Takes no more saves; those already queued are still saved, then the workers end.
	 */
	public void destroy() {
		this.executor.shutdown();
	}

	public final DataPersistent getDataPersistent() {
		return dataPersistent;
	}

	private class SaveBeforeLogTask implements Runnable {

		private BeforeAccessLog accessLog;

		SaveBeforeLogTask(BeforeAccessLog accessLog) {
			this.accessLog = accessLog;
		}

		@Override
		public void run() {
			getDataPersistent().saveBeforeAccessLog(this.accessLog);
		}
	}

	private class SaveAfterLogTask implements Runnable {
		
		private AfterAccessLog accessLog;
		
		SaveAfterLogTask(AfterAccessLog accessLog) {
			this.accessLog = accessLog;
		}
		
		@Override
		public void run() {
			getDataPersistent().saveAfterAccessLog(this.accessLog);
		}
	}
	
	private class SaveClientLogTask implements Runnable {

		private ClientLog clientLog;

		SaveClientLogTask(ClientLog clientLog) {
			this.clientLog = clientLog;
		}

		@Override
		public void run() {
			getDataPersistent().saveClientLog(this.clientLog);
		}
	}
}
