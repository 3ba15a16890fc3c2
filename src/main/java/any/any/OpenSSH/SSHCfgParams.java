/*
 * Holds one source's sshd settings and chains sources: a key missing from properties or arrays is
 * asked of next, so a process asks its command line, then its attached file, then a shared
 * defaults object whose next is null. add normalizes each keyword on the way in. KEYS renames some
 * keys, line lists accumulate, and comma lists keep their first line. Times become seconds, and
 * yes/no become 1/0 except in string columns. For a single property the first value stands.
 */
package any.any.OpenSSH;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the settings of one source, a command line or a config file, and answers each property
 * from it first, then from the next source: the attached config file, then sshd's defaults.
 */
public class SSHCfgParams implements ReadableSSHCfgParams {
	/**
	 * A compile-time constant, so it is interned and is the same object as an equal literal
	 * anywhere else.
	 */
	private static final String DEFAULT_IP = "!default IP!";
	/** Keywords kept under another name than their lowercased one. */
	private static final Hashtable KEYS = new Hashtable();
	/** Lists of which every line adds: a subsystem's name and command, or values parted by white space. */
	private static final List LINE_LISTS = Arrays.asList("port", "listenAddres", "allowUsers",
			"denyUsers", "allowGroups", "denyGroups", "enviro", "hostKeys", "subsystem");
	/** Lists of which only the first line counts, parted by commas. */
	private static final List COMMA_LISTS = Arrays.asList("ciphers", "MACS", "protocol");
	private static final List TIMES = Arrays.asList("logingracetime", "clientaliveinterval",
			"keyregenerationinterval");
	/** Properties of the string columns; the others take yes as 1 and no as 0. */
	private static final List STRINGS = Arrays.asList("authorizedkeysfile", "banner", "loglevel",
			"maxstartups", "permitrootlogin", "pidfile", "syslogfacility", "xauthlocation", "ipvxonly");
	/**
	 * Group 1 is the keyword, up to white space or '='; then come white space, at most one '=',
	 * more white space, and the rest as group 2. "MaxAuthTries=4" gives {MaxAuthTries, 4}.
	 */
	private static final Pattern LINE = Pattern.compile("([^\\s=]*)\\s*=?\\s*(.*)");
	private static final Pattern TIME = Pattern.compile("(\\d+)([smhdw]?)", Pattern.CASE_INSENSITIVE);
	/**
	 * Seconds per unit, indexed by the unit's place in "smhdw"; no unit gives index 0, which is
	 * seconds.
	 */
	private static final long[] TIME_UNITS = {1, 60, 3600, 86400, 604800};
	/**
	 * Built while DEFAULTS is still null, so its constructor sets next to null and this object
	 * ends every chain. It is declared after the lists that add uses and before the static block
	 * that fills it; that order of initialization is needed.
	 */
	private static final SSHCfgParams DEFAULTS = new SSHCfgParams("default");

	static {
		String[] keys = {"challengeresponseauthentication", "challengeresponseauth",
				"addressfamily", "ipvxonly", "listenaddress", "listenAddres", "allowusers", "allowUsers",
				"denyusers", "denyUsers", "allowgroups", "allowGroups", "denygroups", "denyGroups",
				"macs", "MACS", "acceptenv", "enviro", "hostkey", "hostKeys"};
		for (int i = 0; i < keys.length; i += 2)
			KEYS.put(keys[i], keys[i + 1]);

		String[] defaults = {"AllowTcpForwarding yes", "AuthorizedKeysFile .ssh/authorized_keys",
				"ChallengeResponseAuthentication yes", "ClientAliveInterval 0", "ClientAliveCountMax 3",
				"Compression yes", "GatewayPorts no", "GSSAPIAuthentication no",
				"GSSAPICleanupCredentials yes", "HostbasedAuthentication no", "IgnoreRhosts yes",
				"IgnoreUserKnownHosts no", "KerberosAuthentication no", "KerberosGetAFSToken no",
				"KerberosOrLocalPasswd yes", "KerberosTicketCleanup yes", "KeyRegenerationInterval 3600",
				"LoginGraceTime 120", "LogLevel INFO", "MaxAuthTries 6", "MaxStartups 10",
				"PasswordAuthentication yes", "PermitEmptyPasswords no", "PermitRootLogin yes",
				"PermitUserEnvironment no", "PidFile /var/run/sshd.pid", "PrintLastLog yes",
				"PrintMotd yes", "PubkeyAuthentication yes", "RhostsRSAAuthentication no",
				"RSAAuthentication yes", "ServerKeyBits 768", "ShowPatchLevel no", "StrictModes yes",
				"SyslogFacility AUTH", "TCPKeepAlive yes", "UseDNS yes", "UseLogin no", "UsePAM no",
				"UsePrivilegeSeparation yes", "X11DisplayOffset 10", "X11Forwarding no",
				"X11UseLocalhost yes", "XAuthLocation /usr/X11R6/bin/xauth", "AddressFamily any"};
		// Each default goes through parseLine and add like a file line. So "Compression yes" is
		// kept as "1", "LoginGraceTime 120" as "120", and "AddressFamily any" under ipvxonly.
		for (int i = 0; i < defaults.length; i++) {
			String[] entry = parseLine(defaults[i]);
			DEFAULTS.add(entry[0], entry[1]);
		}
	}

