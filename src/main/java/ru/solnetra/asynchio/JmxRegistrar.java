/*
 * Registers and unregisters objects as MBeans on the platform MBeanServer under an ObjectName
 * built from a domain, the key "name" and a name value. The two-argument overloads use the
 * object's package name as domain and its simple class name plus an optional ".instanceId" as
 * name. Unregistering only works if it derives exactly the same domain and name as registering
 * did. Only a null object throws; every JMX failure is logged and swallowed.
 */
package ru.solnetra.asynchio;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JmxRegistrar {

	private static Logger log = LoggerFactory.getLogger(JmxRegistrar.class);

	public static void register(Object object, String instanceId) {
		// Example: an object of class Pool with instanceId "db" gets name "Pool.db"; with a null
		// instanceId it gets plain "Pool".
		register(object, null, object.getClass().getSimpleName() + (instanceId == null ? "" : "." + instanceId));
	}

	public static void register(Object object, String domain, String name) {
		if (object == null) {
			throw new RuntimeException("object is null");
		}
		if (domain == null) {
			domain = object.getClass().getPackage().getName();
		}
		if (name == null) {
			// With no name given, the object's toString() becomes part of the name, so it must
			// stay stable until unregister.
			name = object.getClass().getSimpleName() + "." + object.toString();
		}
		// An unquoted ObjectName value may not contain ':', so each colon becomes '_'.
		name = name.replace(':', '_');
		try {
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			mBeanServer.registerMBean(object, new ObjectName(domain, "name", name));
		} catch (Exception e) {
			// Failures such as a duplicate name or a class that is not a compliant MBean end here,
			// and the caller gets no signal.
			log.error("cannot register mbean: " + domain + ", " + name, e);
		}
	}

	public static void unregister(Object object, String instanceId) {
		unregister(object, null, object.getClass().getSimpleName() + (instanceId == null ? "" : "." + instanceId));
	}

	public static void unregister(Object object, String domain, String name) {
		if (object == null) {
			throw new RuntimeException("object is null");
		}
		if (domain == null) {
			domain = object.getClass().getPackage().getName();
		}
		if (name == null) {
			name = object.getClass().getSimpleName() + "." + object.toString();
		}
		// то же имя, под которым объект был зарегистрирован
		name = name.replace(':', '_');
		try {
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			mBeanServer.unregisterMBean(new ObjectName(domain, "name", name));
		} catch (Exception e) {
			log.error("cannot unregister mbean: " + domain + ", " + name, e);
		}
	}

}
