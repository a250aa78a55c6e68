package com.lanritec.dsm.dnode.metric.jmx;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.Metric;
import com.lanritec.dsm.dnode.metric.MetricGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMXClient is used to retrieve JMX metric data.
 */
public class JmxClient {
    private static final Logger log = LoggerFactory.getLogger(JmxClient.class);

    private static final String DISTRIBUTION_RULESET = "Pega-DecisionEngine";
    private static final String DISTRIBUTION_RULESET_BRANCH = "Pega-DecisionEngine_Branch_StreamService";
    private static final List<String> RULESETS = ImmutableList.of(DISTRIBUTION_RULESET, DISTRIBUTION_RULESET_BRANCH);

    /**
     * Built once at class load; a malformed object name here would fail class initialisation.
     */
    private static final MBeanMetric PID_METRIC = createMetricObject("java.lang:type=Runtime", new Attribute("Name", "Pid"));
    protected final JMXServiceURL jmxServiceURL;
    protected MetricGroup<MBeanMetric> rootMetricGroup;

    /**
     * JmxClient constructor
     * @param jmxUrl the connection string
     */
    public JmxClient(String jmxUrl) {
        // Without a root group, calls that read defined metrics or add groups to the root throw
        // IllegalStateException until a CSV is loaded.
        this(jmxUrl, null);
    }

