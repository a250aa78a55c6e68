/*
 * Loads the bootstrap settings once into a shared Properties object: the file comes first and,
 * when merging, the database rows are laid underneath it. It also turns the settings of a prefix
 * into a DataSource. A JNDI name is looked up unless JNDI is ignored; otherwise a commons-dbcp
 * BasicDataSource is built from url, driver, username and password. Both kinds are kept in
 * PRBootstrapDSCache, keyed by JNDI name or by url and user, so repeated calls share one pool. A
 * password made by encodePassword is decrypted by decodePassword when the pool is built.
 */
package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.platform.securitycore.encryption.Cipher;
import com.lanritec.platform.securitycore.encryption.internal.factory.CipherFactory;
import com.lanritec.platform.securitycore.hashing.HashingAlgorithm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Reads the bootstrap settings (prbootstrap.properties, merged with the prbootstrap entries in the
 * database when initialization.settingsource asks for it) and hands out the data sources that the
 * bootstrap loads its classes through: a JNDI data source, or a pooled JDBC connection built from
 * the url, driver, user and password settings of a prefix ("allclasses", "engineclasses",
 * "assembledclasses").
 */
public class PRBootstrapDataSource
{
  private static final String VERSION = "$Id: PRBootstrapDataSource.java 0 2026-12-12 00:00:00Z - $";

  private static final AppServerBaseLogger log = new AppServerBaseLogger(PRBootstrapDataSource.class);

  /** System property naming the bootstrap settings file; the class path resource is read otherwise. */
  public static final String PROPFILE_PROPERTY = "com.lanritec.belvarex.bootstrap.propfile";
  /**
   * Class path resource read when the propfile system property is unset or empty.
   */
  static final String PROPFILE_RESOURCE = "prbootstrap.properties";
  static final String ARCHIVE_RESOURCE = "prarchive.properties";
  static final String SETTING_PREFIX = "com.lanritec.belvarex.bootstrap.";
  /**
   * Read as a system property first, then from the bootstrap settings.
   */
  static final String IGNORE_JNDI = SETTING_PREFIX + "ignoreJNDI";

  /**
   * Marks a value made by encodePassword, the built-in default cipher's prefix without its tab; a
   * value without it is taken as given.
   */
  static final String ENCODED_MARKER = "{pr}";

  /**
   * Supplies the salt length and the salt bytes of encodePassword.
   */
  private static final SecureRandom gRandom = new SecureRandom();

  /**
   * Null until the first getBootstrapProperties call; both caches are guarded by the class lock of
   * the static synchronized getters.
   */
  private static Properties gBootstrapProperties = null;
  private static Properties gArchiveProperties = null;

  private PRBootstrapDataSource() { }

  /**
   * The bootstrap settings, read once. Callers share the one instance, so a value that the
   * bootstrap settings (such as a detected engine code version) is seen by every later reader.
   */
  public static synchronized Properties getBootstrapProperties() {
    if (gBootstrapProperties == null) {
      Properties fileProps = readFileProperties();
      // When merging, the database read goes through getDatasource, whose ignoreJNDI call comes
      // back into this method on the same thread; the reentrant class lock lets it in, and the
      // file settings stored first make it return those instead of starting the read again without
      // end.
      if (isMerged(fileProps)) {
        // Settings asked for while the database is read come from the file.
        gBootstrapProperties = fileProps;
        // Entries of the file win over those stored in the database.
        Properties merged = getBootstrapPropertiesFromDB(fileProps,
            System.getProperty("NodeClassification", "default"));
        // Example: the file holds a=1 and the database holds a=2 and b=3; the result is a=1, b=3.
        merged.putAll(fileProps);
        fileProps = merged;
      }
      // Replaces the interim file-only value, so later callers see the merged settings.
      gBootstrapProperties = fileProps;
    }
    return gBootstrapProperties; }

  public static synchronized Properties getArchiveProperties() {
    // A missing resource or a read failure still leaves a Properties object cached, so the
    // resource is not looked for again.
    if (gArchiveProperties == null) {
      gArchiveProperties = new Properties();
      URL url = PRBootstrapDataSource.class.getClassLoader().getResource(ARCHIVE_RESOURCE);
      if (url != null) {
        try (InputStream is = url.openStream()) {
          gArchiveProperties.load(is); }
        catch (IOException e) {
          log.warnForced("Unable to read " + url + ": " + e.getMessage()); }
      }
    }
    return gArchiveProperties; }

