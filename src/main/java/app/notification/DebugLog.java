/*
 * Accumulates text lines and stack traces in one in-memory buffer that getLog returns whole.
 * logException frames each trace with ">>> " and "<<<" and skips a trace equal to any of the 64
 * most recently logged. Every method synchronizes on the instance, so calls from different threads
 * don't interleave.
 */
package app.notification;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DebugLog {
	private StringBuilder buffer = new StringBuilder();
	private final List recentTraces = new ArrayList();
	
	public synchronized void append(String s) {

		buffer.append(s);
		buffer.append("\n");
		
		// Past one million characters the whole buffer is discarded, not trimmed; clear leaves
		// recentTraces intact, so earlier traces are still deduplicated.
		if (buffer.length() > 1000000) {
			Log.w("DebugHelper", "Debug log overflowed. Resetting...");
			clear();
		}
	}
		
	public synchronized void logException(Throwable throwable) {
		StringWriter ew = new StringWriter();
		PrintWriter stackWriter = new PrintWriter(ew);
		throwable.printStackTrace(stackWriter);
		
		//Prevent repeated values from being added
		String trace = ew.toString();
		for (Object recentTrace : recentTraces) {
			if (trace.equals(recentTrace)) {
				return;
			}
		}
		
		recentTraces.add(trace);
		// Dropping the oldest keeps at most 64 traces for the duplicate check.
		if (recentTraces.size() > 64)
			recentTraces.remove(0);
		
		buffer.append(">>> ");
		buffer.append(trace);
		
		if (throwable.getCause() != null) {
			// Empties the shared writer so only the direct cause's trace is appended, once more,
			// after the main trace.
			ew.getBuffer().setLength(0);
			throwable.getCause().printStackTrace(stackWriter);
			buffer.append(ew.toString());
		}
		
		buffer.append("<<<\n");
	}
		
	public synchronized String getLog() {
		return buffer.toString();
	}
	
	public synchronized void clear() {
		buffer = new StringBuilder();
	}
}
