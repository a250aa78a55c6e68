/*
 * JMX client for the broker that Kafka launches: it connects over the RMI URL built from host and
 * port, with credentials when both are given. The metric definitions are loaded from a CSV
 * resource during construction. It reads the broker state code and id, and uses the app-info MBean
 * to tell a Kafka endpoint apart from a foreign one.
 */
package com.lanritec.dsm.kafka;

import com.lanritec.dsm.dnode.api.StreamServiceException;
import com.lanritec.dsm.dnode.metric.Attribute;
import com.lanritec.dsm.dnode.metric.jmx.JmxClient;
import com.lanritec.dsm.dnode.metric.jmx.MBeanMetric;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

public class KafkaJmx extends JmxClient {
    /**
     * Value attribute of the BrokerState MBean; its integer is the code that State maps.
     */
    private static MBeanMetric BROKER_STATE_METRIC = createMetricObject("kafka.server:type=KafkaServer,name=BrokerState", new Attribute("Value", "State"));
    /**
     * Used only to probe whether the endpoint belongs to a Kafka broker.
     */
    private static MBeanMetric BROKER_APP_INFO_METRIC = createMetricObject("kafka.server:type=app-info", new Attribute("version", "Version"));

    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public KafkaJmx(String host, int port, String username, String password) {
        super(String.format("service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi", host, port));
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;

        this.loadMetrics();
    }

    @Override
    protected JMXConnector getConnection() throws IOException {
        // Credentials are sent only when both are non-blank, as a two-element array under the
        // standard jmx.remote.credentials key; otherwise the parent's connection is used.
        if(StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            Map env = new HashMap();
            String[] credentials = {username, password};
            env.put("jmx.remote.credentials", credentials);
            return JMXConnectorFactory.connect(jmxServiceURL, env);
        }
        return super.getConnection();
    }

    /**
     * Runs once from the constructor, so a read failure makes construction throw
     * StreamServiceException.
     */
    private void loadMetrics() {
        InputStream is = KafkaJmx.class.getResourceAsStream("/kafka_metrics.csv");
        try {
            loadRootMetricGroupFromCsv(new InputStreamReader(is));
        } catch (IOException e) {
            throw new StreamServiceException("Failed to load kafka metrics", e);
        }
    }

    /**
     * Returns the first attribute's value cast to Integer. When the state MBean fails but app-info
     * answers, the JMException is rethrown (ServerNotRunning for the caller); when app-info also
     * fails it returns -1, the NotConnected code. IOException always propagates.
     */
    public Integer getState() throws IOException, JMException {
        try {
            List<Object> attributes = getMBeanValues(BROKER_STATE_METRIC);
            javax.management.Attribute attribute = (javax.management.Attribute) attributes.get(0);
            return (Integer)attribute.getValue();
        } catch (JMException e) {
            if (isKafkaJmx()) {
                throw e;
            }
            return -1;
        }
    }

    private boolean isKafkaJmx() throws IOException {
        try {
            getMBeanValues(BROKER_APP_INFO_METRIC);
            return true;
        } catch (JMException e) {
            return false;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Takes the first MBean name matching kafka.server:type=app-info,id=* and parses its id key,
     * so id=3 gives 3. No match, a parse failure or a JMX failure all end in
     * StreamServiceException.
     */
    public int getBrokerId() {
        try {
            Set<ObjectName> objectNames = getObjectNames(new ObjectName("kafka.server:type=app-info,id=*"));
            if (objectNames == null || objectNames.isEmpty()) {
                throw new StreamServiceException("Can't obtain broker id from the jmx data");
            }
            ObjectName appInfoObjectName = objectNames.iterator().next();
            String brokerId = appInfoObjectName.getKeyProperty("id");
            return Integer.parseInt(brokerId);
        } catch (Exception e) {
            throw new StreamServiceException("Failed to load kafka metrics", e);
        }
    }
}
