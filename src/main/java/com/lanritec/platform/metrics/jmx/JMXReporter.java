/*
 * Publishes every leaf metric of a Metrics registry, and of registries nested in it, as an MBean
 * on the platform MBean server, and keeps JMX in step as metrics come and go. Builder.register
 * creates a reporter and a Listener for the top domain, attaches it, then feeds existing metrics
 * through onAdd. register recurses into nested registries, extending the domain and attaching a
 * Listener to each, while each leaf gets a MetricMBean under a name from createObjectName;
 * unregister retraces the same path.
 */
package com.lanritec.platform.metrics.jmx;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.metrics.Metric;
import com.lanritec.platform.metrics.Metrics;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;

/**
 * Exposes {@link Metrics} to JMX in synchronized manner.
 */
@SuppressWarnings("UnusedDeclaration")
public class JMXReporter {

    private static final String VERSION = "$Id:$";

    private static final char PATH_SEPARATOR = '.';
    private static final char JMX_PATH_SEPARATOR = '.';
    static final String DOMAIN = "com.lanritec.platform.metrics";

    private static final LogHelper log = new LogHelper(JMXReporter.class);

    private final MBeanServer server;
    /**
     * Keyed by object identity, so two metrics that compare equal still get separate entries; the
     * synchronized wrapper serialises puts and removes coming from listener callbacks.
     */
    private final Map<Metric, ObjectName> registered;

    private JMXReporter() {
        this.server = ManagementFactory.getPlatformMBeanServer();
        this.registered = Collections.synchronizedMap(new IdentityHashMap<>());
    }

    public static Builder builder() {
        return new Builder();
    }

    private void register(String domain, Metric metric) throws JMException {

        // A nested registry becomes a domain segment, e.g. "com.lanritec.platform.metrics" plus
        // registry "db" gives "com.lanritec.platform.metrics.db"; later additions arrive through its
        // listener.
        if (metric instanceof Metrics) {
            Metrics metrics = (Metrics) metric;

            String name = normalize(metric.configuration().name());
            String parentDomain = domain + PATH_SEPARATOR + name;

            metrics.addListener(new Listener(this, parentDomain));
            for (Metric child : metrics) {
                register(parentDomain, child);
            }
        } else {
            MetricMBean bean = new MetricMBean(metric);
            ObjectName objectName = createObjectName(domain, metric);

            server.registerMBean(bean, objectName);
            registered.put(metric, objectName);
        }
    }

    private void unregister(String domain, Metric metric) throws JMException {

        if (metric instanceof Metrics) {
            Metrics metrics = (Metrics) metric;

            String name = normalize(metric.configuration().name());
            String parentDomain = domain + PATH_SEPARATOR + name;

            // Mirrors register: the nested registry's listeners are removed, then each child is
            // unregistered under the same parentDomain it was registered with.
            metrics.removeListeners();
            for (Metric child : metrics) {
                unregister(parentDomain, child);
            }
        } else {
            // The object name is rebuilt rather than read from registered, so the metric's name
            // and tags must be the same as at registration for unregisterMBean to find the bean.
            ObjectName objectName = createObjectName(domain, metric);

            server.unregisterMBean(objectName);
            registered.remove(metric);
        }
    }

    /**
     * Requires a non-empty name, since the first character is read unconditionally; one leading
     * separator is stripped, e.g. ".cache.hits" becomes "cache.hits", so joining with a domain
     * does not produce an empty segment such as "metrics..cache".
     */
    static String normalize(String name) {
        String normalized = name;
        if (normalized.charAt(0) == PATH_SEPARATOR) {
            normalized = normalized.substring(1);
        }

        return StringUtils.replaceChars(normalized, PATH_SEPARATOR, JMX_PATH_SEPARATOR);
    }

    private ObjectName createObjectName(String domain, Metric metric) throws MalformedObjectNameException {
        String normalizedDomain = domain + PATH_SEPARATOR + normalize(metric.configuration().name());
        // The last segment becomes the JMX name, e.g. domain "com.lanritec.platform.metrics" and
        // metric "cache.hits" give domain "com.lanritec.platform.metrics.cache" and name "hits".
        int lastIdx = normalizedDomain.lastIndexOf('.');
        // lastIdx is never -1 here, because a separator was just appended between the domain and
        // the metric name.
        String name = normalizedDomain.substring(lastIdx + 1);
        normalizedDomain = normalizedDomain.substring(0, lastIdx);

        // Tags become key properties beside name, and name is put last so it replaces any tag also
        // called name; e.g. tags {env=prod} on "cache.hits" yield
        // com.lanritec.platform.metrics.cache:env=prod,name=hits.
        ImmutableMap<String, String> tagsMap = metric.configuration().tags().asMap();
        Hashtable<String, String> keys = new Hashtable<>(tagsMap);
        keys.put("name", name);

        return new ObjectName(normalizedDomain, keys);
    }

    private static class Listener implements Metrics.MetricsListener {

        private final JMXReporter reporter;
        private final String domain;

        private Listener(JMXReporter reporter, String domain) {
            this.reporter = reporter;
            this.domain = domain;
        }

        @Override
        public void onAdd(Metric metric) {
            // Only JMException is caught and logged, so one metric that fails to register, such as
            // one whose object name is already taken, does not stop the loop in Builder.register
            // or the code adding the metric.
            try {
                reporter.register(domain, metric);
            } catch (JMException e) {
                log.error("Unable to expose " + metric + " to JMX", e);
            }
        }

        @Override
        public void onRemove(Metric metric) {
            try {
                reporter.unregister(domain, metric);
            } catch (JMException e) {
                log.error("Unable to unregister " + metric + " from JMX", e);
            }
        }
    }

    public static class Builder {

        private String domain;

        private Builder() {
        }

        public Builder withCustomDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public void register(Metrics registry) {
            JMXReporter reporter = new JMXReporter();
            // Uses DOMAIN when no custom domain is set. Metrics already present are exposed here;
            // later additions arrive through onAdd.
            Listener listener = new Listener(reporter, domain == null ? DOMAIN : domain);
            registry.addListener(listener);
            for (Metric metric : registry) {
                listener.onAdd(metric);
            }
        }
    }
}
