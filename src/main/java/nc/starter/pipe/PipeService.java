/*
 * Java side of a native named-pipe bridge. The no-argument constructor starts InitThread, which
 * loads the library and calls create; the boolean constructor loads the library from the library
 * path only when asked. Messages reach Java through the static printMessage, which keeps only the
 * latest value in a shared list that getCommand waits on and drains. setInitilFinish raises a flag
 * that printMessage polls for waitWndReady messages.
 */
package nc.starter.pipe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PipeService {

	/**
	 * Shared by all instances; only setInitilFinish sets it, and nothing here resets it.
	 */
	private static AtomicBoolean isInitialFinish = new AtomicBoolean(false);
	private static LinkedList<String> list = new LinkedList<String>();

	public PipeService() {
		new InitThread(this).start();
	}

	public PipeService(boolean loadFromLocal) {
		if (loadFromLocal) {
			System.loadLibrary("PipeDll");
		}
	}

	public int initIPC(String pipeName) {
		return create(pipeName, this);
	}

	public native int create(String pipeName, PipeService service);

	public native boolean sendMsg(byte[] inMsg, byte[] outMsg);

	public native boolean postMsg(byte[] msg);

	public native boolean close();

	public void onReceiveMessage(byte[] inMsg, byte[] outMsg) {
		String result = new String(inMsg);
		System.out.println(result);
	}

	public static int printMessage(String value) {
		System.out.println(value);
		synchronized (list) {
			list.clear();
			list.add(value);
			list.notifyAll();
		}
		if (value != null && value.contains("waitWndReady")) {
			System.out.println("Receive waitWndReady message");
			// Up to four checks about 500 ms apart; if the flag is set 700 ms in, the third check
			// succeeds and prints retry 2. The method returns 0 either way.
			int retry = 4;
			while (retry > 0) {
				if (isInitialFinish.get()) {
					System.out.println("Viewer is ready in " + retry);
					return 0;
				} else {
					System.out.println("wait for viewer ready times : "
							+ retry);
				}
				retry--;
				waits(500);
			}
		}
		return 0;
	}

	private static void waits(long millseconds) {
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}

	public void setInitilFinish() {
		isInitialFinish.set(true);
		System.out.println("Viewer initial finished");
	}

	public List<String> getCommand() {
		List<String> copy = null;
		synchronized (list) {
			// Waiting in a loop rather than once guards against spurious wakeups.
			while (list.isEmpty()) {
				try {
					list.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			list.notifyAll();
			copy = new ArrayList<String>(list);
			list.clear();
		}
		return copy;
	}
}
