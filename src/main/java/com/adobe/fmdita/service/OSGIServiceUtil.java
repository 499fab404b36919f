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
     * Looks y up in the context of the bundle that loaded x. Returns null when x is not from a
     * bundle, the bundle has no context, or no y service is registered.
     */
    public static <X, Y> Y getService(Class<X> x, Class<Y> y) {

        Bundle b = FrameworkUtil.getBundle(x);
        if (b == null) {
            return null;
        }

        BundleContext ctx = b.getBundleContext();
        if (ctx == null) {
            return null;
        }

        ServiceReference serviceReference = ctx.getServiceReference(y.getName());
        if (serviceReference == null) {
            return null;
        }

        return y.cast(ctx.getService(serviceReference));
    }


    private static EventAdmin EVENT_ADMIN;

    /**
     * The value is sent under the key "path".
     */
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
        EVENT_ADMIN = getService(OSGIServiceUtil.class,EventAdmin.class);
    }

    /**
     * EventAdmin is looked up on the first send and then cached. If it is unavailable, the field
     * stays null, this call throws NullPointerException, and the next send looks it up again.
     */
    public static void sendEvent(Event event) {
        if (EVENT_ADMIN == null) {
            initializeEventAdmin();
        }

        EVENT_ADMIN.sendEvent(event);
    }

}
