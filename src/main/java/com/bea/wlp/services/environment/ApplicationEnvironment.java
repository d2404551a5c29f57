/*
 * Exposes an application's name and its versioned name.
 */
package com.bea.wlp.services.environment;

public interface ApplicationEnvironment {
    String getApplicationName();
    String getVersionedAppName();
}