    /**
     * JmxClient constructor
     * @param jmxUrl the connection string
     * @param rootMetricGroup the root MBean Metrics
     */
    public JmxClient(String jmxUrl, MetricGroup<MBeanMetric> rootMetricGroup) {
        try {
            jmxServiceURL = new JMXServiceURL(jmxUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Illegal JMX URL format", e);
        }
        setRootMetricGroup(rootMetricGroup);
    }

    protected static MBeanMetric createMetricObject(String objectName, Attribute... attributes) {
        try {
            MBeanMetric mBeanMetric = new MBeanMetric(objectName);
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    mBeanMetric.addAttribute(attribute);
                }
            }
            return mBeanMetric;
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Illegal mBean object name", e);
        }
    }

    private void setRootMetricGroup(MetricGroup<MBeanMetric> rootMetricGroup) {
        this.rootMetricGroup = rootMetricGroup;
    }

    protected synchronized void loadRootMetricGroupFromCsv(InputStream inputStream) throws IOException {
        loadRootMetricGroupFromCsv(new InputStreamReader(inputStream));
    }

    protected synchronized void loadRootMetricGroupFromCsv(Reader reader) throws IOException {
        // Root group has an empty name so it adds no level to the hierarchy.
        MetricGroup<MBeanMetric> rootMBeanMetricRoot = new MetricGroup<>("");

        try (CSVParser parser = new CSVParser(reader, CSVFormat.DEFAULT)) {
            for (CSVRecord csvRecord : parser) {
                addMetricFromCsvRecord(csvRecord, rootMBeanMetricRoot);
            }
        }
        // The new root replaces the old one only after every record parsed, so a parse failure
        // leaves the previous root in place.
        setRootMetricGroup(rootMBeanMetricRoot);
    }

    /**
     * Columns are object name, attribute, label, unit, then optional group path and health check
     * name; fewer than four columns makes get throw.
     */
    private void addMetricFromCsvRecord(CSVRecord csvRecord, MetricGroup<MBeanMetric> rootMBeanMetricRoot) {
        String objectName = csvRecord.get(0);
        String attributeName = csvRecord.get(1).trim();
        String attributeLabel = csvRecord.get(2);
        String attributeUnit = csvRecord.get(3);

        String groupHierarchy = null;
        if (csvRecord.size() >= 5) {
            // Getting the metric group from CSV
            groupHierarchy = csvRecord.get(4);
        }
        String attributeHealthCheck = null;
        if (csvRecord.size() >= 6) {
            // Getting the health check info from CSV
            attributeHealthCheck = csvRecord.get(5);
        }

        MetricGroup<MBeanMetric> distGroup = rootMBeanMetricRoot;
        // An empty path or "." places the metric directly in the root; "a.b" creates or reuses
        // group a, then its child b.
        if ((groupHierarchy != null) && !groupHierarchy.isEmpty() && !groupHierarchy.equals(".")) {
            MetricGroup parent = rootMBeanMetricRoot;
            String[] groups = groupHierarchy.split("\\.");
            // Populating hierarchy of metric groups
            for (String group : groups) {
                distGroup = parent.getChildGroup(group);
                if (distGroup == null) {
                    distGroup = new MetricGroup<MBeanMetric>(group);
                    parent.addChildMetricGroup(distGroup);
                }
                parent = distGroup;
            }
        }

        // The group path is created before this check, so a row with only a group path still adds
        // empty groups.
        if ((objectName == null) || objectName.isEmpty()) {
            return;
        }
        MBeanMetric metricObject = distGroup.getMetricObject(objectName);
        if (metricObject == null) {
            metricObject = createMetricObject(objectName);
            distGroup.addMetric(metricObject);
        }

        // A blank attribute name marks the MBean for attribute discovery at read time instead of
        // adding an attribute.
        if ((attributeName != null) && !attributeName.isEmpty()) {
            Attribute jmxAttribute = metricObject.getAttribute(attributeName);
            // For a duplicate attribute the first row wins; its label, unit and health check are
            // kept.
            if (jmxAttribute == null) {
                jmxAttribute = new Attribute(attributeName, attributeLabel, attributeUnit);
                jmxAttribute.setHealthCheckName(attributeHealthCheck);
                metricObject.addAttribute(jmxAttribute);
            }
        } else {
            metricObject.setUnpopulatedAttributes(true);
        }
    }

    /**
     * Adds all metrics in metricGroup to an existing JmxClient
     * @param metricGroup JMX metrics object
     */
    protected synchronized void addMetricGroupToRoot(MetricGroup<MBeanMetric> metricGroup) {
        if (rootMetricGroup == null)
            throw new IllegalStateException("JMX metrics are not initialized");
        addMetricGroup(metricGroup, rootMetricGroup);
    }

    /**
     * Adds all metrics from srcMetricGroup to the dstMetricGroup
     * @param srcMetricGroup the metric group to add to dstMetricGroup
     * @param dstMetricGroup the target group to add the metricGroup to
     * @return dstMetricGroupr with the merged MetricGroup
     */
    protected synchronized MetricGroup<MBeanMetric> addMetricGroup(MetricGroup<MBeanMetric> srcMetricGroup, MetricGroup<MBeanMetric> dstMetricGroup) {
        MetricGroup<MBeanMetric> existingMetricGroup = dstMetricGroup.getChildGroup(srcMetricGroup.getName());
        if (existingMetricGroup == null) {
            dstMetricGroup.addChildMetricGroup(srcMetricGroup);
        } else {
            Map<String, MBeanMetric> metrics = srcMetricGroup.getMetrics();
            if (metrics != null) {
                for (Map.Entry<String, MBeanMetric> metricEntry: metrics.entrySet()) {
                    // Existing metrics are kept, only missing ones are added
                    if (existingMetricGroup.getMetricObject(metricEntry.getKey()) == null) {
                        existingMetricGroup.addMetric(metricEntry.getValue());
                    }
                }
            }
            Map<String, MetricGroup<MBeanMetric>> childrenMetricGroups = srcMetricGroup.getChildrenMetricGroup();
            // Assumes getChildrenMetricGroup never returns null, unlike getMetrics, which is
            // null-checked.
            for (MetricGroup<MBeanMetric> childGroup: childrenMetricGroups.values()) {
                addMetricGroup(childGroup, existingMetricGroup);
            }
        }
        return dstMetricGroup;
    }

    /**
     * Returns the JVMs PID
     * @return int JVM PID
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public int getPid() throws IOException, JMException {
        List<Object> attributeList = getMBeanValues(PID_METRIC);
        // The runtime name has the form "pid@host", so the text before "@" is parsed; "1234@node1"
        // yields 1234. A name without a numeric prefix throws NumberFormatException.
        return Integer.parseInt(((javax.management.Attribute) attributeList.get(0)).getValue().toString().split("@")[0]);
    }

    /**
     * Returns the root Metric with its MetricGroup value
     * @return the metric and its
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public MetricGroup<Metric> getDefinedMetricGroupValues() throws IOException, JMException {
        return getMetricGroupValues(rootMetricGroup);
    }

    /**
     * Returns the MBean value
     * @param mBeanMetric the mBean object get the values for
     * @return the value of the mBeanMetric
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public List<Object> getMBeanValues(MBeanMetric mBeanMetric) throws IOException, JMException {
        // Each call opens and closes its own connection; no connection is kept between calls.
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            return connection.getAttributes(mBeanMetric.getObjectName(), mBeanMetric.getAttributeNames());
        }
    }

    /**
     * Returns all MBean metrics with their values
     * @return All metrics with their values
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public MetricGroup<Metric> getAllMetricGroupValues() throws IOException, JMException {
        MetricGroup<MBeanMetric> metrics = new MetricGroup<>("Metrics");
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            // A null pattern and null query match every registered MBean.
            Set<ObjectName> beanSet = connection.queryNames(null, null);
            for (ObjectName bean : beanSet) {
                // Domain and each "key=value" pair become levels; "java.lang:type=Runtime" gives
                // group "java.lang" and metric "type=Runtime". Key order follows the object name's
                // own property string.
                List<String> hierarchy = new ArrayList<>(Arrays.asList(bean.getKeyPropertyListString().split(",")));
                hierarchy.add(0, bean.getDomain());
                MetricGroup<MBeanMetric> parent = metrics;
                for (int i = 0; i < hierarchy.size() - 1; i++) {
                    String group = hierarchy.get(i);
                    MetricGroup<MBeanMetric> domainMetrics = parent.getChildGroup(group);
                    if (domainMetrics == null) {
                        domainMetrics = new MetricGroup<>(group);
                        parent.addChildMetricGroup(domainMetrics);
                    }
                    parent = domainMetrics;
                }
                MBeanMetric metric = new MBeanMetric(hierarchy.get(hierarchy.size() - 1), bean);
                // Attributes are unknown here, so they are discovered from MBeanInfo when values
                // are read.
                metric.setUnpopulatedAttributes(true);
                parent.addMetric(metric);
            }
        }
        return getMetricGroupValues(metrics);
    }

    /**
     * Returns the MBean object names matching a object name pattern
     * @param objectNamePattern the pattern object your looking for
     * @return all the right MBeans
     * @throws IOException Communication exception while retrieving JMX data
     */
    protected Set<ObjectName> getObjectNames(ObjectName objectNamePattern) throws IOException {
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            return connection.queryNames(objectNamePattern, null);
        }
    }

    /**
     * Returns the value of the attribute for the mBeanMetric object given
     * @param mBeanMetric the mBean object you need values for
     * @param attribute the attribute you want information about
     * @return the value of the attribute for the mBean metric object
     * @param <T> the type corresponding to the attributes type in the mBeanMetric
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public <T> T getMBeanValue(MBeanMetric mBeanMetric, Attribute attribute) throws IOException, JMException {
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            // The cast is unchecked; a wrong T fails only where the caller uses the value.
            return (T) connection.getAttribute(mBeanMetric.getObjectName(), attribute.getName());
        }
    }

    /**
     * Returns the value for the invoked operation for mBeanMetric given
     * @param mBeanMetric the mBean object you need values for
     * @param operation the operation you want to invoke on the mBean metric object
     * @return return the result of the invoked operation
     * @throws IOException Communication exception while retrieving JMX data
     * @throws JMException Illegal MBean information exception
     */
    public Object invokeOperation(MBeanMetric mBeanMetric, Operation operation) throws IOException, JMException {
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            return connection.invoke(mBeanMetric.getObjectName(), operation.getName(), operation.getParameters(), operation.getSignatures());
        }
    }

    protected JMXConnector getConnection() throws IOException {
        return JMXConnectorFactory.connect(jmxServiceURL, null);
    }

    /**
     * A null group, such as the root before loading, throws IllegalStateException.
     */
    protected MetricGroup<Metric> getMetricGroupValues(MetricGroup<MBeanMetric> metricGroup) throws IOException, JMException {
        if (metricGroup == null)
            throw new IllegalStateException("JMX metrics are not initialized");
        try (JMXConnector jmxConnector = getConnection()) {
            MBeanServerConnection connection = jmxConnector.getMBeanServerConnection();
            return processMetricGroup(connection, metricGroup);
        }
    }

    protected MetricGroup<Metric> processMetricGroup(MBeanServerConnection connection, MetricGroup<MBeanMetric> mBeanMetricGroup)
            throws OperationsException, IOException, ReflectionException {
        MetricGroup<Metric> metricGroup = new MetricGroup<>(mBeanMetricGroup.getName());

        Map<String, MBeanMetric> metrics = mBeanMetricGroup.getMetrics();
        if (metrics != null && metrics.size() > 0) {
            for (Map.Entry<String, MBeanMetric> metricEntry: metrics.entrySet()) {
                MBeanMetric mBeanMetric = metricEntry.getValue();
                // Discovery mutates the shared MBeanMetric and clears its flag, so it runs only on
                // the first read.
                if (mBeanMetric.isUnpopulatedAttributes()) {
                    populateMBeanMetricAttributes(connection, mBeanMetric);
                }
                Metric metric = new Metric(metricEntry.getKey());
                metricGroup.addMetric(metric);
                // A failure for one MBean is logged and leaves that metric without attributes; the
                // other metrics are still read.
                try {
                    List<Object> attributes = connection.getAttributes(mBeanMetric.getObjectName(), mBeanMetric.getAttributeNames());
                    for (Object attributeObject: attributes) {
                        javax.management.Attribute jmxAttribute = (javax.management.Attribute)attributeObject;
                        Attribute attribute = mBeanMetric.getAttribute(jmxAttribute.getName());
                        // Creating output attribute to exclude multithreading issues in metric groups
                        Attribute outAttribute = new Attribute(attribute.getName(), attribute.getLabel(), attribute.getUnit());
                        outAttribute.setValue(jmxAttribute.getValue());
                        outAttribute.setHealthCheckName(attribute.getHealthCheckName());
                        metric.addAttribute(outAttribute);
                    }
                } catch (Exception e) {
                    log.warn("Unable to retrieve attributes for metric {}", metric.getName());
                }
            }
        }

        Map<String, MetricGroup<MBeanMetric>> childrenGroups = mBeanMetricGroup.getChildrenMetricGroup();
        for (Map.Entry<String, MetricGroup<MBeanMetric>> childrenGroup: childrenGroups.entrySet()) {
            MetricGroup<MBeanMetric> group = childrenGroup.getValue();
            metricGroup.addChildMetricGroup(processMetricGroup(connection, group));
        }

        return metricGroup;
    }

    private void populateMBeanMetricAttributes(MBeanServerConnection connection, MBeanMetric mBeanMetric)
            throws IntrospectionException, ReflectionException, InstanceNotFoundException, IOException {
        MBeanInfo info = connection.getMBeanInfo(mBeanMetric.getObjectName());
        MBeanAttributeInfo[] attributes = info.getAttributes();
        for (MBeanAttributeInfo attribute: attributes) {
            if (mBeanMetric.getAttribute(attribute.getName()) == null) {
                // Discovered attributes get an empty label and keep any attribute already defined
                // by name.
                mBeanMetric.addAttribute(new Attribute(attribute.getName(), ""));
            }
        }
        mBeanMetric.setUnpopulatedAttributes(false);
    }
}
