/*
 * Keeps two Runnable lists keyed by "beforeLogout" and "afterLogout" and runs one of them on
 * request. add, remove and run silently ignore any other key. A Runnable added twice runs twice,
 * and remove drops only its first occurrence.
 */
package nc.uclient.starter;

import java.awt.event.WindowAdapter;
import java.util.ArrayList;

import org.pellero.launcher.RunableManager;

public class WindowEventProcessor extends WindowAdapter implements
		RunableManager {
	private ArrayList<Runnable> bfLogouts = new ArrayList<Runnable>();

	private ArrayList<Runnable> afLogouts = new ArrayList<Runnable>();

	public WindowEventProcessor() {
	}

	@Override
	public void add(String feature, Runnable r) {
		ArrayList<Runnable> rs = "beforeLogout".equals(feature) ? bfLogouts
				: "afterLogout".equals(feature) ? afLogouts : null;
		if (rs != null) {
			rs.add(r);
		}
	}

	@Override
	public void remove(String feature, Runnable r) {
		ArrayList<Runnable> rs = "beforeLogout".equals(feature) ? bfLogouts
				: "afterLogout".equals(feature) ? afLogouts : null;

		if (rs != null) {
			rs.remove(r);
		}

	}

	public void run(String feature) {
		ArrayList<Runnable> rs = "beforeLogout".equals(feature) ? bfLogouts
				: "afterLogout".equals(feature) ? afLogouts : null;
		if (rs == null) {
			return;
		}
		// Runs in insertion order on the caller's thread. The size is re-read on each pass, so a
		// Runnable added to this list during the loop also runs, and an exception from one stops
		// the rest.
		for (int i = 0; i < rs.size(); i++) {
			Runnable r = rs.get(i);

			r.run();
		}
	}
}
