/*
 * Turns the host's values into a table from name to Vector, for the declared parameters only. Each
 * count is checked against its declaration, and the first count out of range throws
 * CollectorException.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the parameter values that the host handed to the collector.
 */
public class ParameterParser {
	private CollectorV2 collector;

	public ParameterParser(CollectorV2 collector) {
		this.collector = collector;
	}

	/**
	 * Every parameter declared gets a Vector: the values given, else its default, else empty.
	 */
	public Hashtable parseParameters(CollectorParameter[] parameters) throws CollectorException {
		Hashtable result = new Hashtable();
		for (int i = 0; i < parameters.length; i++) {
			Vector values = new Vector();
			Vector given = (Vector) collector.getParameterValues().get(parameters[i].name);
			if (given != null)
				values.addAll(given);
			// The default fills in before the count check, so it counts toward leastValues; with
			// no values and no default, a parameter needing at least one fails.
			if (values.isEmpty() && parameters[i].defaultValue != null)
				values.add(parameters[i].defaultValue);
			if (values.size() < parameters[i].leastValues || values.size() > parameters[i].mostValues)
				throw new CollectorException("HCVHC0030E", CollectorException.COMMON_MESSAGE_CATALOG,
						"An incorrect value {0} for parameter {1} was specified.",
						new Object[]{values, parameters[i].name});
			result.put(parameters[i].name, values);
		}
		return result;
	}
}
