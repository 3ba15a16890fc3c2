/*
 * Models one running sshd from its pid and command line. determinInitialOptions must run first: it
 * stores the executable and the options as this object's own settings and may attach the file
 * named by -f. getCfgFromStartupDir relies on that executable. The attached file becomes next, so
 * lookups go command line, file, defaults, and processCfgFile fills that file.
 */
package any.any.OpenSSH;

import any.common.Logger;

import com.ibm.jac.CollectorV2;

import java.io.File;
import java.util.Map;

/**
 * A running sshd daemon: its options read from its command line as sshd reads them, then its
 * config file, then sshd's defaults.
 */
public class SSHProcess extends SSHCfgParams {
	/** sshd's options that take an argument; the others are flags. */
	private static final String ARGUMENT_OPTIONS = "fpohgkbcCEu";
	private static final String FLAG_OPTIONS = "46DdiqetTGrRV";

	private Logger log = new Logger(this);
	private String ppid;
	private String executable;
	private SSHCfgFile cfgFile;

	public SSHProcess(String pid, String ppid, String cmdLine) {
		super("command line");
		this.ppid = ppid;
		properties.put("processpid", pid);
		properties.put("processcommand", cmdLine);
	}

	public String getPid() {
		return getSingleProperty("processpid");
	}

	public String getPpid() {
		return ppid;
	}

	public String getCmdLine() {
		return getSingleProperty("processcommand");
	}

	/**
	 * Reads the executable, the first token or the second after a process title "sshd:", and the
	 * options that follow it up to the first token that is no option. Returns 0 where sshd would
	 * refuse them, or where -f names a file that does not exist; else 1.
	 */
	public int determinInitialOptions(Map files_map) {
		String cmdLine = getCmdLine();
		String[] tokens = cmdLine.trim().split("\\s+");
		int i = "sshd:".equals(tokens[0]) && tokens.length > 1 ? 1 : 0;
		executable = tokens[i];
		// Put before the options are read, so both always exist as own settings and -D, -d, -i or
		// -q only overwrite them.
		properties.put("isdeamon", "1");
		properties.put("islogging", "1");

		// Options end at the first token that does not start with '-', or at a lone "-"; in "-g 2m
		// [listener] ..." reading stops at "[listener]".
		for (i++; i < tokens.length && tokens[i].startsWith("-") && tokens[i].length() > 1; i++) {
			for (int j = 1; j < tokens[i].length(); j++) {
				char option = tokens[i].charAt(j);
				if (FLAG_OPTIONS.indexOf(option) != -1) {
					if (option == '4' || option == '6')
						properties.put("ipvxonly", option == '4' ? "inet" : "inet6");
					else if (option == 'D' || option == 'd' || option == 'i')
						properties.put("isdeamon", "0");
					else if (option == 'q')
						properties.put("islogging", "0");
					// A flag leaves the rest of the token to be read, so "-Dp2222" is -D followed
					// by -p 2222.
					continue;
				}
				if (ARGUMENT_OPTIONS.indexOf(option) == -1) {
					log.error("Unknown option -" + option + " in: " + cmdLine);
					return 0;
				}
				// The argument is the rest of the token, else the next token, which i then skips;
				// "-f path" and "-fpath" read alike.
				String argument = j + 1 < tokens[i].length() ? tokens[i].substring(j + 1)
						: ++i < tokens.length ? tokens[i] : null;
				if (argument == null) {
					log.error("Option -" + option + " without its argument in: " + cmdLine);
					return 0;
				}
				if (option == 'f') {
					File file = new File(argument);
					if (!file.isFile()) {
						log.error("Config file " + argument + " does not exist, in: " + cmdLine);
						return 0;
					}
					// Through files_map, processes that name the same file share one SSHCfgFile
					// and its id.
					attachCfgFile(cfgFileFor(file.getAbsolutePath(), files_map));
				} else if (option == 'o') {
					String[] entry = parseLine(argument);
					if (entry[1].length() == 0) {
						log.error("Option -o " + argument + " without a value in: " + cmdLine);
						return 0;
					}
					add(entry[0], entry[1]);
				} else if (option == 'p')
					add("port", argument);
				else if (option == 'h')
					add("hostkey", argument);
				else if (option == 'g')
					add("logingracetime", argument);
				else if (option == 'k')
					add("keyregenerationinterval", argument);
				else if (option == 'b')
					add("serverkeybits", argument);
				// An option with an argument uses up the rest of the token; the arguments of -c,
				// -C, -E and -u are read but not kept.
				break;
			}
		}
		return 1;
	}

	public boolean hasCfgFile() {
		return cfgFile != null;
	}

	/**
	 * The config file of the daemon's installation: <prefix>/etc/sshd_config, else
	 * <prefix>/etc/ssh/sshd_config, where <prefix> is the folder above the executable's.
	 */
	public SSHCfgFile getCfgFromStartupDir(Map files_map) {
		// Example: /usr/sbin/sshd gives the prefix /usr and tries /usr/etc/sshd_config, then
		// /usr/etc/ssh/sshd_config. A bare "sshd" has no parent folder and gives null.
		File folder = new File(executable).getParentFile();
		File prefix = folder == null ? null : folder.getParentFile();
		if (prefix == null)
			return null;
		String[] candidates = {"etc/sshd_config", "etc/ssh/sshd_config"};
		for (int i = 0; i < candidates.length; i++) {
			File file = new File(prefix, candidates[i]);
			if (file.isFile())
				return cfgFileFor(file.getAbsolutePath(), files_map);
		}
		return null;
	}

	/** The entry of files_map for that path, put there when it is new. */
	private static SSHCfgFile cfgFileFor(String absolutePath, Map files_map) {
		SSHCfgFile file = (SSHCfgFile) files_map.get(absolutePath);
		if (file == null)
			files_map.put(absolutePath, file = new SSHCfgFile(absolutePath));
		return file;
	}

	public void attachCfgFile(SSHCfgFile cfgFile) {
		this.cfgFile = cfgFile;
		next = cfgFile;
	}

	public void processCfgFile(CollectorV2 collector) {
		// Needs an attached file, as hasCfgFile reports.
		cfgFile.getInfoFromFile(collector);
	}
}
