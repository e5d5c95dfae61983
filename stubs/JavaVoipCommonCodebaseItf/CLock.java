// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/** The engine's global lock: one reentrant lock shared by the app and the engine. */
public class CLock {
	private static final CLock instance = new CLock();
	private final ReentrantLock lock = new ReentrantLock();

	public static CLock getInstance() {
		return instance;
	}

	public void myLock() {
		lock.lock();
	}

	public void myUnlock() {
		lock.unlock();
	}

	public boolean isHeldByCurrentThread() {
		return lock.isHeldByCurrentThread();
	}
}
