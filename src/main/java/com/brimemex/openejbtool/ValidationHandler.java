package com.brimemex.openejbtool;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The parser's error handler. Warnings are printed; errors and fatal errors are thrown, so a source
 * descriptor that breaks its DTD stops the run with the parser's message.
 */
public class ValidationHandler implements ErrorHandler {

public void warning(SAXParseException e) throws SAXException {
    System.out.println("Warning: " + e.getMessage());
}

/**
 * Rethrowing turns a recoverable validity error into a failed parse; returning would let parsing
 * go on.
 */
public void error(SAXParseException e) throws SAXException {
    throw e;
}

public void fatalError(SAXParseException e) throws SAXException {
    throw e;
}
}
