/*
 * Validates and persists per-node metadata kept in storage directories. Broker ids are read from
 * meta.properties in each log directory and must agree. Node metadata is read as JSON from a
 * prpc_node_id file in each data location and must also agree. writePrcpMetaInfo stores that JSON.
 * MetaInfo is the JSON model, and reading accepts both hyphenated and camel-case keys.
 */
package com.lanritec.dsm.dnode.impl.server;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.dsm.dnode.api.StreamServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFolderMetaInfo {

	private static final Logger log = LoggerFactory.getLogger(DataFolderMetaInfo.class);

	protected static final String PRPC_NODE_ID_FILE = "prpc_node_id";

	/**
	 * Example: dirs A and B both with broker.id=3 give Optional.of(3). A missing and B=3 also
	 * gives 3. A=3 with B missing fails, as does A=3 with B=4. An empty argument list, or no
	 * directory with the file, gives empty.
	 */
	public Optional<Integer> resolveBrokerMetaId(String... logPaths) {
		Integer metaBrokerId = null;
		try {
			for (int i = 0; i < logPaths.length; i++) {
				String path = logPaths[i];
				Optional<Properties> p = getMetaProperties(path);
				if (p.isPresent()) {
					String dataBrokerId = p.get().getProperty("broker.id");
					if (dataBrokerId == null) {
						throw new StreamServiceException(String.format("Corrupted meta.properties: broker.id doesn't exist in %s", absolutePathFor(path)));
					}
					// A non-numeric id throws NumberFormatException, which the generic catch below
					// wraps.
					Integer brokerId = Integer.parseInt(dataBrokerId);
					if (metaBrokerId != null && !Objects.equals(metaBrokerId, brokerId)) {
						throw new StreamServiceException("Corrupted data folder: data folders broker.id doesn't match");
					}
					metaBrokerId = brokerId;
				} else {
					if (metaBrokerId != null) {
						throw new StreamServiceException(String.format("Corrupted data folder: meta.properties doesn't exist in %s", absolutePathFor(path)));
					}
				}
			}
			return Optional.ofNullable(metaBrokerId);
		} catch (StreamServiceException e) {
			// StreamServiceException passes through as is, so its specific message is not hidden
			// behind the generic one.
			throw e; //re-throw
		} catch (Exception e) {
			throw new StreamServiceException("Can not retrieve metadata broker.id", e);
		}
	}

	/**
	 * Returns empty when the directory or its meta.properties is missing. Read errors propagate as
	 * IOException.
	 */
	Optional<Properties> getMetaProperties(String path) throws IOException {
		File dataDir = new File(path);
		if (dataDir.exists()) {
			File metaProperties = new File(dataDir, "meta.properties");
			if (metaProperties.exists()) {
				Properties p = new Properties();
				try (InputStream metaPropertiesInputStream = new FileInputStream(metaProperties)) {
					p.load(metaPropertiesInputStream);
				}
				return Optional.of(p);
			}
		}
		return Optional.empty();
	}

	/**
	 * Unlike resolveBrokerMetaId, locations without metadata are skipped at any position. Only two
	 * present, unequal entries fail; for example, {n1,c1} and {n1,null} differ because equals
	 * compares both ids.
	 */
	public Optional<MetaInfo> resolvePrcpMetaInfo(String... dataLocations) {
		MetaInfo nodeMetaInfo = null;
		for (String path : dataLocations) {
			MetaInfo pathPrpcNodeId = readPrcpMetaInfo(new File(path));
			if (pathPrpcNodeId != null) {
				if (nodeMetaInfo == null) {
					nodeMetaInfo = pathPrpcNodeId;
				} else if (!pathPrpcNodeId.equals(nodeMetaInfo)) {
					throw new StreamServiceException("Stream service replacement node contains data from different nodes");
				}
			}
		}
		return Optional.ofNullable(nodeMetaInfo);
	}

	/**
	 * Returns null for a missing directory, a missing or non-regular file, or unreadable or
	 * invalid JSON.
	 */
	MetaInfo readPrcpMetaInfo(File storageDirectory) {
		if (!storageDirectory.exists()) {
			return null;
		}

		File prpcNodeIdFile = new File(storageDirectory, PRPC_NODE_ID_FILE);
		if (!prpcNodeIdFile.exists() || !prpcNodeIdFile.isFile()) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(prpcNodeIdFile, MetaInfo.class);
		} catch (IOException ex) {
			// Unreadable metadata is treated as absent.
			log.error("Unable to read PRPC Node ID", ex);

			return null;
		}
	}

	public void writePrcpMetaInfo(File storageDirectory, MetaInfo metaInfo) {
		// Create the data directory if it doesn't exist.
		if (!storageDirectory.exists()) {
			// mkdir creates only the last directory level, not missing parents.
			storageDirectory.mkdir();
		}

		if (!storageDirectory.isDirectory()) {
		}

		File prpcNodeIdFile = new File(storageDirectory, PRPC_NODE_ID_FILE);
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			// Written with the keys from the JsonGetter annotations, "prpc-node-id" and
			// "cluster-id".
			objectMapper.writeValue(prpcNodeIdFile, metaInfo);
		} catch (IOException e) {
			// Write failures are only logged.
			log.error("Unable to write PRPC Node ID", e);
		}
	}

	private String absolutePathFor(String path) {
		return new File(path).getAbsolutePath();
	}

	/**
	 * JSON model of node metadata. The hyphenated and camel-case setters write the same fields, so
	 * files in either key style load.
	 */
	public static class MetaInfo {
		private String prpcId;

	    /**
	     * Asks Jackson to leave clusterId out of written JSON when it is null.
	     */
	    @JsonInclude(JsonInclude.Include.NON_NULL)
		private String clusterId;

		public MetaInfo() {
		}

		public MetaInfo(String prpcNodeId, String clusterId) {
			this.prpcId = prpcNodeId;
			this.clusterId = clusterId;
		}
		
		@JsonSetter(value = "prpc-node-id")
		public void setPrpcId(String prpcId) {
			this.prpcId = prpcId;
		}

		@JsonSetter(value = "cluster-id")
		public void setClusterId(String clusterId) {
			this.clusterId = clusterId;
		}
		
		/**
		 * Private, but still used because Jackson honours explicitly annotated setters.
		 */
		@JsonSetter(value = "prpcId")
		private void setNodeIdBackwardCompatible(String prpcId) {
			this.prpcId = prpcId;
		}

		@JsonSetter(value = "clusterId")
		public void setOldClusterIdBackwardCompatible(String clusterId) {
			this.clusterId = clusterId;
		}

		@JsonGetter(value = "prpc-node-id")
		public String getPrpcId() {
			return prpcId;
		}

		@JsonGetter(value = "cluster-id")
		public String getClusterId() {
			return clusterId;
		}

        /**
         * The getClass check makes instances of a subclass never equal to a MetaInfo. Both fields
         * are compared null-safely, matching hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            final MetaInfo other = (MetaInfo)obj;
            return Objects.equals(this.prpcId, other.prpcId) && Objects.equals(this.clusterId, other.clusterId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.prpcId, this.clusterId);
        }
    }

}
