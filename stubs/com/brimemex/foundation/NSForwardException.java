// Stand-in for the Foundation class the tool is linked against; only the members the tool calls.
package com.brimemex.foundation;

/**
 * An unchecked exception that carries a checked one up to the caller. The wrapped exception stays
 * attached as the cause, so the stack trace shows it.
 */
public class NSForwardException extends RuntimeException {

public NSForwardException(Throwable wrapped) {
    super(wrapped);
}

public NSForwardException(Throwable wrapped, String extraMessage) {
    super(extraMessage, wrapped);
}
}
