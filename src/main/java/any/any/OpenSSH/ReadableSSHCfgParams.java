package any.any.OpenSSH;

import java.util.AbstractList;

/**
 * The settings of an sshd daemon or of a config file, as the collector reads them.
 */
public interface ReadableSSHCfgParams {
	/** The value of a property, named as its column without underscores, lowercased. */
	String getSingleProperty(String name);

	/** A list setting, or null where it is absent. */
	AbstractList getArray(String name);

	/** Where a property's value comes from: a file's path, "command line" or "default". */
	String getPropertyOrigin(String name);
}
