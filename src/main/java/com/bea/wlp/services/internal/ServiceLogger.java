/*
 * Abstract logger for the services code that also serves as a SAX ErrorHandler, with one shared
 * instance backed by java.util.logging. Parser errors and warnings are passed on as log messages
 * and none of the handlers rethrows.
 */
package com.bea.wlp.services.internal;

import com.bea.p13n.util.debug.Debug;
import com.bea.wlp.services.Services;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class ServiceLogger implements ErrorHandler {
	 protected static final Debug debug = Debug.getInstance(Services.class);

	    private static final ServiceLogger INSTANCE = new JavaUtilServiceLogger();

	    public static ServiceLogger getInstance() {
	        return INSTANCE;
	    }

	    public static ErrorHandler getSAXErrorHandler() {
	        return getInstance();
	    }

	    public abstract void logError(String msgId, Throwable t, Object... params);

	    public abstract void logError(String msgId, Object... params);

	    public abstract void logWarning(String msgId, Throwable t, Object... params);

	    public abstract void logWarning(String msgId, Object... params);

	    public void error(SAXParseException e) throws SAXException {
	        // The parser message is used as the message key with no parameters; java.util.logging
	        // prints the text as is when it is not a key in the bundle.
	        logError(e.getMessage(), e);
	    }

	    public void fatalError(SAXParseException e) throws SAXException {
	        logError(e.getMessage(), e);
	    }

	    public void warning(SAXParseException e) throws SAXException {
	        logWarning(e.getMessage(), e);
	    }
}
