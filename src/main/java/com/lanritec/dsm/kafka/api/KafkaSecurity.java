/*
 * Holds immutable TLS and SASL settings for Kafka and turns them into client properties, broker
 * properties or a JSSE SSLContext. Instances come only from KafkaSecurityBuilder, whose overloads
 * take either file paths with passwords or keystore names that are looked up in the database. For
 * named stores, the builder decodes the stored content and writes it to a local file before
 * recording its path. systemDefault picks between these two routes from the cluster configuration,
 * and apply or applyServer then copy the settings into a Kafka Properties object.
 */
package com.lanritec.dsm.kafka.api;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.cluster.ClusterEncryptionService;
import com.lanritec.platform.cluster.internal.ClusterConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;

public class KafkaSecurity {

	/**
	 * Every field is null here, so apply writes only security.protocol=PLAINTEXT.
	 */
	public static final KafkaSecurity DEFAULT = builder().build();

	private final String trustStorePath;
	private final String trustStorePassword;
	private final String keyStorePath;
	private final String keyStorePassword;
	private final String keyPassword;
	private final SASLType saslType;

	private KafkaSecurity(KafkaSecurityBuilder builder) {
		this.trustStorePath = builder.trustStorePath;
		this.trustStorePassword = builder.trustStorePassword;
		this.keyStorePath = builder.keyStorePath;
		this.keyStorePassword = builder.keyStorePassword;
		this.keyPassword = builder.keyPassword;
		this.saslType = builder.saslType;
	}
	
	public static KafkaSecurityBuilder builder() {
		return new KafkaSecurityBuilder();
	}

	/**
	 * Returns absent when cluster encryption is off. File-system mode is chosen only when both the
	 * key store path and the trust store path resolve to non-blank values; for example, a key
	 * store path with no trust store path falls through to the database route.
	 */
	public static Optional<KafkaSecurity> systemDefault(ClusterConfiguration clusterConfig) {
		KafkaSecurity security = null;
		if (clusterConfig.isEncryptionEnabled()) {
			boolean hasLocalKeystore = !StringUtils
					.isBlank(ClusterEncryptionService.getProperty(clusterConfig.getClusterKeyStoreFilePath(), "pega.cluster.keyStore"));
			boolean hasLocalTrustStore = !StringUtils
					.isBlank(ClusterEncryptionService.getProperty(clusterConfig.getClusterTrustStoreFilePath(), "pega.cluster.trustStore"));
			boolean isFileSystem = hasLocalKeystore && hasLocalTrustStore;
			if (isFileSystem) {
				security = configureFileSystemSsl(clusterConfig);
			} else {
				security = configureDatabaseSsl(clusterConfig);
			}
		}
		return Optional.fromNullable(security);
	}

	/**
	 * Both passwords come from the configuration and pass through decryptPassword with the
	 * configured custom class. The key password stays null, so createSslContext unlocks the key
	 * with the key store password.
	 */
	private static KafkaSecurity configureFileSystemSsl(ClusterConfiguration clusterConfig) {
		String customDescrypterClass = clusterConfig.getClusterEncrypterCustomClass();
		String keyStore = ClusterEncryptionService.getProperty(clusterConfig.getClusterKeyStoreFilePath(), "pega.cluster.keyStore");
		String keyStorePassword = ClusterEncryptionService.decryptPassword(customDescrypterClass,
				ClusterEncryptionService.getProperty(clusterConfig.getClusterKeyStorePassword(), "pega.cluster.keyStorePassword"));
		String trustStore = ClusterEncryptionService.getProperty(clusterConfig.getClusterTrustStoreFilePath(), "pega.cluster.trustStore");
		String trustStorePassword = ClusterEncryptionService.decryptPassword(customDescrypterClass,
				ClusterEncryptionService.getProperty(clusterConfig.getClusterTrustStorePassword(), "pega.cluster.trustStorePassword"));
		return builder()
				.withKeyStore(keyStore, keyStorePassword, null)
				.withTrustStore(trustStore, trustStorePassword)
				.build();
	}

	/**
	 * Takes keystore names, not paths. The named builder overloads query the database and write
	 * store files to disk during this call, so it fails with a RuntimeException if either record
	 * is missing.
	 */
	private static KafkaSecurity configureDatabaseSsl(ClusterConfiguration clusterConfig) {
		return builder()
				.withKeyStore(clusterConfig.getClusterKeyStoreName(), null)
				.withTrustStore(clusterConfig.getClusterTrustStoreName())
				.build();
	}

