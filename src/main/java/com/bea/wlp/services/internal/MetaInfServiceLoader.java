/*
 * Reads the META-INF/services file for the service type, with one implementation class name per
 * line and '#' starting a comment. Each non-blank class name is registered under a service name
 * equal to the class name, and its instance is created lazily.
 */
package com.bea.wlp.services.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

class MetaInfServiceLoader <T> extends ServiceLoader<T> {

    public MetaInfServiceLoader(ClassLoader classLoader, Class<T> serviceType) {
        super(classLoader, serviceType);
    }

    @Override
    protected String getResourceName() {
        return "META-INF/services/" + getServiceType().getName();
    }

    @Override
    protected void registerServices(URL url) throws IOException {
        BufferedReader stream = null;
        try {
            stream = new BufferedReader(new InputStreamReader(url.openStream()));
            String implClassName = stream.readLine();
            while (implClassName != null) {
                // Strip whitespace and comments out of the line.
                implClassName = implClassName.replaceAll("(\\s*#.*)|(^\\s+)|(\\s+$)", "");
                // Lines that were blank or comment-only are empty after stripping, e.g. '  # note'
                // becomes '', and are skipped.
                if (implClassName.length() != 0) {
                    registerService(implClassName, implClassName, false, null, url.toString());
                }
                // Read the next line.
                implClassName = stream.readLine();
            }
        } finally {
            // A failure while closing is ignored so it cannot replace an exception thrown while
            // reading.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

}
