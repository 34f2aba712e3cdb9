/*
 * A Runnable base whose subclasses must implement run themselves.
 */
package com.syrerel.common.util;

public abstract class ThreadPoolTask implements Runnable {
	@Override
	public abstract void run();
}
