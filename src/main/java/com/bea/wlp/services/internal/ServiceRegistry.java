/*
 * Process-wide registry of service stubs, keyed by class loader, then service type, then service
 * name. Lookups start at the calling thread's context class loader: initServices first loads the
 * declared services for that loader and each parent up to the service type's own loader, then the
 * search walks the same chain and returns the first stub found, creating its instance if needed.
 * One read-write lock guards the maps, and close drops loaders together with their descendants.
 */
package com.bea.wlp.services.internal;

import com.bea.p13n.util.debug.Debug;
import com.bea.wlp.services.ServicesException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ServiceRegistry {

	private static final Debug debug = Debug.getInstance(ServiceRegistry.class);

	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	public static final ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Innermost level: service name to stub; being a HashMap, it accepts null as a name.
	 */
	@SuppressWarnings("unchecked")
	static final class ByName extends HashMap<String, ServiceStub> {
	}

	@SuppressWarnings("unchecked")
	static final class ByType extends WeakHashMap<Class<?>, ByName> {
	}

	/**
	 * Weak keys let class loaders and service types be collected when nothing else refers to them,
	 * and their entries then disappear.
	 */
	@SuppressWarnings("unchecked")
	static final class ByClassLoader extends WeakHashMap<ClassLoader, ByType> {
	}

	private final ByClassLoader serviceMap = new ByClassLoader();

	/**
	 * Reentrant: a thread holding the write lock may take the read lock, which initServices relies
	 * on when it recurses and when ServiceLoader calls isServiceKnown and register during loading.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private ServiceRegistry() {
	}

	public <T> T getService(Class<T> serviceType, String serviceName) {
		if (serviceType == null) {
			throw new ServicesException("serviceType can not be null");
		}
		ClassLoader cl = getClassLoader(serviceType);
		initServices(cl, serviceType);
		return findKnownService(cl, serviceType, serviceName);
	}

	@SuppressWarnings("unchecked")
	private <T> T findKnownService(ClassLoader cl, Class<T> serviceType,
			String serviceName) {
		// Reached when the parent walk goes above a loader whose parent is the bootstrap loader,
		// reported as null.
		if (cl == null) {
			return null;
		}

		debug.out("looking for service", serviceType);
		debug.out("   name", serviceName);
		debug.out("   classloader", cl);

		T service = null;

		lock.readLock().lock();
		try {
			ByType byType = serviceMap.get(cl);
			if (byType != null) {
				ByName byName = byType.get(serviceType);
				if (byName != null) {
					ServiceStub<T> stub = byName.get(serviceName);
					if ((stub != null) && !stub.isCreated()) {

						// A read lock cannot be upgraded, so it is released before the write lock
						// is taken; the stub is then read again because another thread may have
						// created it in between.
						lock.readLock().unlock();
						lock.writeLock().lock();
						try {
							stub = byName.get(serviceName);

							if ((stub != null) && !stub.isCreated()) {
								debug.out("initializing stub", stub);
								service = stub.createService();
							}
						} catch (Exception e) {
							ServiceLogger.getInstance().logError(
									"serviceRegistry.createError", e,
									new Object[] { serviceType.getName(),
											serviceName });
						} finally {
							// Downgrade: the read lock is retaken before the write lock is freed,
							// so the outer finally still has a read lock to release.
							lock.readLock().lock();
							lock.writeLock().unlock();
						}

					}
					if ((service == null) && (stub != null)) {
						service = stub.getService();
					}
				}
			}
		} finally {
			lock.readLock().unlock();
		}

		if (service == null) {
			// Not found here: try the parent, stopping at the service type's own loader, since
			// loaders above it cannot see the type.
			if (cl != serviceType.getClassLoader()) {
				ClassLoader pcl = cl.getParent();
				service = findKnownService(pcl, serviceType, serviceName);
			}
		} else {
			debug.out("found service", service);
		}

		return service;
	}

	public Collection<String> getServiceNames(Class<?> serviceType) {
		ClassLoader cl = getClassLoader(serviceType);
		Set<String> names = new HashSet<String>();
		initServices(cl, serviceType);
		// start with the most specific class loader, and work our way up
		getKnownServiceNames(names, cl, serviceType);
		return names;
	}

	private void getKnownServiceNames(Set<String> names, ClassLoader cl,
			Class<?> serviceType) {
		lock.readLock().lock();
		try {
			ByType byType = serviceMap.get(cl);
			if (byType != null) {
				ByName byName = byType.get(serviceType);
				if (byName != null) {
					names.addAll(byName.keySet());
				}
			}
		} finally {
			lock.readLock().unlock();
		}

		// don't bother searching up past the service type classloader, we won't
		// find any more implementations
		if (cl != null && cl != serviceType.getClassLoader()) {
			ClassLoader pcl = cl.getParent();
			getKnownServiceNames(names, pcl, serviceType);
		}
	}

	public <T> void registerService(Class<T> serviceType, String serviceName,
			Class<? extends T> serviceImplClass, Map<String, String> properties) {
		ClassLoader cl = getClassLoader(serviceType);
		initServices(cl, serviceType);
		ServiceStub<T> stub = new ServiceStub<T>(serviceType, cl,
				serviceImplClass, properties);
		// Replaces any stub already under this name, unlike ServiceLoader.registerService, which
		// keeps the first.
		register(cl, serviceType, serviceName, stub);
	}

	void register(ClassLoader cl, Class<?> serviceType, String serviceName,
			ServiceStub serviceStub) {

		lock.writeLock().lock();
		try {
			ByType byType = serviceMap.get(cl);
			if (byType == null) {
				byType = new ByType();
				serviceMap.put(cl, byType);
			}
			ByName byName = byType.get(serviceType);
			if (byName == null) {
				byName = new ByName();
				byType.put(serviceType, byName);
			}
			byName.put(serviceName, serviceStub);
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void deregister(ClassLoader cl, Class<?> serviceType,
			String serviceName) {

		lock.writeLock().lock();
		try {
			ByType byType = serviceMap.get(cl);
			if (byType != null) {
				ByName byName = byType.get(serviceType);
				if (byName != null) {
					byName.remove(serviceName);
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void close() {
		lock.writeLock().lock();
		try {
			serviceMap.clear();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Removes cl and every mapped loader that has cl in its parent chain; ancestors of cl stay.
	 */
	public void close(ClassLoader cl) {
		if (cl == null) {
			close();
			return;
		}
		lock.writeLock().lock();
		try {
			serviceMap.remove(cl);
			Set<ClassLoader> toRemove = new HashSet<ClassLoader>();
			for (ClassLoader mapCl : serviceMap.keySet()) {
				if (isParentClassLoader(cl, mapCl)) {
					toRemove.add(mapCl);
				}
			}
			for (ClassLoader rmCl : toRemove) {
				serviceMap.remove(rmCl);
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * True when child is parent or has parent somewhere up its chain; a null parent counts as the
	 * root of every chain.
	 */
	private boolean isParentClassLoader(ClassLoader parent, ClassLoader child) {
		if (parent == null) {
			return true;
		}
		if (child == null) {
			return false;
		}
		if (child.equals(parent)) {
			return true;
		}
		return isParentClassLoader(parent, child.getParent());
	}

	boolean isServiceKnown(ClassLoader cl, Class<?> serviceType,
			String serviceName) {
		lock.readLock().lock();
		try {
			ByType byType = serviceMap.get(cl);
			if (byType == null) {
				return false;
			}
			ByName byName = byType.get(serviceType);
			if (byName == null) {
				return false;
			}
			return byName.containsKey(serviceName);
		} finally {
			lock.readLock().unlock();
		}
	}

	private void initServices(ClassLoader cl, Class<?> serviceType) {
		lock.readLock().lock();
		try {
			// A type counts as loaded only once some stub for it is registered under cl, so while
			// none is found the resources are scanned again on each call.
			if (!serviceMap.containsKey(cl)
					|| !serviceMap.get(cl).containsKey(serviceType)) {

				// Same upgrade as in findKnownService; the repeated checks below are needed
				// because another thread may have loaded between the two locks.
				lock.readLock().unlock();
				lock.writeLock().lock();
				try {
					if (!serviceMap.containsKey(cl)) {
						serviceMap.put(cl, new ByType());
					}
					ByType byType = serviceMap.get(cl);
					ByName byName = byType.get(serviceType);
					if (byName == null) {
						ServiceLoader.loadServices(cl, serviceType);
					}
					if (cl != serviceType.getClassLoader()) {
						ClassLoader pcl = cl.getParent();
						if (pcl != null) {
							// Parents are initialized while the write lock is still held;
							// reentrancy lets the nested call take the read and write locks again.
							initServices(pcl, serviceType);
						}
					}

				} finally {
					lock.readLock().lock();
					lock.writeLock().unlock();
				}

			}
		} finally {
			lock.readLock().unlock();
		}

	}

	/**
	 * The thread's context class loader is preferred; without one the type's own loader is used,
	 * which can itself be null for bootstrap types.
	 */
	private ClassLoader getClassLoader(Class<?> type) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = type.getClassLoader();
		}
		return cl;
	}

}
