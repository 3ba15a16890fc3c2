/*
 * Collects the configuration of running sshd daemons into fourteen result tables, one message per
 * table, with each message's first row holding the column names. internalExecute reads the
 * CONFIG_FILE and PRECEDENCE_ORDER parameters and lists sshd processes through findSSHDs, which
 * runs a platform script and parses its output. For each process it then resolves a config file
 * from the command line, the startup directory or the defined locations, and emits that process's
 * rows. files_map, keyed by absolute path, is shared between the process loop and
 * buildAllCfgFiles, and set_files records which files already have a config-file row. Files never
 * attached to an emitted process get their own rows in a second pass.
 */
package any.any;

import any.any.OpenSSH.OpenSSHUtils;
import any.any.OpenSSH.ReadableSSHCfgParams;
import any.any.OpenSSH.SSHCfgFile;
import any.any.OpenSSH.SSHCfgParams;
import any.any.OpenSSH.SSHProcess;
import any.common.CollectorException;
import any.common.CollectorParameter;
import any.common.Logger;
import any.common.ParameterParser;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.CollectorV2.CollectorTable.Column;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class OpenSSHV3 extends CollectorV2 {
	private static final int RELEASE    = 3;
	
	private static final String COMMON_MESSAGE_CATALOG 	          = "com.ibm.jac.msg.CollectorMessages";
	private static final String DESCRIPTION 		              = "Collects the configuration of running ssh deamons";
	private static final String[] COMPATIBLE_OS 		          = {"AIX", "HP-UX", "LINUX", "SUNOS"};
	/**
	 * Relative path, so File.exists and the shell command both resolve it against the JVM's
	 * working directory.
	 */
	private static final String SCRIPT_DIR                        = "scripts/any.any.OpenSSHV3/"; 
	private static final String UNX_SCRIPT_NAME                   = "OpenSSHV3";
	private static final String WIN_SCRIPT_NAME                   = "OpenSSHV3.vbs";
	/**
	 * Referenced by index elsewhere: index 0 supplies the list of config file paths and index 1
	 * the precedence keyword, so the order must stay as is.
	 */
	private static final String[] PARAMETERS					  = {"CONFIG_FILE", 
																 "PRECEDENCE_ORDER"
																};      
	/**
	 * The four precedence values are compared by reference in buildAllCfgFiles, so internalExecute
	 * stores these constant instances rather than the parsed parameter text.
	 */
	private static final String PRECEDENCE_IGNORE     = "ignore";
	private static final String PRECEDENCE_SUPERCEDE  = "supercede";
	private static final String PRECEDENCE_COND_EXTEND  = "conditional";
	private static final String PRECEDENCE_EXTEND     = "extend";
	
	private Logger log = new Logger(this);
	
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}
	
	public String getDescription(){
	    return DESCRIPTION;
	}

	/**
	 * The array order fixed at the end of this method is the index used for messages[] in
	 * internalExecute, for example index 2 for OPENSSH_PARAMS_V3. Each column name is also the
	 * lookup key for a property: lowercased with underscores removed, CLIENT_ALIVE_INTERVAL reads
	 * "clientaliveinterval". Renaming a column therefore changes which value fills it.
	 */
	public CollectorTable[] getTables() {

		//OPENSSH_PROCESSES_V3
		CollectorTable proc_tab = new CollectorTable("OPENSSH_PROCESSES_V3");
		proc_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		proc_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		proc_tab.addColumn(Column.createStringColumn("PROCESS_COMMAND", 512));
		
		//OPENSSH_CFGFILE_V3
		CollectorTable cf_tab = new CollectorTable("OPENSSH_CFGFILES_V3");
		cf_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		cf_tab.addColumn(Column.createStringColumn("CFGFILE_LOCATION", 512));
		
		//OPENSSH_PARAMS_V3
		CollectorTable prms_tab = new CollectorTable("OPENSSH_PARAMS_V3");
		prms_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		prms_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		prms_tab.addColumn(Column.createIntegerColumn("ALLOW_TCP_FORWARDING"));
		prms_tab.addColumn(Column.createStringColumn("AUTHORIZED_KEYS_FILE", 512));
		prms_tab.addColumn(Column.createStringColumn("BANNER", 512));
		prms_tab.addColumn(Column.createIntegerColumn("CHALLENGE_RESPONSE_AUTH"));
		prms_tab.addColumn(Column.createIntegerColumn("CLIENT_ALIVE_INTERVAL"));
		prms_tab.addColumn(Column.createIntegerColumn("CLIENT_ALIVE_COUNT_MAX"));
		prms_tab.addColumn(Column.createIntegerColumn("COMPRESSION"));
		prms_tab.addColumn(Column.createIntegerColumn("GATEWAY_PORTS"));
		prms_tab.addColumn(Column.createIntegerColumn("GSS_API_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("GSS_API_CLEANUP_CREDENTIALS"));
		prms_tab.addColumn(Column.createIntegerColumn("HOSTBASED_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("IGNORE_RHOSTS"));
		prms_tab.addColumn(Column.createIntegerColumn("IGNORE_USER_KNOWN_HOSTS"));
		prms_tab.addColumn(Column.createIntegerColumn("KERBEROS_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("KERBEROS_GET_AFS_TOKEN"));
		prms_tab.addColumn(Column.createIntegerColumn("KERBEROS_OR_LOCAL_PASSWD"));
		prms_tab.addColumn(Column.createIntegerColumn("KERBEROS_TICKET_CLEANUP"));
		prms_tab.addColumn(Column.createIntegerColumn("KEY_REGENERATION_INTERVAL"));
		prms_tab.addColumn(Column.createIntegerColumn("LOGIN_GRACE_TIME"));
		prms_tab.addColumn(Column.createStringColumn("LOG_LEVEL", 16));
		prms_tab.addColumn(Column.createIntegerColumn("MAX_AUTH_TRIES"));
		prms_tab.addColumn(Column.createStringColumn("MAX_STARTUPS", 16));
		prms_tab.addColumn(Column.createIntegerColumn("PASSWORD_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("PERMIT_EMPTY_PASSWORDS"));
		prms_tab.addColumn(Column.createStringColumn("PERMIT_ROOT_LOGIN", 64));
		prms_tab.addColumn(Column.createIntegerColumn("PERMIT_USER_ENVIRONMENT"));
		prms_tab.addColumn(Column.createStringColumn("PID_FILE", 512));
		prms_tab.addColumn(Column.createIntegerColumn("PRINT_LAST_LOG"));
		prms_tab.addColumn(Column.createIntegerColumn("PRINT_MOTD"));
		prms_tab.addColumn(Column.createIntegerColumn("PUBKEY_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("RHOSTS_RSA_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("RSA_AUTHENTICATION"));
		prms_tab.addColumn(Column.createIntegerColumn("SERVER_KEY_BITS"));
		prms_tab.addColumn(Column.createIntegerColumn("SHOW_PATCH_LEVEL"));
		prms_tab.addColumn(Column.createIntegerColumn("STRICT_MODES"));
		prms_tab.addColumn(Column.createStringColumn("SYSLOG_FACILITY", 16));
		prms_tab.addColumn(Column.createIntegerColumn("TCP_KEEP_ALIVE"));
		prms_tab.addColumn(Column.createIntegerColumn("USE_DNS"));
		prms_tab.addColumn(Column.createIntegerColumn("USE_LOGIN"));
		prms_tab.addColumn(Column.createIntegerColumn("USE_PAM"));
		prms_tab.addColumn(Column.createIntegerColumn("USE_PRIVILEGE_SEPARATION"));
		prms_tab.addColumn(Column.createIntegerColumn("X11_DISPLAY_OFFSET"));
		prms_tab.addColumn(Column.createIntegerColumn("X11_FORWARDING"));
		prms_tab.addColumn(Column.createIntegerColumn("X11_USE_LOCALHOST"));
		prms_tab.addColumn(Column.createStringColumn("X_AUTH_LOCATION", 512));
		// Read as property "ipvxonly", which getListenAddressPort also uses to choose the default
		// wildcard address.
		prms_tab.addColumn(Column.createStringColumn("IPVx_ONLY", 16));
		prms_tab.addColumn(Column.createIntegerColumn("IS_DEAMON"));
		prms_tab.addColumn(Column.createIntegerColumn("IS_LOGGING"));

		//OPENSSH_PORT_ADDRESS_V3
		CollectorTable listenAddres_tab = new CollectorTable("OPENSSH_PORT_ADDRESS_V3");
		listenAddres_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		listenAddres_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		listenAddres_tab.addColumn(Column.createStringColumn("LISTEN_ADDRESS", 63));
		listenAddres_tab.addColumn(Column.createIntegerColumn("PORT"));
		
		
		//OPENSSH_ALLOW_USERS_V3
		CollectorTable allow_usr_tab = new CollectorTable("OPENSSH_ALLOW_USERS_V3");
		allow_usr_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		allow_usr_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		allow_usr_tab.addColumn(Column.createStringColumn("PATTERN", 64));
		
		//OPENSSH_DENY_USERS_V3
		CollectorTable deny_usr_tab = new CollectorTable("OPENSSH_DENY_USERS_V3");
		deny_usr_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		deny_usr_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		deny_usr_tab.addColumn(Column.createStringColumn("PATTERN", 64));

		//OPENSSH_ALLOW_GROUPS_V3
		CollectorTable allow_grp_tab = new CollectorTable("OPENSSH_ALLOW_GROUPS_V3");
		allow_grp_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		allow_grp_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		allow_grp_tab.addColumn(Column.createStringColumn("PATTERN", 64));
		
		//OPENSSH_DENY_GROUPS_V3
		CollectorTable deny_grp_tab = new CollectorTable("OPENSSH_DENY_GROUPS_V3");
		deny_grp_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		deny_grp_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		deny_grp_tab.addColumn(Column.createStringColumn("PATTERN", 64));
		
		//OPENSSH_CIPHERS_V3
		CollectorTable chipers_tab = new CollectorTable("OPENSSH_CIPHERS_V3");
		chipers_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		chipers_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		chipers_tab.addColumn(Column.createStringColumn("CIPHERS", 64));

		//OPENSSH_MACS_V3
		CollectorTable macs_tab = new CollectorTable("OPENSSH_MACS_V3");
		macs_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		macs_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		macs_tab.addColumn(Column.createStringColumn("MACS", 64));
				
		//OPENSSH_PROTOCOL_V3
		CollectorTable protocol_tab = new CollectorTable("OPENSSH_PROTOCOL_V3");
		protocol_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		protocol_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		protocol_tab.addColumn(Column.createStringColumn("PROTOCOL", 64));

		//OPENSSH_SUBSYSTEM_V3
		CollectorTable subsys_tab = new CollectorTable("OPENSSH_SUBSYSTEM_V3");
		subsys_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		subsys_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		subsys_tab.addColumn(Column.createStringColumn("SUBSYSTEM", 64));
		subsys_tab.addColumn(Column.createStringColumn("COMMAND_NAME", 512));

		//OPENSSH_ENV_VARIABLE_V3
		CollectorTable envVar_tab = new CollectorTable("OPENSSH_ENV_VARIABLE_V3");
		envVar_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		envVar_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		envVar_tab.addColumn(Column.createStringColumn("ENV_VARIABLE", 64));
		
		//OPENSSH_HOST_KEYS_V3
		CollectorTable keys_tab = new CollectorTable("OPENSSH_HOST_KEYS_V3");
		keys_tab.addColumn(Column.createIntegerColumn("PROCESS_PID"));
		keys_tab.addColumn(Column.createIntegerColumn("CFGFILE_ID"));
		keys_tab.addColumn(Column.createStringColumn("HOSTKEY", 512));
		
		// Reordering this array shifts every messages[n] index used by internalExecute.
		return new CollectorTable[]{proc_tab, cf_tab, prms_tab, listenAddres_tab, allow_usr_tab,
				                    deny_usr_tab, allow_grp_tab, deny_grp_tab, chipers_tab, 
				                    macs_tab, protocol_tab, subsys_tab, envVar_tab, keys_tab};
	}
	
	/**
	 * Builds a new Vector on each call, so callers may modify it without touching PARAMETERS.
	 */
	public Vector getParameters(){
		Vector parameters = new Vector();
		parameters.addAll(Arrays.asList(PARAMETERS));
		return parameters;
	}
	
	
	public int getReleaseNumber() {
		return RELEASE;
	}
	
	/**
	 * Wraps internalExecute so that no exception escapes. A CollectorException returns its own
	 * error messages, and any other exception is turned into error messages. Result logging
	 * happens only on success.
	 */
	public Message[] executeV2() {
		Message[] results=null;
		
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();
		
		try {
			results = internalExecute();
		} catch (CollectorException ce) {
			return ce.getErrorMessages(this);
		} catch (Exception t) {
			return CollectorException.createErrorMessagesFromException(this, t);
		}
		
		log.logResultMessages(results);
		return results;
		
	}

	private  Message[] internalExecute() throws CollectorException {
		// PRECEDENCE_ORDER is declared with PRECEDENCE_IGNORE as its last argument, while
		// CONFIG_FILE gets null there.
		CollectorParameter [] colec_param= {
				new CollectorParameter(PARAMETERS[0], this, 0, 0, 10, null),
				new CollectorParameter(PARAMETERS[1], this, 0, 1, 10, PRECEDENCE_IGNORE)
			};

		ParameterParser par_parser = new ParameterParser(this);
		Hashtable par_hash = par_parser.parseParameters(colec_param);
		Vector files = (Vector)par_hash.get(PARAMETERS[0]);
		String precedence=null;
		try {
			// Only the first value of PRECEDENCE_ORDER is used, trimmed and matched
			// case-insensitively, so " Extend " selects PRECEDENCE_EXTEND. Any other text stops
			// the whole collection with a CollectorException.
			String precedenceString = ((String)(((Vector)par_hash.get(PARAMETERS[1])).get(0))).trim();
			if (precedenceString.equalsIgnoreCase(PRECEDENCE_IGNORE)) 
				precedence = PRECEDENCE_IGNORE;
			else if (precedenceString.equalsIgnoreCase(PRECEDENCE_EXTEND)) 
					precedence = PRECEDENCE_EXTEND;
			else if (precedenceString.equalsIgnoreCase(PRECEDENCE_COND_EXTEND)) 
				precedence = PRECEDENCE_COND_EXTEND;
			else if (precedenceString.equalsIgnoreCase(PRECEDENCE_SUPERCEDE))
				precedence = PRECEDENCE_SUPERCEDE;
			else {
				log.error("Unrecognized value " + precedenceString + " specified for " + 
						PARAMETERS[1] + " parameter");
				throw new CollectorException("HCVHC0030E", COMMON_MESSAGE_CATALOG, 
						"An incorrect value {0} for parameter {1} was specified.",
						new Object[]{precedenceString,PARAMETERS[1]});
			}
			log.info(PARAMETERS[1] + " = " + precedence);
		} catch(ClassCastException e) {
			String errorMessage = ((Vector)par_hash.get(PARAMETERS[1])).get(0) + "";
			log.error("Mismatched type value " + errorMessage + 
			" specified for " + PARAMETERS[1] + " parameter");
			throw new CollectorException("HCVHC0030E", COMMON_MESSAGE_CATALOG, 
					"An incorrect value {0} for parameter {1} was specified.",
					new Object[]{((Vector)par_hash.get(PARAMETERS[1])).get(0),PARAMETERS[1]});			
		}
		
		CollectorV2.CollectorTable[] tabDef = getTables();
		
		// One message per table, in getTables order. The header row is added first, so every data
		// row added later must follow the same column order, which buildSingleRowResults does.
		Message[] messages = new Message[tabDef.length];
		
		for (int i=0; i<tabDef.length; i++){
			messages[i] = new Message(tabDef[i].getTableName());

			String[] column_names = new String[ tabDef[i].getColumns().size() ];
			
			for (int j=0; j<tabDef[i].getColumns().size(); j++)
				column_names[j] = ((CollectorV2.CollectorTable.Column)(tabDef[i].getColumns().elementAt(j))).getName();
			messages[i].getDataVector().addElement(column_names);		
		
		}
		
		log.info("---find sshd processes---");
		ArrayList processes = findSSHDs();
		log.info("---" + processes.size() + " sshd processes found---");
		
		Map files_map = new HashMap();
		// Ensures buildAllCfgFiles runs at most once per collection, however many processes lack a
		// config file.
		boolean def_files_found = false; //just an excecution optimalization
		// Holds the config files whose OPENSSH_CFGFILES_V3 row was already emitted, so a file
		// shared by several processes appears once, and the second pass skips it.
		Set set_files = new HashSet();
		SSHCfgFile table_file = null;

		Iterator iter = processes.iterator();
		while (iter.hasNext()) {
			SSHProcess process = (SSHProcess)iter.next();
			log.info("Obtaining info about sshd pid: '"+process.getPid()+"'");
			log.info("Its command line: '" + process.getCmdLine() + "'");
			
			//step 1 process
			log.info("---Check command line options---");
			// A return of 0 skips the process entirely, so it contributes no row to any table, not
			// even OPENSSH_PROCESSES_V3.
			if (process.determinInitialOptions(files_map) == 0)
				continue;
			log.info("---End of command line options---");
			
			SSHCfgFile cfgFile = null;
			
			//step 2 cfgFile processing
			
			if (!process.hasCfgFile()) {
				log.info("---find sshd_config file---");
								
				//obtained sshd_config file from startup direcory
				cfgFile = process.getCfgFromStartupDir(files_map);
				log.info("config file from startup directory: " + cfgFile);
				
				//defined config_file processing stage
				if ((cfgFile == null) && (def_files_found == false)) {
					buildAllCfgFiles(precedence, files, files_map);
					def_files_found = true;
					
					// A defined-location file is attached only when exactly one file was found and
					// exactly one sshd process exists. With two processes, or two found files, the
					// process stays without a config file, and the found files are reported in the
					// second pass instead.
					if ((files_map.size() == 1) && (processes.size() == 1)) {
						cfgFile = (SSHCfgFile)files_map.values().toArray()[0];
						log.info("promoting single config file from defined locations directory: " + cfgFile);
					}
				}
				
				if (cfgFile != null) {
					process.attachCfgFile(cfgFile);
					log.info("config file " + cfgFile + " attached to process: " + process.getPid());
				}
				
			} else {
				log.info("config file from command line: " + process.getSingleProperty("cfgfilelocation"));
			}

			// Only a process with an attached file, whether from the command line, the startup
			// directory or promotion, has its file parsed.
			if (process.hasCfgFile()) {
				log.info("processing config file " + cfgFile + " attached to process: " + process.getPid());
				process.processCfgFile(this);
			}
			// step 3 creating result entries
			log.info("Build OPENSSH_PROCESSES_V3 for process " + process.getPid());
			// Every process that passed step 1 gets a process row and a params row, even without a
			// config file. Its columns then come only from what step 1 set.
			messages[0].getDataVector().addElement(buildSingleRowResults(tabDef[0], process));
			
			if(process.hasCfgFile()) {
				log.info("Build OPENSSH_CFGFILE_V3 for process " + 
						process.getPid() + ", cfg file " + 
						process.getSingleProperty("cfgfileid"));				
				// The attached file is looked up in files_map by its location property, so the
				// OPENSSH_CFGFILES_V3 row uses the shared map entry rather than a per-process
				// copy.
				table_file = (SSHCfgFile) files_map.get(process.getSingleProperty("cfgfilelocation"));
				
				if (!set_files.contains(table_file)) {
					set_files.add(table_file);
					messages[1].getDataVector().addElement(buildSingleRowResults(tabDef[1], table_file));
				}
			}
			
			log.info("Build OPENSSH_PARAMS_V3 for process " + 
					process.getPid());
			messages[2].getDataVector().addElement(buildSingleRowResults(tabDef[2], process));
			
			log.info("Build OPENSSH_PORT_ADDRESS_V3 for process " + 
					process.getPid());
			// One row per address and port pair; see getListenAddressPort.
			messages[3].getDataVector().addAll(getListenAddressPort(process));	
			
			buildResultFor("allowUsers", messages[4], process);
			buildResultFor("denyUsers", messages[5], process);
			buildResultFor("allowGroups", messages[6], process);
			buildResultFor("denyGroups", messages[7], process);
			buildResultFor("ciphers", messages[8], process);
			buildResultFor("MACS", messages[9], process);
			buildResultFor("protocol", messages[10], process);
			buildResultFor("subsystem", messages[11], process);
			buildResultFor("enviro", messages[12], process);
			buildResultFor("hostKeys", messages[13], process);					
			
			log.debug("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		}
		
		// Second pass: files found in defined locations but never emitted for a process get their
		// rows from the file alone. Their PID column is whatever the file's "processpid" property
		// holds.
		iter = files_map.values().iterator();
		
		while (iter.hasNext()) {
			table_file = (SSHCfgFile) iter.next();
			
			//created for every sshd configuration already appeared
			if (set_files.contains(table_file))
				continue;
			 
			// Must run before any property is read, since it is what fills this file's values.
			table_file.getInfoFromFile(this);
			
			log.info("Build OPENSSH_CFGFILES_V3 for config file " +
					table_file.getSingleProperty("cfgfileid"));
			messages[1].getDataVector().addElement(buildSingleRowResults(tabDef[1], table_file));			
			
			log.info("Build OPENSSH_PARAMS_V3 for config file " +
					table_file.getSingleProperty("cfgfileid"));
			
			messages[2].getDataVector().addElement(buildSingleRowResults(tabDef[2], table_file));
			
			log.info("Build OPENSSH_PORT_ADDRESS_V3 for config file " +
					table_file.getSingleProperty("cfgfileid"));
			
			messages[3].getDataVector().addAll(getListenAddressPort(table_file));	

			buildResultFor("allowUsers", messages[4], table_file);
			buildResultFor("denyUsers", messages[5], table_file);
			buildResultFor("allowGroups", messages[6], table_file);
			buildResultFor("denyGroups", messages[7], table_file);
			buildResultFor("ciphers", messages[8], table_file);			
			buildResultFor("MACS", messages[9], table_file);
			buildResultFor("protocol", messages[10], table_file);
			buildResultFor("subsystem", messages[11], table_file);
			buildResultFor("enviro", messages[12], table_file);
			buildResultFor("hostKeys", messages[13], table_file);
		}
		
				
		return messages;
	}
	
	/**
	 * "subsystem" is routed separately because its entries are name and command pairs rather than
	 * single strings. A null list means the property array was absent, so nothing is added. An
	 * empty list still logs "Build results" but adds no row.
	 */
	private void buildResultFor(String dataKey, Message msg, ReadableSSHCfgParams params){
		ArrayList res = null;

		if("subsystem".equalsIgnoreCase(dataKey))
			res = getSubsystemCommand(params);
		else res = getTableResults(dataKey, params);
		
		if (res != null) {
			log.info("Build results " + dataKey);
			msg.getDataVector().addAll(res);			
		} else {
			log.info("Skip results for " + dataKey + " - no data");
		}
	}
	
	/**
	 * Runs the OS-specific listing script (cscript on Windows, /bin/sh elsewhere) and returns the
	 * sshd processes parsed from its stdout. A missing script, an I/O failure or a line too short
	 * to tokenize ends in a CollectorException. Output on stderr is only reported as a message,
	 * and parsing continues.
	 */
	private ArrayList findSSHDs() throws CollectorException{
		Process process = null;
		BufferedReader reader = null;
		ArrayList<SSHProcess> procList = new ArrayList<SSHProcess>();
		String scriptPath = OpenSSHUtils.isWindows() ? SCRIPT_DIR + WIN_SCRIPT_NAME :
														SCRIPT_DIR + UNX_SCRIPT_NAME;

	   	String command = OpenSSHUtils.isWindows() ? "cscript //nologo " + scriptPath :
	   		"/bin/sh " + scriptPath;
		
		String stdErrMsg = "";						

		try {
			File scriptPathFile = new File(scriptPath);
			if (!scriptPathFile.exists())
				throw new CollectorException("HCVHC0003E", COMMON_MESSAGE_CATALOG,
						"File {0} does not exist.", new Object[]{scriptPathFile.getName()});
			
			// Runtime.exec splits this string on whitespace, so a script path containing spaces
			// would be broken into several arguments.
			process = Runtime.getRuntime().exec(command);
			// stdout is drained while stderr is read, so a full stdout pipe cannot stall the script.
			FutureTask<byte[]> stdOut = new FutureTask<byte[]>(process.getInputStream()::readAllBytes);
			// stdout is read on its own thread while this thread reads stderr to its end. Reading
			// both on one thread could block when the other pipe fills.
			new Thread(stdOut).start();

			// Check stderr  
			reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line = null;
			log.debug("script's stderr:");
			while ((line = reader.readLine()) != null) {
				// Lines are concatenated without a separator, so stderr lines "a" and "b" are
				// reported as "ab".
				stdErrMsg = stdErrMsg + line;
				log.error(line);
			}
			reader.close();
			if (stdErrMsg.length() > 0)
				logMessage("HCVHC0014E", COMMON_MESSAGE_CATALOG, 
						"The {0} executable file returned the following error message: {1}.",
						new Object[]{scriptPath,stdErrMsg});
			
			log.debug("end of stderr");
			
			//Check stdout
			try {
				// get() blocks until the script closes stdout. An interrupted or failed read is
				// rethrown as IOException, which the outer catch turns into the read-error
				// CollectorException.
				reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(stdOut.get())));
			} catch (InterruptedException | ExecutionException e) {
				throw new IOException(e);
			}
			log.debug("script's stdout:");
			if (OpenSSHUtils.isWindows())
				winProcessOutputParsing(reader, procList);
			else unxProcessOutputParsing(reader, procList);
			
			log.debug("end of stdout");

			if (reader != null) 
				reader.close();
			
		}catch (IOException io) {
			throw new CollectorException("HCVHC0013E", COMMON_MESSAGE_CATALOG,
					"An error occurred when attempting to read the output from the following executable file: {0}.",
					new Object[]{scriptPath});
		}  catch (NoSuchElementException n) {
			throw new CollectorException("HCVHC0013E", COMMON_MESSAGE_CATALOG, 
					"An error occurred when attempting to read the output from the following executable file: {0}.",
					new Object[]{scriptPath});
		} finally{
			// Destroying the script process in finally releases it whether parsing succeeded or
			// threw.
			if (process != null) 
				process.destroy();
		}
		
		return procList;
	}
	
	/**
	 * Each data line carries three markers in order, for example "[ProcesPID]: 1200
	 * [ProcesParentPID]: 4 [CommandLine]: sshd.exe" yields PID "1200", parent "4" and the command
	 * line " sshd.exe". The command line is not trimmed. Lines matching neither the home-directory
	 * form nor the process form are reported, and parsing continues.
	 */
	private void winProcessOutputParsing(BufferedReader reader, ArrayList procList)
	 									 throws IOException, CollectorException {
		
		String processID, processPPid, processCL;	
		String line;
		ArrayList ppidList = new ArrayList(); 	

		while ((line = reader.readLine()) != null){
			// Marker text must match the script output exactly, character for character.
			if (line.startsWith("[HomeDirecotry:]"))
				OpenSSHUtils.setWinHomDir(line.substring("[HomeDirecotry:]".length()).trim());
			else if (line.startsWith("[ProcesPID]:")
					&& (line.indexOf("[ProcesParentPID]:") != -1) && (line.indexOf("[CommandLine]:") != -1)){
				log.debug(line);
				processID = line.substring("[ProcesPID]:".length(), line.indexOf("[ProcesParentPID]:")).trim();
				processPPid = line.substring(line.indexOf("[ProcesParentPID]:") + "[ProcesParentPID]:".length(), line.indexOf("[CommandLine]:")).trim();
				processCL = line.substring(line.indexOf("[CommandLine]:") + "[CommandLine]:".length());
				//checking if windows command line parameter is supported
				if (line.indexOf("[Warning]:") != -1) {
					String warningMessage = line.substring(line.indexOf("[Warning]:") + "[Warning]:".length());
					log.warn("This OS does not support the CommandLine property, the vbs script was not able to retrieve the information about command line");
					logMessage("HCVHC0032W", COMMON_MESSAGE_CATALOG, 
							"Unexpected output was returned by the {0} command. The unexpected output was: {1}.",
							new Object[]{SCRIPT_DIR + WIN_SCRIPT_NAME,warningMessage});
				}
				// skip processes whose parent is an already listed process
				if (!ppidList.contains(processPPid)) {
					ppidList.add(processID);						
					procList.add(new SSHProcess(processID, processPPid, processCL));						
			    }
			}
			else {
				log.error("This line is incorrect, this might mean that vbs is corrupted: " + line);
				logMessage("HCVHC0018E", COMMON_MESSAGE_CATALOG, 
						"Unexpected output was returned by the {0} command. The unexpected data was: {1}.",
						new Object[]{SCRIPT_DIR + WIN_SCRIPT_NAME,line});
			}
		}		
	}

	/**
	 * Expects each line as "PPID PID command...", with the parent PID first. Lines without "sshd",
	 * or containing "grep ", are ignored. The remaining command tokens are rejoined with single
	 * spaces, so runs of whitespace collapse. A matching line with fewer than two tokens throws
	 * NoSuchElementException, which findSSHDs converts.
	 */
	private void unxProcessOutputParsing(BufferedReader reader, ArrayList procList)
			throws IOException {
		Set pproc_set = new HashSet();
		String line;
		ArrayList sshdCanList = new ArrayList();
		while ((line = reader.readLine()) != null) {
			if ((line.indexOf("sshd") != -1) && (line.indexOf("grep ") == -1)) {
				log.debug(line);

				StringTokenizer st = new StringTokenizer(line);
				String processPPidStr = st.nextToken();
				String processIdStr = st.nextToken();
				StringBuffer cmdLine = new StringBuffer(80);
				while (st.hasMoreTokens()) {
					cmdLine.append(st.nextToken());
					if (st.hasMoreTokens())
						cmdLine.append(" ");
				}
				String processCL = cmdLine.toString();
				if (isCorrectProcess(processCL)) {
					sshdCanList.add(new SSHProcess(processIdStr, processPPidStr, processCL));	
					// Records every candidate PID so the second pass can tell top-level daemons
					// from their children.
					pproc_set.add(new Integer(processIdStr));
				}
			} else // end of if(line.indexOf("sshd") != -1) /// (line.indexOf("grep ")==-1)
				log.debug(line + " ::: this line is not taken into consideration");
			
		} // end of while
		
		// Keeps only candidates whose parent is not itself a candidate and that pass
		// isDaemonProcess. Given "1 800 /usr/sbin/sshd -D" and "800 9012 sshd: user@pts/0", only
		// PID 800 is kept, because 9012's parent 800 is a candidate.
		Iterator iter = sshdCanList.iterator();

		while (iter.hasNext()) {
			SSHProcess process = (SSHProcess) iter.next();

			if (!pproc_set.contains(new Integer(process.getPpid())))
				if (isDaemonProcess(process)) {
					procList.add(process);
					log.debug("Found sshd daemon process, PID=" + process.getPid());
				}
		}
		log.debug("Found " + procList.size() + " sshd processes."); 
	}
	
	/**
	 * && binds tighter than ||, so the test is ("/sshd" and no "sshd/") or "sshd: ".
	 * "/usr/sbin/sshd -D" and "sshd: user [priv]" pass, while "/opt/sshd/bin/x" fails. Every
	 * rejected line is reported as a warning message.
	 */
	private boolean isCorrectProcess(String cmdLine) {
		if ((cmdLine.indexOf("/sshd") != -1) && (cmdLine.indexOf("sshd/") == -1) ||
				                                cmdLine.indexOf("sshd: ") != -1)
			return true;
		
			logMessage("HCVHC0032W", COMMON_MESSAGE_CATALOG, 
					"Unexpected output was returned by the {0} command. The unexpected output was: {1}.",
					new Object[]{UNX_SCRIPT_NAME,"'" + cmdLine + "'"});
				return false;
	}
	
	/**
	 * Rejects only per-session lines of the form "sshd: user@pts/0", which start with "sshd: " and
	 * contain '@'. Anything else, such as "sshd: user [priv]", counts as a daemon.
	 */
	private boolean isDaemonProcess(SSHProcess process) {
		String cmdLine = process.getCmdLine();
		
		if ( (cmdLine.startsWith("sshd: ")) && (cmdLine.indexOf('@') != -1))
		       return false;
		return true;
	}
	
	/**
	 * Fills files_map with the existing regular files from the list chosen by precedence. ignore
	 * and conditional start from the defaults, supercede uses only the CONFIG_FILE paths, and
	 * extend uses the defaults followed by the CONFIG_FILE paths. Keys are absolute paths, so an
	 * entry already present, for example from the startup directory, is kept and the duplicate is
	 * only logged.
	 */
	private void buildAllCfgFiles(String precedence, Vector files,
			                        Map files_map) {
		Vector fileVector = null;
		log.info("building defined location based on " + precedence);
		
		if( (PRECEDENCE_IGNORE == precedence) || (PRECEDENCE_COND_EXTEND == precedence))
			fileVector=OpenSSHUtils.getDefaultCfgFiles();
		else if(PRECEDENCE_SUPERCEDE == precedence)
			fileVector = files;
		else if(PRECEDENCE_EXTEND == precedence) {
			fileVector = OpenSSHUtils.getDefaultCfgFiles();
			fileVector.addAll(files);
		}

		// At most two passes. The second runs only for conditional precedence when the first pass
		// left files_map empty, and it retries with the CONFIG_FILE paths instead of the defaults.
		// Every other case breaks after one pass.
		for (int i = 0; i < 2; i++) {
			Iterator iter = fileVector.iterator();

			while (iter.hasNext()) {
				File file = new File((String) iter.next());
				String fileAbsPath = file.getAbsolutePath();
				SSHCfgFile cfgFile = null;

				// Missing paths and directories are reported as a warning and skipped, so an empty
				// list or all-missing paths leave files_map unchanged.
				if (file.exists() && file.isFile()) {
					cfgFile = new SSHCfgFile(fileAbsPath);
					if (files_map.containsKey(fileAbsPath) == true)
						log.debug("File '" + fileAbsPath
								+ "' found as already added config file.");
					else {
						files_map.put(fileAbsPath, cfgFile);
						log.debug("File '" + fileAbsPath
								+ "' added as found config file.");
					}
				} else
					logMessage("HCVHC0011W", COMMON_MESSAGE_CATALOG,
							"File {0} does not exist.", new Object[] { fileAbsPath });
			}
			// The check is on the whole map, so a map that already held a startup-directory entry
			// never triggers the conditional retry.
			if(files_map.size() == 0) {
				if(precedence == PRECEDENCE_COND_EXTEND) {
					log.info(precedence + " in action - no files in default locations");
					fileVector = files;
					continue;
				}
			}
			break;
		}
		
		log.info("exiting defined locations with " + files_map.size() + " files");
	}
	
	/**
	 * Removes every underscore, for example "allow_tcp_forwarding" becomes "allowtcpforwarding".
	 * Callers lowercase the name first.
	 */
	private String convertColumnName(String columnName){
		String result = columnName;
		int ind;
		
		while ((ind = result.indexOf("_")) != -1)
			result = result.substring(0, ind) + result.substring(ind + 1);
		
		return result;		
	}
	
	/**
	 * Builds one row in the table's column order, reading each column's value through its
	 * converted name. String columns copy the property value as is, including null.
	 */
	private Object[] buildSingleRowResults(CollectorV2.CollectorTable tab, 
										   ReadableSSHCfgParams params){
		Object[] row_data = new Object[tab.getColumns().size()];
		for (int i=0; i<tab.getColumns().size(); i++) {
			CollectorV2.CollectorTable.Column col = (CollectorV2.CollectorTable.Column)(tab.getColumns().get(i));
			String colName = col.getName();
			String paramName = convertColumnName(colName.toLowerCase());
			
			String propertyValue = params.getSingleProperty(paramName);
			
			// Integer columns are parsed as base-10 integers. A missing or unparsable value
			// leaves the cell null and logs a warning naming the property's origin, so the row is
			// still emitted.
			if (col.getType() == Types.INTEGER){
				log.debug(colName + " = " + propertyValue + " (int)");
				try{
					// The trim lets " 30 " parse as 30. Text such as "yes" raises
					// NumberFormatException, and a null value raises NullPointerException from
					// trim. Both leave a null cell and report the property's origin.
					row_data[i] = Integer.valueOf(propertyValue.trim(), 10);
				} catch (NumberFormatException ex){
					row_data[i]=null;
					logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, 
							"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}",
							new Object[]{params.getPropertyOrigin(paramName),colName.toLowerCase() + " = " + propertyValue});
					log.error("there is an error parsing number in " + params.getPropertyOrigin(paramName) + ": "+ colName.toLowerCase() + " = " + propertyValue);
				}catch (NullPointerException nu){
					row_data[i]=null;
					logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, 
							"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}",
							new Object[]{params.getPropertyOrigin(paramName),colName.toLowerCase() + " = " + propertyValue});
					log.error("there is an error in " + params.getPropertyOrigin(paramName) + ": "+ colName.toLowerCase() + " = " + propertyValue);
				} catch (Exception e){
					row_data[i]=null;
					logMessage("HCVHC0028W", COMMON_MESSAGE_CATALOG, 
							"An entry that is not valid was found in the file {0}. The unrecognized entry is: {1}",
							new Object[]{params.getPropertyOrigin(paramName),colName.toLowerCase() + " = " + propertyValue});
					log.error("there is an error in " + params.getPropertyOrigin(paramName) + ": "+ colName.toLowerCase() + " = " + propertyValue);
					}
			
			} else {
				log.debug(colName + " = " + propertyValue + " (String)");
				row_data[i] = propertyValue;
			}
		}		
		return row_data;
	}
	
	/**
	 * Builds OPENSSH_PORT_ADDRESS_V3 rows of (pid, cfgfile id, address, port) from the pairs that
	 * SSHCfgParams derives from the "port" and "listenAddres" arrays. An empty pair list gives an
	 * empty result.
	 */
	public ArrayList getListenAddressPort(ReadableSSHCfgParams params) {	
		ArrayList resultsArraList = new ArrayList();
		
		
		AbstractList portDataList =  SSHCfgParams.getAllListenAddressPort(params.getArray("port"), params.getArray("listenAddres"));			
		String processPID = params.getSingleProperty("processpid");
		String cfgFileID  = params.getSingleProperty("cfgfileid");

		boolean isIpv6 = false;
		
		Iterator iter = portDataList.iterator();
		
		// The address family is read only when at least one pair exists, since it is needed only
		// to replace the placeholder.
		if (iter.hasNext())
			isIpv6 = "inet6".equalsIgnoreCase(params.getSingleProperty("ipvxonly"));
		
		while (iter.hasNext()) {
			String[] ipPortPair = (String[])iter.next();		
				
			if ((ipPortPair[0] != null) &&
				(ipPortPair[0] == "!default IP!"))
				if (isIpv6)
					ipPortPair[0] = "::";
				else ipPortPair[0] = "0.0.0.0";
			
			resultsArraList.add(new String[]{processPID, cfgFileID, 
							ipPortPair[0], ipPortPair[1]});
		}
		
		return resultsArraList;
	}
	
	/**
	 * Returns null when no subsystem array exists, which buildResultFor treats as no data. Each
	 * element is read as a two-string array of subsystem name and command, giving rows of (pid,
	 * cfgfile id, name, command).
	 */
	public ArrayList getSubsystemCommand(ReadableSSHCfgParams params) {
		ArrayList list = null;		
		AbstractList subsystem = params.getArray("subsystem");
		
		if (subsystem == null)
			return list;
		else
			list = new ArrayList();

		String processPID = params.getSingleProperty("processpid");
		String cfgFileID  = params.getSingleProperty("cfgfileid");
				
		Iterator iter_subs = subsystem.iterator();
		
		while (iter_subs.hasNext()) {
			String[] subsysCmd = (String[])iter_subs.next();

			list.add(new String[]{processPID, cfgFileID, 
								  subsysCmd[0], subsysCmd[1]});
		}
		
		return list;
	}
	
	/**
	 * Returns null when the named array is absent. Otherwise it gives one row per element, for
	 * example ciphers ["aes128-ctr", "aes256-ctr"] produce two rows that share the same pid and
	 * cfgfile id. Elements are cast to String, so the array must hold plain strings.
	 */
	public ArrayList getTableResults(String columnName,
			                         ReadableSSHCfgParams params){
		ArrayList list = null;
		AbstractList columnResult = params.getArray(columnName);
		
		if (columnResult == null)
			return list;
		else
			list = new ArrayList();
		
		String processPID = params.getSingleProperty("processpid");
		String cfgFileID  = params.getSingleProperty("cfgfileid");
		
		Iterator iter = columnResult.iterator();
		
		while (iter.hasNext()) {
			
			list.add(new String[]{processPID, cfgFileID, (String)iter.next()});
		}
			
		return list;
	}
}
