/*
 * Carries a message id, a catalog, a default text and arguments. getMessage gives the text
 * formatted with the arguments, and getErrorMessages wraps the same parts into one Message for the
 * host. createErrorMessagesFromException turns any other exception into such a message, with that
 * exception's class name and text as the arguments.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * A failure of the collector, carried to the host as its error message.
 */
public class CollectorException extends Exception {
	public static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

	private String messageId;
	private String catalog;
	private String defaultText;
	private Object[] args;

	public CollectorException(String messageId, String catalog, String defaultText, Object[] args) {
		super(MessageFormat.format(defaultText, args));
		this.messageId = messageId;
		this.catalog = catalog;
		this.defaultText = defaultText;
		this.args = args;
	}

	public Message[] getErrorMessages(CollectorV2 collector) {
		return new Message[]{new Message(messageId, catalog, defaultText, args)};
	}

	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e) {
		return new CollectorException("HCVHC0001E", COMMON_MESSAGE_CATALOG,
				"An unexpected exception {0} occurred: {1}",
				new Object[]{e.getClass().getName(), e.getMessage()}).getErrorMessages(collector);
	}
}
