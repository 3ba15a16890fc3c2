/*
 * Parses a temporary sshd_config through SSHCfgFile and checks the normalized values, their
 * origins, the list rules, the fallback to defaults, and the pairing of listen addresses with
 * ports.
 */
package any.any.OpenSSH;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import any.any.OpenSSHV3;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSHCfgParamsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheFileAsSshdDoes() throws Exception {
		File file = folder.newFile("sshd_config");
		// The commented line is skipped and the second PermitRootLogin is ignored. YES becomes 1,
		// 1h30m becomes 5400, and the Banner inside the Match block is never read.
		Files.write(file.toPath(), ("# PermitRootLogin yes\n\nPermitRootLogin no\npermitrootlogin yes\n"
				+ "MaxAuthTries=4\nX11Forwarding YES\nPasswordAuthentication no\nLoginGraceTime 1h30m\n"
				+ "Port 2200\nPort 2201\nAllowUsers alice bob\nAllowUsers carol\n"
				+ "Ciphers aes128-ctr,aes256-ctr\nCiphers aes192-ctr\nSubsystem sftp internal-sftp -l INFO\n"
				+ "Match User dave\n\tBanner /etc/dave\n").getBytes());
		OpenSSHV3 collector = new OpenSSHV3();
		SSHCfgFile cfgFile = new SSHCfgFile(file.getAbsolutePath());
		cfgFile.getInfoFromFile(collector);

		// No entry lacks a value, so getInfoFromFile reports nothing.
		assertTrue(collector.getLogMessages().isEmpty());
		assertEquals("no", cfgFile.getSingleProperty("permitrootlogin"));
		assertEquals(file.getAbsolutePath(), cfgFile.getPropertyOrigin("permitrootlogin"));
		assertEquals("4", cfgFile.getSingleProperty("maxauthtries"));
		assertEquals("1", cfgFile.getSingleProperty("x11forwarding"));
		assertEquals("0", cfgFile.getSingleProperty("passwordauthentication"));
		assertEquals("5400", cfgFile.getSingleProperty("logingracetime"));
		assertNull(cfgFile.getSingleProperty("banner"));
		// Absent from the file, so it comes from the defaults, where "Compression yes" was kept as
		// "1".
		assertEquals("1", cfgFile.getSingleProperty("compression"));
		assertEquals("default", cfgFile.getPropertyOrigin("compression"));
		assertEquals(Arrays.asList("2200", "2201"), cfgFile.getArray("port"));
		assertEquals(Arrays.asList("alice", "bob", "carol"), cfgFile.getArray("allowUsers"));
		assertEquals(Arrays.asList("aes128-ctr", "aes256-ctr"), cfgFile.getArray("ciphers"));
		assertArrayEquals(new String[]{"sftp", "internal-sftp -l INFO"}, (String[]) cfgFile.getArray("subsystem").get(0));
		// No source has it, and the defaults' null next ends the lookup with null.
		assertNull(cfgFile.getArray("denyUsers"));
	}

	@Test
	public void pairsListenAddressesWithPorts() {
		List pairs = SSHCfgParams.getAllListenAddressPort(new ArrayList(Arrays.asList("2222", "2223")),
				new ArrayList(Arrays.asList("[::1]:2022", "10.0.0.1:2023", "10.0.0.2", "fe80::1")));
		String[][] expected = {{"::1", "2022"}, {"10.0.0.1", "2023"}, {"10.0.0.2", "2222"},
				{"10.0.0.2", "2223"}, {"fe80::1", "2222"}, {"fe80::1", "2223"}};
		assertArrayEquals(expected, pairs.toArray());

		String[] none = (String[]) SSHCfgParams.getAllListenAddressPort(null, null).get(0);
		// The same object, not just an equal one, since both are the same interned literal.
		assertSame("!default IP!", none[0]);
		assertEquals("22", none[1]);
	}
}