  private static Properties readFileProperties() {
    Properties props = new Properties();
    String fileName = System.getProperty(PROPFILE_PROPERTY);
    URL location = null;
    try {
      // An empty property value falls back to the class path resource, just as a missing one does.
      if (fileName != null && fileName.length() > 0) {
        location = new File(fileName).toURI().toURL(); }
      else {
        location = PRBootstrapDataSource.class.getClassLoader().getResource(PROPFILE_RESOURCE); }
      if (location != null) {
        try (InputStream is = location.openStream()) {
          props.load(is); }
        // Records where the settings came from, as one more entry among them.
        props.setProperty("__propFileLocation", location.toString()); }
      else {
        // Without a file the settings are empty, so isMerged gives false and no database is read.
        log.warnForced("No " + PROPFILE_RESOURCE + " found; bootstrap settings are empty"); }
    }
    catch (IOException e) {
      // The failure is only logged; the caller gets whatever props holds, possibly nothing.
      log.error("Unable to read bootstrap settings from " + (location != null ? location : fileName), e); }
    return props; }

  /**
   * Whether the settings are merged with those in the database: "file" and a missing key keep
   * the file alone; "merged" and any unknown value merge.
   */
  public static boolean isMerged(Properties aProperties) {
    // The value is trimmed but compared case-sensitively, so " file " keeps the file alone while
    // "FILE" counts as unknown and merges.
    String source = aProperties.getProperty("initialization.settingsource", "defaulted").trim();
    return !"file".equals(source) && !"defaulted".equals(source); }

  /**
   * Reads the prbootstrap settings stored in the database for a node classification, through the
   * data source that aProperties describe. Failures are logged and give no settings.
   */
  public static Properties getBootstrapPropertiesFromDB(Properties aProperties, String aNodeClassification) {
    Properties dbProps = new Properties();
    // The allclasses data source is preferred; engineclasses is used only when allclasses has
    // none, and with neither the result is empty.
    DataSource ds = getDatasource(aProperties, "allclasses");
    String prefix = "allclasses";
    if (ds == null) {
      ds = getDatasource(aProperties, "engineclasses");
      prefix = "engineclasses"; }
    if (ds == null) {
      return dbProps; }
    // The schema setting belongs to the prefix whose data source was chosen; it may be null.
    String schema = aProperties.getProperty(SETTING_PREFIX + prefix + ".schema");
    try (Connection conn = ds.getConnection()) {
      Map settings = SettingReaderDB.getSettingsDB("prbootstrap", aNodeClassification, conn, schema);
      // The map from SettingReaderDB is copied into a fresh Properties object, so the caller gets
      // an object of its own.
      dbProps.putAll(settings); }
    catch (SQLException e) {
      log.warnForced("Unable to read prbootstrap settings from the database: " + e.getMessage()); }
    return dbProps; }

  /** True when the JNDI data sources of the bootstrap settings are to be ignored. */
  public static boolean ignoreJNDI() {
    // A system property wins over the settings; only "true", in any case and trimmed, turns JNDI
    // off. Reading the settings here may trigger their first load.
    String value = System.getProperty(IGNORE_JNDI);
    if (value == null) {
      value = getBootstrapProperties().getProperty(IGNORE_JNDI, "false"); }
    return "true".equalsIgnoreCase(value.trim()); }

  public static DataSource getDatasource(Properties aProperties, String aPrefix) {
    // The diagnostic map is a throwaway one here.
    return getDatasource(new HashMap(), aProperties, aPrefix); }

  /**
   * The data source of a prefix, or null when none is configured or it cannot be had. The keys
   * JNDIReference, ignoredJNDI, dbcpDriver, dbcpURL and dbcpUser of aDiagInfo tell what was used.
   */
  public static DataSource getDatasource(Map aDiagInfo, Properties aProperties, String aPrefix) {
    String key = SETTING_PREFIX + aPrefix + ".";
    // Example: the prefix "allclasses" reads the key
    // com.lanritec.belvarex.bootstrap.allclasses.datasource.
    String jndiName = trimToNull(aProperties.getProperty(key + "datasource"));
    if (jndiName != null) {
      // A configured JNDI name that is not ignored decides the result, even a null one from a
      // failed lookup; only an ignored name falls through to the url settings.
      if (!ignoreJNDI()) {
        aDiagInfo.put("JNDIReference", jndiName);
        return lookupJNDI(jndiName); }
      aDiagInfo.put("ignoredJNDI", Boolean.TRUE); }

    String url = trimToNull(aProperties.getProperty(key + "url"));
    if (url == null) {
      return null; }
    String driver = trimToNull(aProperties.getProperty(key + "driver"));
    String user = trimToNull(aProperties.getProperty(key + "username"));
    aDiagInfo.put("dbcpDriver", driver);
    aDiagInfo.put("dbcpURL", url);
    aDiagInfo.put("dbcpUser", user);

    // Example: the url "jdbc:x" with no user gives the key "jdbc:x|null". Another prefix with the
    // same url and user gets the pool built first, with that pool's driver and password.
    String cacheKey = url + "|" + user;
    PRBootstrapDSCache cache = PRBootstrapDSCache.getInstance();
    // Locking the cache makes the get and the put one step, so two threads cannot build two pools
    // for one key.
    synchronized (cache) {
      DataSource ds = cache.getDatasource(cacheKey);
      if (ds == null) {
        BasicDataSource pool = new BasicDataSource();
        if (driver != null) {
          pool.setDriverClassName(driver); }
        pool.setUrl(url);
        if (user != null) {
          pool.setUsername(user); }
        String password = aProperties.getProperty(key + "password");
        if (password != null) {
          // The password is trimmed before decoding; a value without the marker is set as it
          // stands.
          pool.setPassword(decodePassword(password.trim())); }
        ds = pool;
        cache.putDatasource(cacheKey, ds); }
      return ds; } }

