/*
 * Each level method goes through write, which picks the stream at call time, so setAppendToStdout
 * takes effect from the next line on.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Writes each line with its level and the owner's class name, on standard error, or on standard
 * output once setAppendToStdout(true) was called.
 */
public class Logger {
	private Object owner;
	private boolean appendToStdout = false;

	public Logger(Object owner) {
		this.owner = owner;
	}

	public void setAppendToStdout(boolean appendToStdout) {
		this.appendToStdout = appendToStdout;
	}

	public void debug(String message) {
		write("DEBUG", message);
	}

	public void info(String message) {
		write("INFO", message);
	}

	public void warn(String message) {
		write("WARN", message);
	}

	public void error(String message) {
		write("ERROR", message);
	}

	private void write(String level, String message) {
		PrintStream out = appendToStdout ? System.out : System.err;
		out.println(level + " " + owner.getClass().getName() + ": " + message);
	}

	public void logCollectorEntryInformation() {
		// Only an owner that is a collector has a release and a description to report; any other
		// owner logs nothing here.
		if (owner instanceof CollectorV2) {
			CollectorV2 collector = (CollectorV2) owner;
			info("Collector " + owner.getClass().getName() + " release " + collector.getReleaseNumber()
					+ ": " + collector.getDescription());
		}
	}

	public void logResultMessages(Message[] messages) {
		// Prints the table name, then every row of its data vector, including the first row, which
		// the tests read as column names; each row must be an Object[].
		for (int i = 0; i < messages.length; i++) {
			info("Table " + messages[i].getTableName());
			Iterator rows = messages[i].getDataVector().iterator();
			while (rows.hasNext())
				info(Arrays.toString((Object[]) rows.next()));
		}
	}
}
