/*
 * Refreshes a display on a schedule. The constructor starts a background thread that waits until
 * updates are enabled and the period has passed since the target's last update time. It then runs
 * the target's updateDisplay on the Swing event thread and waits for it to finish. setEnabled and
 * setPeriod change state under the object's lock and wake the thread so it recomputes its wait.
 */
package icecube.display;

import java.awt.EventQueue;
import java.util.Calendar;

//----------------------------
// class MultimonDisplayUpdater
//----------------------------

public class MultimonDisplayUpdater implements Runnable {
private Thread updaterThread = null;
private Updateable target = null;
private long milliseconds;
private boolean enabled = false;

public MultimonDisplayUpdater(Updateable target, double period) { 
	this.target = target;
	this.milliseconds = (long) (period * 1000);
	updaterThread = new Thread(this, "MultimonDisplayUpdater");
	updaterThread.start();
}

public void run() {
	while (true) {
		// the update runs without the lock, so that the event thread can
		// call setEnabled or setPeriod while an update waits for it
		synchronized (this) {
			long nextUpdateTime = target.getLastUpdateTime() + milliseconds;
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (!enabled) {
				try {
					wait();
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
			if (nextUpdateTime > currentTime) {
				try {
					// Any wake-up, timeout or interrupt restarts the loop, so the deadline is
					// always recomputed from current state.
					wait(nextUpdateTime - currentTime);
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
		try {
			// Blocks until the update finishes, so the next deadline uses a fresh last-update
			// time; failures are ignored and the loop goes on.
			EventQueue.invokeAndWait(updater);
		} catch (Exception e) {
			// Updating failed.
		}
	}
}

public synchronized void setEnabled(boolean enabled) {
	this.enabled = enabled;
	notifyAll();
}

public synchronized void setPeriod(double period) {
	this.milliseconds = (long) (period * 1000);
	notifyAll();
}

private Updater updater = new Updater();

private class Updater implements Runnable {
	public void run() {target.updateDisplay();}
}

} // class MultimonDisplayUpdater
