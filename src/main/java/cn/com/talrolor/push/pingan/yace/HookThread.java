/*
 * Thread base whose subclasses poll the volatile stop flag that close() sets.
 */
package cn.com.talrolor.push.pingan.yace;

/**
 * 多线程控制退出
 *
 */
public class HookThread extends Thread {

	protected volatile boolean stop = false;
	protected boolean down = false;

	public void close() {
		stop = true;
	}

	public boolean isDown() {
		return down;
	}

}
