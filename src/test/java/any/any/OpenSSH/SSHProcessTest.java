/*
 * Tests determinInitialOptions on sshd command lines. One mixes flags, joined and separate
 * arguments and a config file, and is checked after the file is read. Several others are ones sshd
 * would refuse, and each must return 0.
 */
package any.any.OpenSSH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import any.any.OpenSSHV3;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSHProcessTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheCommandLineBeforeTheFile() throws Exception {
		File file = folder.newFile("sshd_config");
		Files.write(file.toPath(), ("Port 2200\nListenAddress 10.0.0.1:2300\nListenAddress 10.0.0.2\n"
				+ "PermitRootLogin yes\nMaxAuthTries 4\nHostKey /file/key\n").getBytes());
		Map files_map = new HashMap();
		// The "sshd:" title puts the executable second, and reading stops at "[listener]".
		SSHProcess process = new SSHProcess("12", "1", "sshd: /usr/sbin/sshd -Dp2222 -f " + file.getPath()
				+ " -p 2223 -oPermitRootLogin=no -h /cmd/key -g 2m [listener] 0 of 10-100 startups");

		assertEquals(1, process.determinInitialOptions(files_map));
		// The file is stored under its absolute path.
		assertSame(files_map.get(file.getAbsolutePath()), files_map.values().iterator().next());
		process.processCfgFile(new OpenSSHV3());

		assertEquals("no", process.getSingleProperty("permitrootlogin"));
		assertEquals("command line", process.getPropertyOrigin("permitrootlogin"));
		assertEquals("4", process.getSingleProperty("maxauthtries"));
		assertEquals("120", process.getSingleProperty("logingracetime"));
		assertEquals("0", process.getSingleProperty("isdeamon"));
		assertEquals(file.getAbsolutePath(), process.getSingleProperty("cfgfilelocation"));
		// The file's address with its own port keeps 2300. The other address takes the command
		// line's ports 2222 and 2223, which replace the file's Port 2200.
		assertArrayEquals(new String[][]{{"10.0.0.1", "2300"}, {"10.0.0.2", "2222"}, {"10.0.0.2", "2223"}},
				SSHCfgParams.getAllListenAddressPort(process.getArray("port"), process.getArray("listenAddres")).toArray());
		// Host keys merge, the command line's first.
		assertEquals(Arrays.asList("/cmd/key", "/file/key"), process.getArray("hostKeys"));
	}

	@Test
	public void dropsWhatSshdWouldRefuse() {
		// An unknown option, -p without its argument, -o without a value, and -f naming a file
		// that does not exist.
		String[] commandLines = {"/usr/sbin/sshd -D -x", "/usr/sbin/sshd -D -p", "/usr/sbin/sshd -o Port",
				"/usr/sbin/sshd -f " + new File(folder.getRoot(), "missing").getPath()};
		for (int i = 0; i < commandLines.length; i++)
			assertEquals(commandLines[i], 0, new SSHProcess("12", "1", commandLines[i]).determinInitialOptions(new HashMap()));
	}
}
