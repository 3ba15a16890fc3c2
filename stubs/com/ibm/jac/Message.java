/*
 * Stand-in for the host program that loads collectors: a table of results, or an error message.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
	private String tableName;
	// first element the column names, then the rows
	private Vector dataVector = new Vector();
	private String messageId;
	private String defaultText;
	private Object[] args;

	public Message(String tableName) {
		this.tableName = tableName;
	}

	public Message(String messageId, String catalog, String defaultText, Object[] args) {
		this.messageId = messageId;
		this.defaultText = defaultText;
		this.args = args;
	}

	public String getTableName() {
		return tableName;
	}

	public Vector getDataVector() {
		return dataVector;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getDefaultText() {
		return defaultText;
	}

	public Object[] getArgs() {
		return args;
	}
}