	/**
	 * The trust store decides TLS: with it the protocol is SSL, without it PLAINTEXT, and a SASL
	 * type adds the SASL_ prefix. For example, a trust store plus SASL gives SASL_SSL. Key store
	 * entries are written only inside the trust store branch, and null passwords are skipped
	 * because Properties rejects null values.
	 */
	public void apply(Properties props) {
		if(this.trustStorePath == null) {
			props.put("security.protocol", this.saslType == null ? "PLAINTEXT" : "SASL_PLAINTEXT");
		} else {
			props.put("security.protocol", this.saslType == null ? "SSL" : "SASL_SSL");
			props.put("ssl.truststore.location", this.trustStorePath);
			if(this.trustStorePassword != null) {
				props.put("ssl.truststore.password", this.trustStorePassword);
			}

			if (this.keyStorePath != null) {
				props.put("ssl.keystore.location", this.keyStorePath);
				if(this.keyStorePassword != null) {
					props.put("ssl.keystore.password", this.keyStorePassword);
				}

				if(this.keyPassword != null) {
					props.put("ssl.key.password", this.keyPassword);
				}
			}
		}

		// The mechanism name is written in both TLS and plain-text modes.
		if(this.saslType != null) {
			props.put("sasl.mechanism", this.saslType.toString());
		}
	}

	/**
	 * Broker-side variant: it writes the trust store location without a null check and fixes the
	 * inter-broker protocol to SSL. It sets neither security.protocol nor any SASL property.
	 */
	public void applyServer(Properties props) {
		props.put("ssl.truststore.location", this.trustStorePath);
		if(this.trustStorePassword != null) {
			props.put("ssl.truststore.password", this.trustStorePassword);
		}

		if(this.keyStorePath != null) {
			props.put("ssl.keystore.location", this.keyStorePath);
			if(this.keyStorePassword != null) {
				props.put("ssl.keystore.password", this.keyStorePassword);
			}

			if(this.keyPassword != null) {
				props.put("ssl.key.password", this.keyPassword);
			}
		}

		props.setProperty("security.inter.broker.protocol", "SSL");
	}

