/*
 * Lists the sshd_config paths to try when a daemon names none: on Windows one path under the
 * folder given to setWinHomDir, elsewhere four fixed Unix paths in the listed order.
 */
package any.any.OpenSSH;

import java.util.Arrays;
import java.util.Vector;

/**
 * The platform and the defined locations of sshd_config.
 */
public class OpenSSHUtils {
	/** The OpenSSH installation folder that the Windows script names. */
	private static String winHomDir = "";

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static void setWinHomDir(String dir) {
		winHomDir = dir;
	}

	/** A new Vector at each call, since callers add to it. */
	public static Vector getDefaultCfgFiles() {
		Vector files = new Vector();
		// isWindows reads os.name at each call, so on Windows setWinHomDir has to come first for
		// the path to hold the folder.
		if (isWindows())
			files.add(winHomDir + "\\etc\\sshd_config");
		else
			files.addAll(Arrays.asList("/etc/ssh/sshd_config", "/etc/sshd_config",
					"/usr/local/etc/sshd_config", "/opt/ssh/etc/sshd_config"));
		return files;
	}
}