  private static DataSource lookupJNDI(String aName) {
    PRBootstrapDSCache cache = PRBootstrapDSCache.getInstance();
    synchronized (cache) {
      // JNDI names share the cache with the url|user keys.
      DataSource ds = cache.getDatasource(aName);
      if (ds == null) {
        try {
          ds = (DataSource) new InitialContext().lookup(aName);
          cache.putDatasource(aName, ds); }
        catch (NamingException e) {
          // A failed lookup is not cached, so the next call tries the lookup again; null is
          // returned meanwhile.
          log.warnForced("Unable to look up data source " + aName + ": " + e.getMessage()); } }
      return ds; } }

  /**
   * Encrypts a password for the bootstrap settings, where decodePassword reads it back: the form in
   * which PRCryptoImpl writes a portable value with the built-in default cipher (the password
   * encrypted, behind a spec byte and a random salt, all encrypted again), without the leading tab
   * that a properties file drops.
   */
  public static String encodePassword(String aPassword) {
    // The same cipher is used for the inner and the outer encryption; decodePassword relies on
    // this.
    Cipher cipher = CipherFactory.getCipher();
    byte[] inner = cipher.encrypt(aPassword.getBytes(StandardCharsets.UTF_8));
    // The pad length lies from 1 to 6, so it always fits in the low four bits of the spec byte.
    int numPad = gRandom.nextInt(6) + 1;
    byte[] fullkey = new byte[1 + numPad + inner.length];
    // Every byte starts random; the spec byte and the inner ciphertext are written over it next,
    // so only the pad bytes stay random.
    gRandom.nextBytes(fullkey);
    // The high nibble carries the hashing algorithm value and the low nibble the pad count.
    // Example: numPad 4 gives a low nibble of 4, and the inner ciphertext starts at index 5.
    fullkey[0] = (byte) ((HashingAlgorithm.PORTABLE.getValue() << 4) + numPad);
    System.arraycopy(inner, 0, fullkey, 1 + numPad, inner.length);
    // The whole block is encrypted again, Base64 encoded and prefixed with the marker that
    // decodePassword looks for.
    return ENCODED_MARKER + Base64.getEncoder().encodeToString(cipher.encrypt(fullkey)); }

  /** The clear text of a value made by encodePassword; any other value is returned as given. */
  public static String decodePassword(String aValue) {
    // Null and unmarked values are returned unchanged, so clear-text passwords in the settings
    // keep working.
    if (aValue == null || !aValue.startsWith(ENCODED_MARKER)) {
      return aValue; }
    Cipher cipher = CipherFactory.getCipher();
    // Undoes the outer layer: strips the marker, decodes the Base64 and decrypts.
    byte[] fullkey = cipher.decrypt(Base64.getDecoder().decode(aValue.substring(ENCODED_MARKER.length())));
    // Only the low nibble counts. Example: a spec byte whose low nibble is 4 gives skip 5, that is
    // the spec byte plus four pad bytes.
    int skip = 1 + (fullkey[0] & 0x0f);
    byte[] clear = cipher.decrypt(Arrays.copyOfRange(fullkey, skip, fullkey.length));
    return new String(clear, StandardCharsets.UTF_8); }

  private static String trimToNull(String aValue) {
    if (aValue == null) {
      return null; }
    aValue = aValue.trim();
    // Blank or whitespace-only settings count as missing.
    return aValue.length() == 0 ? null : aValue; }
}
