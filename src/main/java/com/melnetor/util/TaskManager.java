/*
 * Runs queued Runnables one at a time, in the order they were queued, on a single background
 * thread that queueEvent starts lazily. waitDone tells the worker to stop, lets it run every task
 * still queued, and blocks until it exits. The next queueEvent after that starts a fresh thread.
 */
package com.melnetor.util;

import java.util.LinkedList;

public class TaskManager implements Runnable {
	private LinkedList<Runnable> mEvents = null;
	private final Object mLock = new Object();
	private boolean mIsRunning = false;
	private Thread mThread = null;
	private static TaskManager sInstance = null;
	
	public static TaskManager instance() {
		if (sInstance == null) {
			sInstance = new TaskManager();
		}
		return sInstance;
	}

	public TaskManager() {
		mEvents = new LinkedList<Runnable>();
	}

	public void queueEvent(Runnable event) {
		start();
		synchronized (mLock) {
			mEvents.add(event);
			mLock.notify();
		}
	}
	
	public void waitDone(){
		stop();
	}

	private void start() {
		if (mThread == null) {
			mIsRunning = true;
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	private void stop() {
		if (mIsRunning) {
			synchronized (mLock) {
				mIsRunning = false;
				mLock.notify();
			}
		}
		
		// The loop runs until a join succeeds, so an interrupt of the caller is printed and the
		// join is retried rather than leaving the worker behind.
		while (mThread != null) {
			try {
				mThread.join();
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		while (mIsRunning || !mEvents.isEmpty()) {
			synchronized (mLock) {
				while (mEvents.isEmpty() && mIsRunning) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			Runnable task = null;
			synchronized (mLock) {
				task = mEvents.poll();
			}

			if (task != null) {
				task.run();
			}
		}
	}
}
