/*
 * Pairs a Metric with the JMX ObjectName its values are read from. It also holds a flag marking
 * that its attribute list still has to be filled from the MBean's metadata. JmxClient sets that
 * flag for CSV rows without an attribute name and for every bean found when listing all MBeans. It
 * clears the flag once it has added the attributes reported by the server's MBeanInfo.
 */
package com.lanritec.dsm.dnode.metric.jmx;

import com.lanritec.dsm.dnode.metric.Metric;

import java.util.Objects;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * MBeanMetric is an extension of Metric with
 * the possibility to associate an ObjectName to the metric.
 */
public class MBeanMetric extends Metric {

    private ObjectName objectName;
    private boolean unpopulatedAttributes;

    /**
     * Parses the name itself as the ObjectName, so a name not in JMX object-name syntax throws
     * MalformedObjectNameException.
     */
    public MBeanMetric(String name) throws MalformedObjectNameException {
        this(name, new ObjectName(name));
    }

    public MBeanMetric(String name, ObjectName objectName) throws MalformedObjectNameException {
        super(name);
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public boolean isUnpopulatedAttributes() {
        return unpopulatedAttributes;
    }

    public void setUnpopulatedAttributes(boolean unpopulatedAttributes) {
        this.unpopulatedAttributes = unpopulatedAttributes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MBeanMetric) {
            MBeanMetric other = (MBeanMetric) obj;
            return super.equals(obj)
                    && Objects.equals(objectName, other.objectName)
                    && Objects.equals(unpopulatedAttributes, other.unpopulatedAttributes);
        }
        return false;
    }
}
