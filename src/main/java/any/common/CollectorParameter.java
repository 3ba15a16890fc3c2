/*
 * A holder whose fields are package-private so ParameterParser reads them directly; only the name,
 * the value counts and the default are kept.
 */
package any.common;

import com.ibm.jac.CollectorV2;

/**
 * A parameter that a collector declares: its name, how many values it takes, and the value used
 * when none is given. Type 0 is text, the only type there is, so values are kept as given.
 */
public class CollectorParameter {
	String name;
	int leastValues;
	int mostValues;
	String defaultValue;

	public CollectorParameter(String name, CollectorV2 collector, int type, int leastValues,
			int mostValues, String defaultValue) {
		this.name = name;
		this.leastValues = leastValues;
		this.mostValues = mostValues;
		this.defaultValue = defaultValue;
	}
}
