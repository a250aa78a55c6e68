/*
 * Holds a broker registration deserialized by Jackson from JSON with snake_case keys. It resolves
 * a host:port connection string for a requested security protocol. Resolution walks the endpoint
 * URIs and maps each URI scheme to a protocol name through the listener map. The first endpoint
 * that matches is returned. Equality and hashing use rack, JMX port, host, port and version only.
 */
package com.lanritec.dsm.kafka.impl.bean;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.lanritec.dsm.dnode.impl.dataset.kafka.KafkaRuntimeConfigurationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang.StringUtils;

public class Broker {
   private final String rack;
   private final int jmxPort;
   private final String host;
   private final int port;
   private final int version;
   private final String[] endpoints;
   /**
    * Maps listener names, as they appear in endpoint URI schemes, to security protocol names.
    */
   private final Map<String, String> listenerSecurityProtocolMap;

   @JsonCreator
   public Broker(@JsonProperty("rack") String rack,
                 @JsonProperty("jmx_port") int jmxPort,
                 @JsonProperty("host") String host,
                 @JsonProperty("port") int port,
                 @JsonProperty("version") int version,
                 @JsonProperty("endpoints") String[] endpoints,
                 @JsonProperty("listener_security_protocol_map") Map<String, String> listenerSecurityProtocolMap) {
      this.rack = rack;
      this.jmxPort = jmxPort;
      this.host = host;
      this.port = port;
      this.version = version;
      this.endpoints = endpoints;
      this.listenerSecurityProtocolMap = listenerSecurityProtocolMap;
   }

   public String getRack() {
      return rack;
   }

   public int getJmxPort() {
      return jmxPort;
   }

   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   public int getVersion() {
      return version;
   }

   /**
    * Compares the same fields that hashCode hashes, so equal brokers hash alike. Endpoints and the
    * listener map are ignored.
    */
   @Override
   public boolean equals(Object obj) {
      if (obj instanceof Broker) {
         Broker other = (Broker) obj;

         return Objects.equal(rack, other.rack) &&
            Objects.equal(jmxPort, other.jmxPort) &&
            Objects.equal(host, other.host) &&
            Objects.equal(port, other.port) &&
            Objects.equal(version, other.version);
      }

      return false;
   }

   public String getConnectionString(SecurityProtocol protocol) {
      String cHost = null;
      int cPort = -1;
      if (this.endpoints != null) {
         for (String endpoint : this.endpoints) {
            try {
               URI uri = new URI(endpoint);
               String protocolName = listenerSecurityProtocolMap.get(uri.getScheme());
               if (protocolName != null) {
                  if (protocol.name().equalsIgnoreCase(protocolName)) {
                     cHost = uri.getHost();
                     cPort = uri.getPort();
                     break;
                  }
               }
            }
            catch (URISyntaxException e) {
               // A malformed endpoint fails the whole call instead of being skipped.
               throw new KafkaRuntimeConfigurationException("Can not parse endpoint " + endpoint);
            }
         }
      }

      // Also rejects a matching endpoint that has no explicit port, since URI.getPort() returns -1
      // then.
      if (cHost == null || cPort == -1) {
         throw new KafkaRuntimeConfigurationException("Endpoint with requested protocol doesn't exist");
      }

      return cHost + ":" + cPort;
   }

   @Override
   public int hashCode() {
      return java.util.Objects.hash(rack, jmxPort, host, port, version);
   }

   @Override
   public String toString() {
      // The output lists endpoints, JMX port, rack and version, but not host or port.
      return new StringJoiner(",", Broker.class.getSimpleName() + "[", "]")
         .add("endpoints=" + StringUtils.join(endpoints, ","))
         .add("jmxPort=" + jmxPort)
         .add("rack=" + rack)
         .add("version=" + version)
         .toString();
   }

   public static enum SecurityProtocol {
      SSL, PLAINTEXT, SASL_PLAINTEXT, SASL_SSL;
   }
}
