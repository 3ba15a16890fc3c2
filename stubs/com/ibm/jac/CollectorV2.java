/*
 * Stand-in for the host program that loads collectors: only the members that the collector calls.
 */
package com.ibm.jac;

import java.util.Hashtable;
import java.util.Vector;

public abstract class CollectorV2 {
	// name -> Vector of String values, as the host hands them in
	private Hashtable parameterValues = new Hashtable();
	// warnings and errors of the run, kept for the host to show
	private Vector logMessages = new Vector();

	public abstract String[] getCompatibleOS();

	public abstract String getDescription();

	public abstract CollectorTable[] getTables();

	public abstract Vector getParameters();

	public abstract int getReleaseNumber();

	public abstract Message[] executeV2();

	public Hashtable getParameterValues() {
		return parameterValues;
	}

	public void logMessage(String messageId, String catalog, String defaultText, Object[] args) {
		logMessages.add(new Message(messageId, catalog, defaultText, args));
	}

	public Vector getLogMessages() {
		return logMessages;
	}

	public static class CollectorTable {
		private String tableName;
		private Vector columns = new Vector();

		public CollectorTable(String tableName) {
			this.tableName = tableName;
		}

		public void addColumn(Column column) {
			columns.add(column);
		}

		public String getTableName() {
			return tableName;
		}

		public Vector getColumns() {
			return columns;
		}

		public static class Column {
			private String name;
			private int type;

			private Column(String name, int type) {
				this.name = name;
				this.type = type;
			}

			public static Column createIntegerColumn(String name) {
				return new Column(name, java.sql.Types.INTEGER);
			}

			public static Column createStringColumn(String name, int length) {
				return new Column(name, java.sql.Types.VARCHAR);
			}

			public String getName() {
				return name;
			}

			public int getType() {
				return type;
			}
		}
	}
}