	/**
	 * Checked before next, so a key put here, even by a constructor, hides the same key in later
	 * sources.
	 */
	protected Hashtable properties = new Hashtable();
	protected Hashtable arrays = new Hashtable();
	protected String origin;
	protected SSHCfgParams next;

	protected SSHCfgParams(String origin) {
		this.origin = origin;
		this.next = DEFAULTS;
	}

	public String getSingleProperty(String name) {
		if (properties.containsKey(name) || next == null)
			return (String) properties.get(name);
		return next.getSingleProperty(name);
	}

	public String getPropertyOrigin(String name) {
		if (properties.containsKey(name) || next == null)
			return origin;
		return next.getPropertyOrigin(name);
	}

	/**
	 * Lists of which every line adds come from this source and then the next, so a command line's
	 * host keys stand before the file's; the others, the ports among them, come from the first
	 * source that has them, so that -p replaces the file's Port lines.
	 */
	public AbstractList getArray(String name) {
		AbstractList own = (AbstractList) arrays.get(name);
		AbstractList further = next == null ? null : next.getArray(name);
		if (own == null)
			return further;
		// Example: a command line's -h /cmd/key over a file's HostKey /file/key gives [/cmd/key,
		// /file/key]. A command line's -p 2222 over a file's Port 2200 gives only [2222]. Comma
		// lists such as ciphers are never merged.
		if (further == null || "port".equals(name) || !LINE_LISTS.contains(name))
			return own;
		ArrayList all = new ArrayList(own);
		all.addAll(further);
		return all;
	}

	/** Parts a config line into its lowercased keyword and its arguments, at white space or one '='. */
	protected static String[] parseLine(String line) {
		Matcher m = LINE.matcher(line.trim());
		// group() can only be read after a match attempt; the pattern accepts any text without a
		// line terminator, so this succeeds.
		m.matches();
		return new String[]{m.group(1).toLowerCase(), m.group(2).trim()};
	}

	/** Keeps a keyword's value; for each keyword the first value obtained is used. */
	protected void add(String keyword, String value) {
		// Renames through KEYS first, so "listenaddress" and "hostkey" land on the keys that
		// LINE_LISTS holds.
		String key = KEYS.containsKey(keyword) ? (String) KEYS.get(keyword) : keyword;
		ArrayList list = (ArrayList) arrays.get(key);
		if (LINE_LISTS.contains(key)) {
			if (list == null)
				arrays.put(key, list = new ArrayList());
			// A subsystem keeps its name and the whole rest as one command: "sftp internal-sftp -l
			// INFO" gives {sftp, internal-sftp -l INFO}. copyOf pads a lone name with null.
			if ("subsystem".equals(key))
				list.add(Arrays.copyOf(value.split("\\s+", 2), 2));
			else
				list.addAll(Arrays.asList(value.split("\\s+")));
		} else if (COMMA_LISTS.contains(key)) {
			// A later line finds the list present and is dropped.
			if (list == null)
				arrays.put(key, new ArrayList(Arrays.asList(value.split(","))));
		} else if (!properties.containsKey(key)) {
			if (TIMES.contains(key))
				value = seconds(value);
			else if (!STRINGS.contains(key))
				value = value.equalsIgnoreCase("yes") ? "1" : value.equalsIgnoreCase("no") ? "0" : value;
			properties.put(key, value);
		}
	}

	/** A time as sshd writes it, such as 90, 2m or 1h30m, in seconds; any other value as written. */
	private static String seconds(String value) {
		Matcher m = TIME.matcher(value);
		long seconds = 0;
		int end = 0;
		// Matches must follow each other without a gap from position 0. "1h30m" gives 1·3600 +
		// 30·60 = 5400, with end 5 equal to the length.
		while (m.find() && m.start() == end) {
			seconds += Long.parseLong(m.group(1)) * TIME_UNITS["smhdw".indexOf(m.group(2).toLowerCase())];
			end = m.end();
		}
		// A value not fully covered, such as "1x", whose match ends at 1 of 2, is returned
		// unchanged.
		return end > 0 && end == value.length() ? String.valueOf(seconds) : value;
	}

	/**
	 * Pairs of {address, port}: an address with its own port (host:port, [v6address]:port) keeps
	 * it, any other takes each port; without addresses each port goes with "!default IP!", and
	 * without ports the port is 22.
	 */
	public static AbstractList getAllListenAddressPort(AbstractList ports, AbstractList listenAddresses) {
		List portList = ports == null || ports.isEmpty() ? Arrays.asList("22") : ports;
		List addressList = listenAddresses == null || listenAddresses.isEmpty()
				? Arrays.asList(DEFAULT_IP) : listenAddresses;
		ArrayList pairs = new ArrayList();
		Iterator iter = addressList.iterator();
		while (iter.hasNext()) {
			String address = (String) iter.next();
			String port = null;
			int colon = address.indexOf(':');
			// The address is what lies inside the brackets, and it has its own port only when "]:"
			// follows directly: "[::1]:2022" gives {::1, 2022}.
			if (address.startsWith("[")) {
				int close = address.indexOf(']');
				if (address.startsWith("]:", close))
					port = address.substring(close + 2);
				address = address.substring(1, close);
			} else if (colon != -1 && colon == address.lastIndexOf(':')) {
				port = address.substring(colon + 1);
				address = address.substring(0, colon);
			}
			if (port != null)
				pairs.add(new String[]{address, port});
			else
				for (int i = 0; i < portList.size(); i++)
					pairs.add(new String[]{address, (String) portList.get(i)});
		}
		return pairs;
	}
}
