/*
 * Example that does the host program's part: creates the collector named by its first argument,
 * hands it the NAME=value arguments as parameter values, runs it and prints what it returns.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class ExampleHost {
	public static void main(String[] args) throws Exception {
		CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (int i = 1; i < args.length; i++) {
			String name = args[i].substring(0, Math.max(args[i].indexOf('='), 0));
			if (!collector.getParameters().contains(name))
				throw new IllegalArgumentException("Unknown parameter: " + args[i]);
			Vector values = (Vector) collector.getParameterValues().get(name);
			if (values == null)
				collector.getParameterValues().put(name, values = new Vector());
			values.add(args[i].substring(name.length() + 1));
		}
		Message[] results = collector.executeV2();
		Vector errors = new Vector();
		for (int i = 0; i < results.length; i++) {
			if (results[i].getTableName() == null) {
				errors.add(results[i]);
				continue;
			}
			System.out.println("== " + results[i].getTableName());
			for (Iterator rows = results[i].getDataVector().iterator(); rows.hasNext();)
				System.out.println(Arrays.toString((Object[]) rows.next()));
		}
		errors.addAll(collector.getLogMessages());
		for (Iterator iter = errors.iterator(); iter.hasNext();) {
			Message message = (Message) iter.next();
			System.out.println(message.getMessageId() + " "
					+ MessageFormat.format(message.getDefaultText(), message.getArgs()));
		}
	}
}
