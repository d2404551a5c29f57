/*
 * Static facade that forwards each lookup and registration to the single ServiceRegistry instance,
 * which picks the class loader, loads declared services on first use and keeps the results. The
 * class cannot be instantiated.
 */
package com.bea.wlp.services;

import com.bea.wlp.services.internal.ServiceRegistry;

import java.util.Collection;
import java.util.Map;

public final class Services {
	 public static <T> T getService(Class<T> serviceType) {
        // The registry stores names as HashMap keys, so a null name matches only a service
        // registered under null.
        return getService(serviceType, null);
    }

    public static Collection<String> getServiceNames(Class<?> serviceType) {
        return ServiceRegistry.getInstance().getServiceNames(serviceType);
    }

    public static <T> T getService(Class<T> serviceType, String serviceName) {
        return ServiceRegistry.getInstance().getService(serviceType, serviceName);
    }

    public static <T> void registerService(Class<T> serviceType, String serviceName,
                                           Class<? extends T> serviceImplClass,
                                           Map<String, String> properties) {
        ServiceRegistry.getInstance()
            .registerService(serviceType, serviceName, serviceImplClass, properties);
    }

    private Services() { }    
}
