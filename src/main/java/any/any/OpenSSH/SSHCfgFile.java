/*
 * Reads one sshd_config file into the settings that SSHCfgParams keeps, so a process whose chain
 * points here answers from the file and then from sshd's defaults. The constructor stores the path
 * and a numeric id as the file's own properties. getInfoFromFile then parses the lines once and
 * reports through the collector a missing file, an entry without a value, or a read error.
 */
package any.any.OpenSSH;

import any.common.CollectorException;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * One sshd_config file, known by its absolute path and by an id that differs for each file.
 */
public class SSHCfgFile extends SSHCfgParams {
	/**
	 * Shared by all instances, so ids run 1, 2, 3 in order of construction across the whole run.
	 */
	private static int lastId = 0;
	private boolean read = false;

	public SSHCfgFile(String absolutePath) {
		super(absolutePath);
		properties.put("cfgfilelocation", absolutePath);
		properties.put("cfgfileid", String.valueOf(++lastId));
	}

	/**
	 * Reads the file once, as sshd does: comments and blank lines are skipped, and the lines from
	 * the first Match on belong to that block and are not read.
	 */
	public void getInfoFromFile(CollectorV2 collector) {
		if (read)
			return;
		// Set before the existence check, so a missing file is reported once even when several
		// processes share this object.
		read = true;
		File file = new File(origin);
		if (!file.exists()) {
			collector.logMessage("HCVHC0011W", CollectorException.COMMON_MESSAGE_CATALOG,
					"File {0} does not exist.", new Object[]{origin});
			return;
		}
		try {
			// ISO-8859-1 maps every byte to a character, so no byte sequence makes the read fail
			// while decoding.
			Iterator lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1).iterator();
			while (lines.hasNext()) {
				String line = ((String) lines.next()).trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] entry = parseLine(line);
				if ("match".equals(entry[0]))
					break;
				if (entry[1].length() == 0)
					collector.logMessage("HCVHC0028W", CollectorException.COMMON_MESSAGE_CATALOG,
							"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}",
							new Object[]{origin, line});
				else
					add(entry[0], entry[1]);
			}
		} catch (IOException e) {
			collector.logMessage("HCVHC0013E", CollectorException.COMMON_MESSAGE_CATALOG,
					"An error occurred when attempting to read the output from the following executable file: {0}.",
					new Object[]{origin});
		}
	}

	public String toString() {
		return origin;
	}
}