	/**
	 * Builds key managers from the key store and trust managers from the trust store, both as JKS
	 * with the platform default algorithms. It needs both paths and both store passwords. Any
	 * failure, such as a missing file or a wrong password, is rethrown as a PRRuntimeException.
	 */
	public SSLContext createSslContext(){
		try {
			String algorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			KeyStore keyStore = KeyStore.getInstance("jks");

			try (FileInputStream fin = new FileInputStream(keyStorePath)) {
				keyStore.load(fin, keyStorePassword.toCharArray());
			}
			// Falls back to the key store password when no separate key password was given, which
			// is the case on both systemDefault routes.
			kmf.init(keyStore, keyPassword != null ? keyPassword.toCharArray() : keyStorePassword.toCharArray());
			KeyManager[] keyManagers = kmf.getKeyManagers();

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			KeyStore trustStore = KeyStore.getInstance("jks");
			try (FileInputStream fin = new FileInputStream(trustStorePath)) {
				trustStore.load(fin, trustStorePassword.toCharArray());
			}
			tmf.init(trustStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sslContext = SSLContext.getInstance("SSL");

			// A null SecureRandom makes the context use its default randomness source.
			sslContext.init(keyManagers, trustManagers, null);
			return sslContext;
		} catch (Exception e) {
			throw new PRRuntimeException("Unable to construct SSL context", e);
		}
	}

	String getTrustStorePath() {
		return trustStorePath;
	}

	String getTrustStorePassword() {
		return trustStorePassword;
	}

	String getKeyStorePath() {
		return keyStorePath;
	}

	String getKeyStorePassword() {
		return keyStorePassword;
	}
	
	String getKeyPassword() {
		return keyPassword;
	}

	SASLType getSaslType() {
		return saslType;
	}

	/**
	 * Each with* call overwrites the values earlier calls set for the same store. build copies the
	 * current values, so later builder changes do not affect instances already built.
	 */
	public static class KafkaSecurityBuilder {
		private static final String JKS_EXTENSION = ".jks";

		private String trustStorePath;
		private String trustStorePassword;
		private String keyStorePath;
		private String keyStorePassword;
		private String keyPassword;
		private SASLType saslType;

		public KafkaSecurityBuilder withTrustStore(String trustStorePath, String trustStorePassword) {
			this.trustStorePath = trustStorePath;
			this.trustStorePassword = trustStorePassword;
			return this;
		}

		//Loads the trust store from a Data-Admin-Security-Keystore instance
		public KafkaSecurityBuilder withTrustStore(String trustStore) {
			// Also writes the decoded store file under the keystore's name; the password comes
			// from the record and may be null.
			ClipboardPage store = getKeyStore(trustStore);
			return withTrustStore(getKeyStoreFile(store, trustStore), getKeyStorePassword(store));
		}

		public KafkaSecurityBuilder withKeyStore(String keyStorePath, String keyStorePassword, String keyPassword) {
			this.keyStorePath = keyStorePath;
			this.keyStorePassword = keyStorePassword;
			this.keyPassword = keyPassword;
			return this;
		}

		/**
		 * The store file and store password come from the database record, while the caller's key
		 * password is passed through unchanged.
		 */
		public KafkaSecurityBuilder withKeyStore(String keyStore, String keyPassword) {
			ClipboardPage store = getKeyStore(keyStore);
			return withKeyStore(getKeyStoreFile(store, keyStore), getKeyStorePassword(store), keyPassword);
		}

		public KafkaSecurityBuilder withSASL(String saslType) {
			return withSASL(SASLType.fromString(saslType));
		}

		/**
		 * The last call wins, and null clears SASL so apply falls back to PLAINTEXT or SSL.
		 */
		public KafkaSecurityBuilder withSASL(SASLType saslType) {
			this.saslType = saslType;
			return this;
		}

		/**
		 * Decodes the record's base64 file source and writes the bytes into a jksfiles directory
		 * under engine file storage, creating that directory if needed. The file is named after
		 * the keystore, with .jks added unless the name already ends in it: "broker" becomes
		 * broker.jks, while "broker.jks" stays as is. Any existing file of that name is
		 * overwritten, and the absolute path is returned for the Kafka properties.
		 */
		private static String getKeyStoreFile(ClipboardPage keyStorePage, String name) {
			String keyStoreBase64 = keyStorePage.getString("pyFileSource");
			byte[] bytes = Base64Util.decodeToByteArray(keyStoreBase64);
			try {
				PRFile jksDirectory = new PRFileInternal("jksfiles");
				jksDirectory.mkdirs();
				
				String jksDir = PREngineProvider.getExec().getFileStorageUtils().getRealPathForFile(jksDirectory);
				String extension = name.endsWith(JKS_EXTENSION) ? "" : JKS_EXTENSION;

				File targetFile = new File(jksDir, name + extension);
				Files.write(bytes, targetFile);   

				return targetFile.getAbsolutePath();
			} catch (IOException e) {
				throw new RuntimeException("Could not write out trust store to file", e);
			}
		}

		/**
		 * A missing or blank stored password becomes null, so no password property is written
		 * later; otherwise it is decrypted with the engine's crypto.
		 */
		private static String getKeyStorePassword(ClipboardPage keyStorePage) {
			String keyStorePasswordEncrypted = keyStorePage.getString("pyKeystorePassword");
			if (keyStorePasswordEncrypted == null || keyStorePasswordEncrypted.trim().isEmpty()) {
				return null;
			}
			return PREngineProvider.getExec().getCrypto().decrypt(keyStorePasswordEncrypted);
		}

		/**
		 * Opens the record by its class and keystore name. A missing record and a database error
		 * both end in a RuntimeException.
		 */
		private static ClipboardPage getKeyStore(String keyStoreName) {
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Data-Admin-Security-Keystore");
			keys.putString("pyKeystore", keyStoreName);
			
			try {
				Database db = PREngineProvider.getData().ctorDatabaseImpl(null);
				ClipboardPage keyStorePage = db.open(keys, false);
				if(keyStorePage == null) {
					throw new RuntimeException("KeyStore " + keyStoreName + " required by kafka dataset not found");
				}
				return keyStorePage;
			} catch (DatabaseException e) {
				throw new RuntimeException("Could not retrieve keystore " + keyStoreName + " for kafka dataset");
			}
		}

		public KafkaSecurity build() {
			return new KafkaSecurity(this);
		}
	}
}
