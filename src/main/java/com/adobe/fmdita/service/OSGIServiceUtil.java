/*
 * Looks up OSGi services through the bundle context of a given class and posts events through
 * EventAdmin. The sendEvent overloads funnel into one another: a topic and path become a one-entry
 * map under the key "path", the map becomes an Event, and the Event goes to EventAdmin. The
 * EventAdmin is fetched lazily on the first send and kept in a static field that all callers
 * share.
 */
package com.adobe.fmdita.service;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class OSGIServiceUtil {

    /**
     * Looks serviceClass up in the context of the bundle that loaded bundleClass. Returns null when
     * bundleClass is not from a bundle, the bundle has no context, or no serviceClass service is
     * registered.
     */
    public static <X, Y> Y getService(Class<X> bundleClass, Class<Y> serviceClass) {

        Bundle b = FrameworkUtil.getBundle(bundleClass);
        if (b == null) {
            return null;
        }

        BundleContext ctx = b.getBundleContext();
        if (ctx == null) {
            return null;
        }

        ServiceReference serviceReference = ctx.getServiceReference(serviceClass.getName());
        if (serviceReference == null) {
            return null;
        }

        // The raw reference's service is cast to the requested type, which gives the caller a
        // typed result.
        return serviceClass.cast(ctx.getService(serviceReference));
    }


    /**
     * Stays null until the first send. The lookup is repeated on each send for as long as it keeps
     * returning null.
     */
    private static EventAdmin eventAdmin;

    public static void sendEvent(String topic, String pathValue) {
        Map<String,String> props = new HashMap<>();
        props.put("path",pathValue);
        sendEvent(topic, props);
    }

    public static void sendEvent(String topic, Map<String,String> properties) {
        Event event = new Event(topic, properties);
        sendEvent(event);
    }

    private static void initializeEventAdmin() {
        eventAdmin = getService(OSGIServiceUtil.class,EventAdmin.class);
    }

    public static void sendEvent(Event event) {
        if (eventAdmin == null) {
            initializeEventAdmin();
        }

        // EventAdmin.sendEvent delivers synchronously, so this call returns only after the
        // handlers have run.
        eventAdmin.sendEvent(event);
    }

}
