/*
 * Base for loaders that find service declaration resources through a class loader and turn each
 * entry into a ServiceStub in the ServiceRegistry. registerServices() enumerates every resource
 * URL with the subclass's resource name and lets the subclass parse each one, which calls
 * registerService per entry. Failures are logged per URL and per entry, so one bad file or class
 * does not stop the rest.
 */
package com.bea.wlp.services.internal;

import com.bea.p13n.util.debug.Debug;
import com.bea.wlp.services.internal.classloaders.IsolatedResourceClassLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

abstract class ServiceLoader <T> {
	
    protected static final Debug debug = Debug.getInstance(ServiceLoader.class);
    
    private final Class<T> serviceType;
    
    private final ClassLoader classLoader;
    
    private final IsolatedResourceClassLoader isolatedResourceLoader;
    
    /**
     * Order matters: registerService skips names already known for this class loader, so entries
     * registered first by the XML loader are not replaced by META-INF entries with the same name.
     */
    public static <T> void loadServices(ClassLoader classLoader, Class<T> serviceType) {
        new XmlServiceLoader<T>(classLoader, serviceType).registerServices();
        new MetaInfServiceLoader<T>(classLoader, serviceType).registerServices();
    }

    protected ServiceLoader(ClassLoader classLoader, Class<T> serviceType) {
    	this.classLoader = classLoader;
    	// Resources are enumerated through the IsolatedResourceClassLoader wrapper, while stubs
    	// are created and registered under the original loader.
    	isolatedResourceLoader = new IsolatedResourceClassLoader(classLoader);
        this.serviceType = serviceType;
    }

    final void registerServices() {
        try {
            String resourceName = getResourceName();
            debug.out("loading services for type", serviceType);
            debug.out("    resource", resourceName);
            debug.out("    via classloader", classLoader);
            Enumeration<URL> urls = isolatedResourceLoader.getResources(resourceName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                debug.out("loading from", url);
                try {
                    registerServices(url);
                } catch (Exception e) {
                    ServiceLogger.getInstance()
                        .logError("serviceLoader.readError", e,
                                  new Object[] { url });
                }
            }
        } catch (IOException e) {
            // Reached when enumerating the resources fails, before any URL of this loader is read.
            ServiceLogger.getInstance()
                .logError("serviceLoader.loadError", e,
                          new Object[] {getResourceName(), classLoader});
        }
    }

    protected Class<T> getServiceType() {
        return serviceType;
    }

    protected abstract String getResourceName();

    protected abstract void registerServices(URL url) throws Exception;

    protected final void registerService(String serviceName, String implClassName,
                                         boolean initOnLoad, Map<String, String> props,
                                         String source) {
        try {
            // First registration wins: a name already present for this class loader and type is
            // logged as ignored and is not overwritten.
            if (!ServiceRegistry.getInstance()
                    .isServiceKnown(classLoader, serviceType,
                                    serviceName)) {
                debug.out("Registering service from ", source);
                debug.out("  service type", serviceType);
                debug.out("   service name", serviceName);
                debug.out("   impl class", implClassName);
                debug.out("   properties", props);
                debug.out("  init on load", initOnLoad);
                ServiceStub<T> stub =
                    new ServiceStub<T>(serviceType, classLoader,
                                        implClassName,
                                        props);
                // With initOnLoad the instance is built now, before the stub is registered;
                // otherwise ServiceRegistry builds it on first lookup.
                if (initOnLoad) {
                    stub.createService();
                }
                ServiceRegistry.getInstance()
                    .register(classLoader, serviceType, serviceName,
                              stub);
            } else {
                debug.out("Ignoring re-registry of service from ",
                          source);
                debug.out("  service type", serviceType);
                debug.out("   service name", serviceName);
                debug.out("   ignored impl", implClassName);
            }
        } catch (Exception e) {
            // Covers the stub constructor failing, e.g. ClassNotFoundException for an unknown
            // class name or a blank name; that entry is skipped.
            ServiceLogger.getInstance().logError("serviceLoader.registerError",
                                                 e,
                                                 new Object[] {
                                                               serviceType.getName(),
                                                               serviceName,
                                                               source });
        }
    }

    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}
