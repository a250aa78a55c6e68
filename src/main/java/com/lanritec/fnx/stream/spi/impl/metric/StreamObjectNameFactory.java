/*
 * Turns a metric name into a JMX ObjectName, ignoring the type argument. It first tries the raw
 * form domain:name. If that is malformed it falls back to a quoted name key, and it throws only if
 * that also fails.
 */
package com.lanritec.fnx.stream.spi.impl.metric;

import com.codahale.metrics.jmx.ObjectNameFactory;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamObjectNameFactory implements ObjectNameFactory {
  private static final Logger LOG = LoggerFactory.getLogger(StreamObjectNameFactory.class);

  @Override
  public ObjectName createName(String type, String domain, String name) {
    StringBuilder mBeanName = new StringBuilder();
    try {
      mBeanName.append(domain);
      mBeanName.append(":");
      mBeanName.append(name);
      return new ObjectName(mBeanName.toString());
    } catch (MalformedObjectNameException e) {
      LOG.warn("Unable to register {}", mBeanName.toString(), e);
      try {
        // For example, the name "requests" makes "com.lanritec.fnx.stream:requests" invalid
        // because it has no key=value property, so it becomes
        // com.lanritec.fnx.stream:name="requests".
        return new ObjectName(domain, "name", ObjectName.quote(name));
      } catch (MalformedObjectNameException e1) {
        throw new StreamMetricException(String.format("Unable to register %s %s", domain, name), e1);
      }
    }
  }
}
