/*
 * Holds what is needed to build one service instance lazily: the service type, class loader and
 * implementation class through weak references, plus string properties. createService instantiates
 * the class under the stub's loader as context loader, wraps an InvocationHandler in a proxy when
 * needed, applies the properties as bean properties and caches the result softly. getService and
 * isCreated read that cache, and ServiceRegistry builds a new instance whenever the cache is
 * empty.
 */
package com.bea.wlp.services.internal;

import com.bea.p13n.util.debug.Debug;
import com.bea.wlp.services.ServicesException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceStub<T> {

    private static final Debug debug = Debug.getInstance(ServiceStub.class);

    /**
     * Weak references keep a registered stub from pinning the type, loader or class in memory;
     * once they are collected, the getters below return null.
     */
    private WeakReference<Class<T>> serviceTypeRef;

    private WeakReference<ClassLoader> classLoaderRef;

    private Map<String, String> properties;

    private WeakReference<Class<? extends T>> implClassRef;

    private String toString = null;

    /**
     * Soft, so the instance may be dropped under memory pressure; isCreated then turns false and
     * the next registry lookup builds a new instance, without any state the old one held.
     */
    private SoftReference<T> serviceImplRef = null;

    public ServiceStub(Class<T> serviceType, ClassLoader classLoader,
                       String implClassName, Map<String, String> properties) throws ServicesException,
                                                                                    ClassNotFoundException {
        this(serviceType, classLoader, properties);
        // Blank names are rejected here; the null checks run first in the delegated constructor.
        if (implClassName == null || implClassName.trim().length() == 0) {
            throw new ServicesException("service implementation class can not be null or empty");
        }
        @SuppressWarnings("unchecked")
        Class<T> implClass =
            (Class<T>)Class.forName(implClassName, true, classLoader);
        implClassRef = new WeakReference<Class<? extends T>>(implClass);
    }

    @SuppressWarnings("unchecked")
    public ServiceStub(Class<T> serviceType, ClassLoader classLoader,
                       Class<? extends T> implClass, Map<String, String> properties) throws ServicesException {
        this(serviceType, classLoader, properties);
        if (implClass == null) {
            throw new ServicesException("service implementation class can not be null");
        }
        implClassRef = new WeakReference<Class<? extends T>>(implClass);
    }

    private ServiceStub(Class<T> serviceType, ClassLoader classLoader,
                        Map<String, String> properties) throws ServicesException {
        if (serviceType == null) {
            throw new ServicesException("service type can not be null");
        }
        // A null class loader is rejected, so no stub can be made for the bootstrap loader.
        if (classLoader == null) {
            throw new ServicesException("service classloader can not be null");
        }
        serviceTypeRef = new WeakReference<Class<T>>(serviceType);
        classLoaderRef = new WeakReference<ClassLoader>(classLoader);
        this.properties = properties;
    }

    /**
     * @return the created service, or null if the service could not be
     * instantiated.
     */
    @SuppressWarnings("unchecked")
    public T createService() {

        debug.out("creating", this);
        T serviceImpl = null;
        ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoader cl = getClassLoader();
            // Set as context loader while the implementation and its property setters run, and
            // restored in finally.
            Thread.currentThread().setContextClassLoader(cl);

            Class<T> serviceType = getServiceType();
            Class<?> implClass = getImplClass();
            // Needs an accessible no-argument constructor; any failure is logged below and null is
            // returned.
            Object impl = implClass.newInstance();

            // An implementation that is an InvocationHandler but not itself of the service type is
            // wrapped in a dynamic proxy for serviceType, which must therefore be an interface.
            if (impl instanceof InvocationHandler &&
                !serviceType.isInstance(impl)) {
                debug.out("service is invocation handler, creating proxy");
                serviceImpl =
                        serviceType.cast(Proxy.newProxyInstance(cl, new Class<?>[]
                            { serviceType }, (InvocationHandler)impl));
            } else {
                serviceImpl = serviceType.cast(impl);
            }
            // Cached before properties are applied, so if an editor or setter throws, the catch
            // logs it and the instance is still cached and returned.
            serviceImplRef = new SoftReference<T>(serviceImpl);

            // Keys are bean property names. Text is converted with the editor for the property
            // type, so {"timeout":"30"} calls setTimeout(30) on an int property. Keys that match
            // no writable property, or no editor, are reported together as unused.
            if (properties != null && !properties.isEmpty()) {
                // Every key starts as unused and is removed once a setter has received it.
                Set<String> unusedProps = new HashSet<String>(properties.keySet());
                BeanInfo beanInfo = Introspector.getBeanInfo(implClass);
                if (beanInfo != null) {
                    for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                        String name = pd.getName();
                        if (properties.containsKey(name)) {
                            Class<?> type = pd.getPropertyType();
                            PropertyEditor editor =
                                PropertyEditorManager.findEditor(type);
                            // Properties without a setter, or whose type has no PropertyEditor,
                            // stay in unusedProps.
                            if (editor != null && pd.getWriteMethod() != null) {
                                String valStr = properties.get(name);
                                editor.setAsText(valStr);
                                Object val = editor.getValue();
                                debug.out("setting property", name);
                                debug.out("   value", val);
                                pd.getWriteMethod().invoke(impl, val);
                                unusedProps.remove(name);
                            }
                        }
                    }
                }
                if (!unusedProps.isEmpty()) {
                    // Unused keys are logged as an error but do not stop creation; the instance
                    // keeps the properties that were set.
                    ServiceLogger.getInstance().logError("serviceStub.unusedProperties",
                                                         this.toString(),
                                                         unusedProps.toString());
                }
            }
        } catch (Exception e) {
            ServiceLogger.getInstance().logError("serviceStub.createError", e,
                                                 new Object[] { this.toString() });
        } finally {
            Thread.currentThread().setContextClassLoader(prevCl);
        }

        return serviceImpl;
    }

    /**
     * @return true if the service implementation has been created and not
     * garbage collected. Note that false does not mean that the
     * service stub is not usable--if the service has not been created,
     * it can be created later.
     */
    public boolean isCreated() {
        // Reads the soft reference, so this turns false again after the cached instance is
        // collected.
        return getService() != null;
    }

    /**
     * @return the service, or null if it has not been created or has been
     * garbage collected.
     */
    public T getService() {
        return (serviceImplRef == null) ? null : serviceImplRef.get();
    }

    private Class<? extends T> getImplClass() {
        return implClassRef.get();
    }

    private ClassLoader getClassLoader() {
        return classLoaderRef.get();
    }

    private Class<T> getServiceType() {
        return serviceTypeRef.get();
    }

    @Override
    public String toString() {
        // Computed once, so the text keeps the type and class names even after their weak
        // references clear.
        if (toString == null) {
            toString =
                "Service type " + getServiceType() + ", implemented by " +
                getImplClass();
        }
        return toString;
    }

}
