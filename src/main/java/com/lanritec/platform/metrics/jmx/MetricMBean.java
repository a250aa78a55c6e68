/*
 * Exposes one metric to JMX as a read-only dynamic MBean whose attributes are the measurements of
 * a fresh snapshot. getMBeanInfo and getAttribute both pass each measurement through
 * createAttributeInfo, which yields the attribute description and the plain value, or null for
 * nested snapshots so these are left out of both.
 */
package com.lanritec.platform.metrics.jmx;

import com.lanritec.platform.metrics.Metric;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;

/**
 * Maps platform metric to MBean.
 */
class MetricMBean implements DynamicMBean {

    private static final String VERSION = "$Id:$";

    private final Metric metric;

    /**
     * Wraps the metric to mbean.
     *
     * @param metric to be wrapped.
     */
    public MetricMBean(Metric metric) {
        this.metric = metric;
    }

    @Override
    public Object getAttribute(String attribute) {
        // A new snapshot is taken on each call; an unknown name or a nested-snapshot measurement
        // yields null rather than an exception.
        return metric.snapshot()
                     .measurements()
                     .stream()
                     .filter(m -> m.name().equals(attribute))
                     .map(this::createAttributeInfo)
                     .filter(Objects::nonNull)
                     .findFirst()
                     .map(Map.Entry::getValue)
                     .orElse(null);
    }

    @Override
    public void setAttribute(Attribute attribute) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        // Each name goes through getAttribute, so each value comes from its own snapshot and
        // values in one list may reflect different instants.
        for (String name : attributes) {
            list.add(new Attribute(name, getAttribute(name)));
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        // The attribute list is rebuilt from a new snapshot on every call, so it follows whatever
        // measurements the metric reports at that moment.
        MBeanAttributeInfo[] attrs = metric.snapshot()
                                           .measurements()
                                           .stream()
                                           .map(this::createAttributeInfo)
                                           .filter(Objects::nonNull)
                                           .map(Map.Entry::getKey)
                                           .toArray(MBeanAttributeInfo[]::new);

        return new MBeanInfo(getClass().getName(), "Metric: " + metric.configuration().name(), attrs, null, null, null);
    }

    private Map.Entry<MBeanAttributeInfo, Object> createAttributeInfo(Measurement snapshot) {
        Object value = snapshot.value();
        MBeanAttributeInfo info;
        // A Quantity is unwrapped: e.g. one holding the Double 1.5E6 is declared as
        // java.lang.Double, described by its unit's name, and returned as 1.5E6.
        if (value instanceof Quantity) {
            Quantity q = (Quantity) value;
            info = new MBeanAttributeInfo(snapshot.name()
                , q.value().getClass().getName()
                , q.unit().name(), true, false, false);
            value = q.value();
        } else if (value instanceof MetricSnapshot){
            return null; // nested snapshots are not exposed
        }
        else {
            // Other values use the measurement name as their description; every attribute is
            // readable, not writable and not an is-getter.
            info = new MBeanAttributeInfo(snapshot.name(), snapshot.value().getClass().getName(), snapshot.name(),
                true, false, false);
        }
        return new AbstractMap.SimpleEntry<>(info, value);
    }
}
