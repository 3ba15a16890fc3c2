/*
 * Starts /usr/sbin/sshd on a free loopback port with chosen options and runs the whole collector
 * through executeV2. Rows are then looked up by key, and cells by column name. The tests cover a
 * daemon with a -f file, one without, where CONFIG_FILE names the files, a very long command line,
 * and refused parameter values. Each test needs sshd at that path and the right to start it.
 */
package any.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.jac.Message;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the collector as the host does, against a real sshd on a loopback port. */
public class OpenSSHV3Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Process sshd;
	private OpenSSHV3 collector = new OpenSSHV3();

	@After
	public void stopSshd() throws Exception {
		// Waiting after destroy makes sure the daemon is gone and its port is free before the next
		// test.
		if (sshd != null) {
			sshd.destroy();
			sshd.waitFor();
		}
	}

	@Test
	public void collectsTheSettingsOfARunningDaemon() throws Exception {
		int port = freePort();
		File config = write("sshd_config", "ListenAddress 127.0.0.1\nPort " + port
				+ "\nPermitRootLogin no\nX11Forwarding yes\nAllowUsers alice bob\n"
				+ "Ciphers aes128-ctr,aes256-ctr\nSubsystem sftp /usr/lib/openssh/sftp-server\n");
		String pid = startSshd(port, "-f", config.getPath());

		Message[] results = collector.executeV2();

		Object[] process = rows(results, "OPENSSH_PROCESSES_V3", 0, pid).get(0);
		// Column 1 of the process row is the id that links it to its file row and its params row.
		Integer fileId = (Integer) process[1];
		assertArrayEquals(new Object[]{fileId, config.getAbsolutePath()},
				rows(results, "OPENSSH_CFGFILES_V3", 0, fileId).get(0));
		Object[] params = rows(results, "OPENSSH_PARAMS_V3", 0, pid).get(0);
		assertEquals(fileId, params[1]);
		assertEquals("no", value(results, params, "PERMIT_ROOT_LOGIN"));
		assertEquals(1, value(results, params, "X11_FORWARDING"));
		// The file sets no MaxAuthTries, so the value is sshd's default of 6.
		assertEquals(6, value(results, params, "MAX_AUTH_TRIES"));
		assertArrayEquals(new Object[]{pid, "" + fileId, "127.0.0.1", "" + port},
				rows(results, "OPENSSH_PORT_ADDRESS_V3", 0, pid).get(0));
		assertEquals(Arrays.asList("alice", "bob"), column(rows(results, "OPENSSH_ALLOW_USERS_V3", 0, pid), 2));
		assertEquals(Arrays.asList("aes128-ctr", "aes256-ctr"), column(rows(results, "OPENSSH_CIPHERS_V3", 0, pid), 2));
		assertArrayEquals(new Object[]{pid, "" + fileId, "sftp", "/usr/lib/openssh/sftp-server"},
				rows(results, "OPENSSH_SUBSYSTEM_V3", 0, pid).get(0));
	}

	@Test
	public void reportsTheDefinedLocationsWhenTheDaemonHasNoFile() throws Exception {
		int port = freePort();
		String pid = startSshd(port, "-o", "ListenAddress=127.0.0.1");
		File first = write("first_config", "MaxAuthTries 3\n");
		File second = write("second_config", "MaxAuthTries 4\n");
		// Set after sshd starts and before executeV2, which reads them.
		parameter("PRECEDENCE_ORDER", "supercede");
		parameter("CONFIG_FILE", first.getPath(), second.getPath());

		Message[] results = collector.executeV2();

		assertNull(rows(results, "OPENSSH_PROCESSES_V3", 0, pid).get(0)[1]);
		assertArrayEquals(new Object[]{pid, null, "127.0.0.1", "" + port},
				rows(results, "OPENSSH_PORT_ADDRESS_V3", 0, pid).get(0));
		File[] files = {first, second};
		for (int i = 0; i < files.length; i++) {
			Object id = rows(results, "OPENSSH_CFGFILES_V3", 1, files[i].getAbsolutePath()).get(0)[0];
			// The first file gives 3 and the second 4, so each file has its own params row, found
			// through the id of its file row.
			assertEquals(3 + i, value(results, rows(results, "OPENSSH_PARAMS_V3", 1, id).get(0), "MAX_AUTH_TRIES"));
		}
	}

	/**
	 * The timeout fails the test if reading the collector's output blocks instead of ending.
	 */
	@Test(timeout = 30000)
	public void readsAScriptOutputLargerThanThePipeHolds() throws Exception {
		List<String> options = new ArrayList<>(Arrays.asList("-o", "ListenAddress=127.0.0.1"));
		// 3000 pairs add 6000 arguments to the command line.
		for (int i = 0; i < 3000; i++)
			options.addAll(Arrays.asList("-o", "PermitRootLogin=no"));
		String pid = startSshd(freePort(), options.toArray(new String[0]));

		Message[] results = collector.executeV2();

		assertEquals("no", value(results, rows(results, "OPENSSH_PARAMS_V3", 0, pid).get(0), "PERMIT_ROOT_LOGIN"));
	}

	@Test
	public void refusesIncorrectParameterValues() {
		parameter("PRECEDENCE_ORDER", "sideways");
		Message[] results = collector.executeV2();
		assertEquals(1, results.length);
		Message error = results[0];
		assertEquals("HCVHC0030E", error.getMessageId());
		assertArrayEquals(new Object[]{"sideways", "PRECEDENCE_ORDER"}, error.getArgs());

		// A fresh collector, so the refused PRECEDENCE_ORDER value does not remain.
		collector = new OpenSSHV3();
		// Eleven values are more than CONFIG_FILE takes, so the collector answers with the same
		// error for that parameter.
		parameter("CONFIG_FILE", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
		error = collector.executeV2()[0];
		assertEquals("HCVHC0030E", error.getMessageId());
		assertEquals("CONFIG_FILE", error.getArgs()[1]);
	}

	private void parameter(String name, String... values) {
		collector.getParameterValues().put(name, new Vector(Arrays.asList(values)));
	}

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return so sshd can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts sshd in the foreground and waits until it listens; returns its pid. */
	private String startSshd(int port, String... options) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/sbin/sshd", "-D", "-p", "" + port));
		command.addAll(Arrays.asList(options));
		// inheritIO sends sshd's output to the test's own output, leaving no pipe to drain.
		sshd = new ProcessBuilder(command).inheritIO().start();
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				// With -D sshd stays in the foreground, so this is the daemon's own pid.
				return "" + sshd.pid();
			} catch (java.io.IOException e) {
				// Up to 101 tries 100 ms apart, about 10 s; a daemon that has already exited fails
				// at once with the connection error.
				if (i == 100 || !sshd.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	private static Message table(Message[] results, String name) {
		for (int i = 0; i < results.length; i++)
			if (name.equals(results[i].getTableName()))
				return results[i];
		throw new AssertionError("no table " + name + " in " + Arrays.toString(results));
	}

	/** The rows of a table whose column at that index holds the key. */
	private static List<Object[]> rows(Message[] results, String name, int index, Object key) {
		Vector data = table(results, name).getDataVector();
		List<Object[]> rows = new ArrayList<>();
		// Starts at 1 since row 0 holds the column names, which value reads.
		for (int i = 1; i < data.size(); i++)
			if (key.toString().equals(String.valueOf(((Object[]) data.get(i))[index])))
				rows.add((Object[]) data.get(i));
		return rows;
	}

	private static Object value(Message[] results, Object[] row, String column) {
		Object[] names = (Object[]) table(results, "OPENSSH_PARAMS_V3").getDataVector().get(0);
		return row[Arrays.asList(names).indexOf(column)];
	}

	private static List<Object> column(List<Object[]> rows, int index) {
		List<Object> values = new ArrayList<>();
		for (Object[] row : rows)
			values.add(row[index]);
		return values;
	}
}
