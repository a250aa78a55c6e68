/*
 * Stores jar resources as rows of a class table. A WriteConnection takes a ResourceEntry, parses
 * its source into jar, package and class, deflates the content and runs delete, insert or query
 * SQL that a Helper subclass supplies for its table layout. The constructor probes the table once
 * and keeps the JDBC type of the content column, which later decides how content is bound. Changes
 * either ride on one held connection until commitUpdate, or run and commit per call. Entries
 * recorded by insertClass after setDoNotModifyBinaryContent are flushed before any other change or
 * lookup. Versionless layouts need setAssemblerHash before any SQL that binds the hash.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.LibraryVersion;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.JarLoaderTool;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.sql.DataSource;

/**
 * Writes resources (classes and other jar members) into a class table, in the form the readers
 * of this package read back: the content is deflated behind an 8 byte header (see
 * {@link #deflate(byte[], int)}), an empty package is stored as a single space.
 * <p>
 * The table layout comes from a helper: {@link VersionedHelper} writes rows of one codeset
 * version and patch date (pzcodeset, pzcodesetversion, pzpatchdate, pzstate, ...),
 * {@link VersionlessHelper} writes generated classes keyed by the assembler hash
 * (pzCacheConfigId) and a generation date.
 */
public class JdbcJarWriter
{
  private static final String VERSION = "$Id: JdbcJarWriter.java $";

  private static final AppServerBaseLogger log = new AppServerBaseLogger(JdbcJarWriter.class);

  /** Header of deflated content; readers check only the fourth byte. */
  private static final byte[] sig7 = { 'Z', 'l', 'B', '7' };

  /**
   * Hex digits indexed by nibble value, used by getDigest.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** Package of the generated library classes, stored under the library version. */
  static final String LIBRARY_PACKAGE = "com/belvarex/generated";

  /** Generation date of generated classes outside the library package. */
  static final long NON_LIBRARY_GENERATION_DATE = 1983;

  private final DataSource mDataSource;
  /**
   * Passed unchanged as the Deflater level in deflate.
   */
  private final int mCompressOption;
  private final Helper mHelper;
  private final boolean mIsUsable;
  /**
   * JDBC type of the content column as the probe found it; it stays 0 when there was no data
   * source or the probe failed.
   */
  private final int mStreamType;
  /**
   * Volatile, so a hash set on one thread is seen by WriteConnections used on another.
   */
  private volatile String mAssemblerHash;

  /**
   * Checks at once, with a query that matches no row, that the table and its columns exist.
   *
   * @param aDataSource source of the connections
   * @param aCompressOption deflate level of the stored content (1 fastest ... 9 best)
   * @param aHelper the table layout
   */
  public JdbcJarWriter(DataSource aDataSource, int aCompressOption, Helper aHelper)
  {
    if (aHelper == null)
    {
      throw new IllegalArgumentException("JdbcJarWriter requires a table helper");
    }
    mDataSource = aDataSource;
    mCompressOption = aCompressOption;
    mHelper = aHelper;

    // These defaults stay when there is no data source or the probe fails: the writer is then
    // unusable, and null content is bound as VARBINARY.
    int streamType = 0;
    boolean usable = false;
    if (aDataSource != null)
    {
      try (Connection connection = aDataSource.getConnection();
           PreparedStatement ps = connection.prepareStatement(aHelper.verifySql()))
      {
        // The bound values match no row, so the query costs little and only its metadata is used.
        aHelper.bindVerify(ps);
        try (ResultSet rs = ps.executeQuery())
        {
          // Result metadata describes the columns even with no rows; a BLOB type here later
          // switches content binding to a stream.
          streamType = rs.getMetaData().getColumnType(aHelper.contentColumn());
          usable = true;
        }
      }
      catch (SQLException e)
      {
        // The failure is only logged; callers are expected to check isUsable.
        log.warn("JdbcJarWriter - unable to write classes to " + aHelper.getQualifiedTableName() + ": " + e.getLocalizedMessage());
      }
    }
    mStreamType = streamType;
    mIsUsable = usable;
  }

  /**
   * @return true if the table could be queried with all the columns this writer writes
   */
  public boolean isUsable()
  {
    return mIsUsable;
  }

  public void setAssemblerHash(String aAssemblerHash)
  {
    mAssemblerHash = aAssemblerHash;
  }

  public String getAssemblerVersionHash()
  {
    return mAssemblerHash;
  }

  public String getTableName()
  {
    return mHelper.getQualifiedTableName();
  }

  /**
   * @return a new connection for changing the table, outside any container managed transaction
   */
  public WriteConnection getWriteConnection()
  {
    // Each call gives a separate WriteConnection with its own connection and pending entries; only
    // the writer's settings are shared.
    return new WriteConnection(null);
  }

  /**
   * @param aContextAccessor tells whether the container manages the transaction; may be null
   * @return a new connection for changing the table
   */
  public WriteConnection getWriteConnection(IContextAccessor aContextAccessor)
  {
    return new WriteConnection(aContextAccessor);
  }

  String requireAssemblerHash()
  {
    // The volatile field is read once, so the check and the returned value agree even if another
    // thread sets the hash meanwhile.
    String hash = mAssemblerHash;
    if (hash == null)
    {
      throw new IllegalStateException("Assembled classes writers cannot be used before an assembler version hash is provided.");
    }
    return hash;
  }

  /**
   * Compresses data into the stored form that {@code inflate} of the readers and of PRMiniLoader
   * expands: the 4 signature bytes "ZlB7", the length of the data as a big-endian int, then the
   * zlib stream.
   *
   * @param in the data, or null
   * @param level the deflate level, 0-9 (or -1 for the default)
   * @return the stored form, or null for null
   */
  public static byte[] deflate(byte[] in, int level)
  {
    if (in == null)
    {
      return null;
    }
    Deflater deflater = new Deflater(level);
    try
    {
      // The initial size is only a guess; the stream grows as needed.
      ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 64);
      out.write(sig7, 0, sig7.length);
      // The length goes out big-endian, high byte first. Example: 300 bytes (0x12C) are written as
      // 00 00 01 2C. Empty input gives the header 00 00 00 00 followed by a short zlib stream.
      out.write((in.length >>> 24) & 0xFF);
      out.write((in.length >>> 16) & 0xFF);
      out.write((in.length >>> 8) & 0xFF);
      out.write(in.length & 0xFF);

      deflater.setInput(in);
      deflater.finish();
      byte[] buffer = new byte[8192];
      // After finish, deflate is called until the whole compressed stream is out; data that
      // compresses to more than 8192 bytes takes several rounds.
      while (!deflater.finished())
      {
        int n = deflater.deflate(buffer);
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
    finally
    {
      // Releases the deflater's native memory right away instead of waiting for it to be
      // collected.
      deflater.end();
    }
  }

  /**
   * @param aContent the data, or null
   * @return the SHA-1 hash of the data as 40 lower case hex digits, or null for null
   */
  public static String getDigest(byte[] aContent)
  {
    if (aContent == null)
    {
      return null;
    }
    MessageDigest md;
    try
    {
      // Every Java platform must provide SHA-1, so this failure is not expected in practice.
      md = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("SHA-1 is not available", e);
    }
    byte[] digest = md.digest(aContent);
    char[] hex = new char[digest.length * 2];
    for (int i = 0; i < digest.length; i++)
    {
      // The mask is needed because bytes are signed. Example: 0xA7 is -89; shifted right by 4 it
      // is still negative, and the mask leaves 0xA, so the digits come out as "a7".
      hex[2 * i] = HEX[(digest[i] >> 4) & 0x0F];
      hex[2 * i + 1] = HEX[digest[i] & 0x0F];
    }
    return new String(hex);
  }

  /** An empty package is stored as a single space. */
  static String storedPackage(String aPackage)
  {
    return aPackage == null || aPackage.length() == 0 ? " " : aPackage;
  }

  private void setContent(PreparedStatement ps, int aIndex, byte[] aContent) throws SQLException
  {
    // Null content is stored as SQL NULL of the probed column type, or VARBINARY when the probe
    // found none.
    if (aContent == null)
    {
      ps.setNull(aIndex, mStreamType == 0 ? Types.VARBINARY : mStreamType);
    }
    else if (mStreamType == Types.BLOB)
    {
      // BLOB columns get a stream with its exact length; every other column type takes the array
      // through setBytes.
      ps.setBinaryStream(aIndex, new ByteArrayInputStream(aContent), aContent.length);
    }
    else
    {
      ps.setBytes(aIndex, aContent);
    }
  }

  /**
   * One resource (a class, a jar member, a whole jar or a jar signature) to be written. The
   * source names it as "[jar:]jarname!/package/path/Name.ext"; a jar given as a file URL is named
   * like the jar loader names it (file name with its "javaN", "base" or "boot" directories).
   */
  public static class ResourceEntry extends ResourceDescriptorImpl
  {
    private static final long serialVersionUID = 1L;

    /**
     * Names the resource as "[jar:]jarname!/package/path/Name.ext"; parseSource derives jar,
     * package and class from it.
     */
    public String source = null;
    /**
     * Raw, uncompressed bytes; writeEntry deflates them at write time.
     */
    public byte[] binaryContent = null;

    /**
     * Sets jar, package and class name from the source.
     *
     * @throws IllegalStateException if the source is null or names no entry of a jar
     */
    public void parseSource()
    {
      if (source == null)
      {
        throw new IllegalStateException("Resource entry has no source");
      }
      // The first "!/" splits the jar from the entry path. Example:
      // "jar:prgenclasses.jar!/com/x/Rule.class" gives jar prgenclasses.jar, package com/x and
      // class Rule.class.
      int separator = source.indexOf("!/");
      if (separator < 0)
      {
        throw new IllegalStateException("Resource source does not name a jar entry: " + source);
      }
      String jarPart = source.substring(0, separator);
      String path = source.substring(separator + 2);
      if (jarPart.startsWith("jar:"))
      {
        jarPart = jarPart.substring(4);
      }
      setJar(jarName(jarPart));

      int last = path.lastIndexOf('/');
      // A path without a slash, such as "Rule.class", gives the empty package, which is stored as
      // a single space.
      setPackage(last < 0 ? "" : path.substring(0, last));
      setClassName(path.substring(last + 1));
    }

    private static String jarName(String aJarPart)
    {
      if (aJarPart.startsWith("file:"))
      {
        String path;
        try
        {
          // Turns the file URL into a platform path. Example: "file:lib/a.jar" is not hierarchical
          // and makes the File constructor throw; "file:/opt/x y.jar" has a space and makes the
          // URI constructor throw. Both go to the fallback below.
          path = new File(new URI(aJarPart)).getPath();
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
          // The fallback strips "file:" and swaps slashes for the platform separator without
          // decoding anything.
          path = aJarPart.substring("file:".length()).replace('/', File.separatorChar);
        }
        return JarLoaderTool.parseJarName(path, File.separatorChar);
      }
      int start = 0;
      // Leading slashes are dropped, so "/a.jar" and "a.jar" name the same jar.
      while (start < aJarPart.length() && aJarPart.charAt(start) == '/')
      {
        start++;
      }
      return aJarPart.substring(start);
    }
  }

  /**
   * The layout of one kind of class table: the SQL that the writer runs on it and how its
   * parameters are bound.
   */
  public static abstract class Helper
  {
    protected final String mQualifiedTableName;

    Helper(String aSchemaName, String aTableName)
    {
      if (aTableName == null || aTableName.length() == 0)
      {
        throw new IllegalArgumentException("Table name cannot be null or empty");
      }
      // Only a null schema leaves the name bare. Example: the schema "data" and the table
      // "pr_engineclasses" give "data.pr_engineclasses".
      mQualifiedTableName = aSchemaName == null ? aTableName : aSchemaName + '.' + aTableName;
    }

    public String getQualifiedTableName()
    {
      return mQualifiedTableName;
    }

    /** A query over every written column that matches no row. */
    abstract String verifySql();

    /**
     * Binds values for verifySql that no row holds.
     */
    abstract void bindVerify(PreparedStatement ps) throws SQLException;

    /** Position of pzbinarycontent in {@link #verifySql()}. */
    abstract int contentColumn();

    /**
     * Inserts one row; the content is its last parameter.
     */
    abstract String insertSql();

    /** Binds every column but the content; returns the position of the content parameter. */
    abstract int bindInsert(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException;

    /**
     * Condition selecting the rows of one resource at this writer's level, or at every level
     * (patch date, generation date) when aAllLevels is set.
     */
    abstract String entryClause(boolean aAllLevels);

    /**
     * Binds in the order of entryClause(aAllLevels). The package is bound both in stored form and
     * as given, so rows holding " " and rows holding "" for an empty package both match.
     */
    abstract void bindEntry(PreparedStatement ps, String aJar, String aPackage, String aClassName,
                            boolean aAllLevels, JdbcJarWriter aWriter) throws SQLException;

    /** Condition selecting the rows of one jar. */
    abstract String jarClause();

    /**
     * Binds the parameters of jarClause.
     */
    abstract void bindJar(PreparedStatement ps, String aJar, JdbcJarWriter aWriter) throws SQLException;

    /** Condition selecting the generated library classes. */
    abstract String libraryClause();

    abstract void bindLibrary(PreparedStatement ps, JdbcJarWriter aWriter) throws SQLException;

    /** Condition selecting a codeset version, or one patch of it when aPatchDate is not 0. */
    abstract String codeSetClause(long aPatchDate);

    /**
     * Binds the parameters of codeSetClause; the patch date is bound only when it is not 0.
     */
    abstract void bindCodeSet(PreparedStatement ps, String aCodeSet, String aCodeSetVersion, long aPatchDate) throws SQLException;

    /** Query for the stored rows of a resource, newest first, used when none was set. */
    abstract String findExistingSql();

    /**
     * Binds the parameters of findExistingSql, or of a statement set by setFindExistingStmt.
     */
    abstract void bindFindExisting(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException;

    /** Describes the first row of the find query. */
    abstract ResourceDescriptor readExisting(ResultSet rs, ResourceEntry aEntry) throws SQLException;
  }

  /**
   * Layout of a table holding codeset versions of jars (e.g. pr_engineclasses): every row written
   * belongs to the given codeset, codeset version and patch date.
   */
  public static class VersionedHelper extends Helper
  {
    private final String mCodeSet;
    private final String mCodeSetVersion;
    /**
     * Every row written, replaced or deleted by jar goes to this exact patch date.
     */
    private final Timestamp mPatchDate;

    /**
     * @param aPatchTime patch date in milliseconds; 0 for the unpatched codeset version
     */
    public VersionedHelper(String aSchemaName, String aTableName, String aCodeSet, String aCodeSetVersion, long aPatchTime)
    {
      super(aSchemaName, aTableName);
      if (aCodeSet == null || aCodeSet.length() == 0 || aCodeSetVersion == null || aCodeSetVersion.length() == 0)
      {
        throw new IllegalArgumentException("Versioned writers require a codeset and a codeset version");
      }
      mCodeSet = aCodeSet;
      mCodeSetVersion = aCodeSetVersion;
      mPatchDate = new Timestamp(aPatchTime);
      // whole seconds, as ResourceDescriptorImpl keeps them
      mPatchDate.setNanos(0);
    }

    @Override
    String verifySql()
    {
      return "select pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzmoduleversion, pzstate, pzbinarycontent from "
             + mQualifiedTableName
             + " where pzpackage = ? and pzclass = ? and pzjar = ? and pzcodeset = ? and pzcodesetversion = ? and pzpatchdate = ?";
    }

    @Override
    void bindVerify(PreparedStatement ps) throws SQLException
    {
      // Every key column gets a value that no row holds, so the probe finds nothing.
      ps.setString(1, "*nosuch*");
      ps.setString(2, "*nosuch*");
      ps.setString(3, "*nosuch*");
      ps.setString(4, "*nosuch*");
      ps.setString(5, "*nosuch*");
      ps.setTimestamp(6, new Timestamp(0));
    }

    @Override
    int contentColumn()
    {
      return 8;
    }

    @Override
    String insertSql()
    {
      return "insert into " + mQualifiedTableName
             + " (pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzmoduleversion, pzstate, pzcodeset, pzcodesetversion, pzpatchdate, pzbinarycontent)"
             + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    int bindInsert(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aEntry.getJar());
      ps.setString(2, storedPackage(aEntry.getPackage()));
      ps.setString(3, aEntry.getClassName());
      ps.setTimestamp(4, lastModified(aEntry));
      ps.setString(5, aEntry.getSHA1Hash());
      ps.setString(6, aEntry.getVersionInfo());
      ps.setInt(7, aEntry.getState());
      ps.setString(8, mCodeSet);
      ps.setString(9, mCodeSetVersion);
      ps.setTimestamp(10, mPatchDate);
      // 11 is the position of pzbinarycontent, which the writer fills through setContent.
      return 11;
    }

    @Override
    String entryClause(boolean aAllLevels)
    {
      // With aAllLevels the patch date is left out, so a replacing delete removes the resource at
      // every patch level of the codeset version.
      return "pzjar = ? and (pzpackage = ? or pzpackage = ?) and pzclass = ? and pzcodeset = ? and pzcodesetversion = ?"
             + (aAllLevels ? "" : " and pzpatchdate = ?");
    }

    @Override
    void bindEntry(PreparedStatement ps, String aJar, String aPackage, String aClassName, boolean aAllLevels,
                   JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aJar);
      ps.setString(2, storedPackage(aPackage));
      ps.setString(3, aPackage == null ? "" : aPackage);
      ps.setString(4, aClassName);
      ps.setString(5, mCodeSet);
      ps.setString(6, mCodeSetVersion);
      if (!aAllLevels)
      {
        ps.setTimestamp(7, mPatchDate);
      }
    }

    @Override
    String jarClause()
    {
      // Unlike entryClause, the package is not part of this condition, so every row of the jar at
      // this patch level matches.
      return "pzjar = ? and pzcodeset = ? and pzcodesetversion = ? and pzpatchdate = ?";
    }

    @Override
    void bindJar(PreparedStatement ps, String aJar, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aJar);
      ps.setString(2, mCodeSet);
      ps.setString(3, mCodeSetVersion);
      ps.setTimestamp(4, mPatchDate);
    }

    @Override
    String libraryClause()
    {
      // On this layout, deleteLibraryClasses fails with this exception before any SQL runs.
      throw new IllegalStateException("Versioned tables do not hold generated library classes");
    }

    @Override
    void bindLibrary(PreparedStatement ps, JdbcJarWriter aWriter)
    {
      throw new IllegalStateException("Versioned tables do not hold generated library classes");
    }

    @Override
    String codeSetClause(long aPatchDate)
    {
      // A patch date of 0 drops the condition, so the whole codeset version is deleted, every
      // patch included.
      return "pzcodeset = ? and pzcodesetversion = ?" + (aPatchDate != 0L ? " and pzpatchdate = ?" : "");
    }

    @Override
    void bindCodeSet(PreparedStatement ps, String aCodeSet, String aCodeSetVersion, long aPatchDate) throws SQLException
    {
      ps.setString(1, aCodeSet);
      ps.setString(2, aCodeSetVersion);
      if (aPatchDate != 0L)
      {
        Timestamp patchDate = new Timestamp(aPatchDate);
        // Truncated to whole seconds like mPatchDate, so a value that carries milliseconds still
        // matches the stored rows.
        patchDate.setNanos(0);
        ps.setTimestamp(3, patchDate);
      }
    }

    @Override
    String findExistingSql()
    {
      // Here the package is bound only in stored form, and the newest patch comes first;
      // readExisting looks at the first row only.
      return "select pzcodeset, pzcodesetversion, pzpatchdate, pzlastmodified, pzmoduleversion, pzsha1, pzstate from "
             + mQualifiedTableName
             + " where pzjar = ? and pzpackage = ? and pzclass = ? and pzcodeset = ? and pzcodesetversion = ? order by pzpatchdate desc";
    }

    @Override
    void bindFindExisting(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aEntry.getJar());
      ps.setString(2, storedPackage(aEntry.getPackage()));
      ps.setString(3, aEntry.getClassName());
      // The entry's own codeset and version win; the helper's are used when the entry has none.
      ps.setString(4, aEntry.getCodeset() != null ? aEntry.getCodeset() : mCodeSet);
      ps.setString(5, aEntry.getCodesetVersion() != null ? aEntry.getCodesetVersion() : mCodeSetVersion);
    }

    @Override
    ResourceDescriptor readExisting(ResultSet rs, ResourceEntry aEntry) throws SQLException
    {
      // Jar, package and class come from the entry, the rest from the row; null timestamps leave
      // those fields unset.
      ResourceDescriptorImpl rd = describe(aEntry);
      rd.setCodeset(rs.getString(1));
      rd.setCodesetVersion(rs.getString(2));
      Timestamp patchDate = rs.getTimestamp(3);
      if (patchDate != null)
      {
        rd.setPatchdate(patchDate);
      }
      Timestamp lastModified = rs.getTimestamp(4);
      if (lastModified != null)
      {
        rd.setLastModified(lastModified);
      }
      rd.setVersionInfo(rs.getString(5));
      rd.setSHA1Hash(rs.getString(6));
      rd.setState(rs.getInt(7));
      return rd;
    }
  }

  /**
   * Layout of the table of assembled (generated) classes: rows are keyed by the assembler hash
   * (pzCacheConfigId) and a generation date, which is the library version for the library package
   * and 1983 for every other package.
   */
  public static class VersionlessHelper extends Helper
  {
    /**
     * May be null; the library package can then never be written.
     */
    private final LibraryVersion mLibraryVersion;

    public VersionlessHelper(String aSchemaName, String aTableName, LibraryVersion aLibraryVersion)
    {
      super(aSchemaName, aTableName);
      mLibraryVersion = aLibraryVersion;
    }

    private long generationDate(String aPackage)
    {
      // Only the exact package matches; a subpackage such as com/belvarex/generated/sub gets
      // NON_LIBRARY_GENERATION_DATE.
      if (LIBRARY_PACKAGE.equals(aPackage))
      {
        long version = mLibraryVersion == null ? 0L : mLibraryVersion.get();
        // A missing or zero library version fails the write here instead of storing the library
        // classes under 0.
        if (version == 0L)
        {
          throw new IllegalStateException("Library classes cannot be written before the library version is set");
        }
        return version;
      }
      return NON_LIBRARY_GENERATION_DATE;
    }

    @Override
    String verifySql()
    {
      return "select pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzbinarycontent, pzCacheConfigId, pzGenerationDate from "
             + mQualifiedTableName + " where pzpackage = ? and pzclass = ? and pzjar = ?";
    }

    @Override
    void bindVerify(PreparedStatement ps) throws SQLException
    {
      ps.setString(1, "*nosuch*");
      ps.setString(2, "*nosuch*");
      ps.setString(3, "*nosuch*");
    }

    @Override
    int contentColumn()
    {
      return 6;
    }

    @Override
    String insertSql()
    {
      return "insert into " + mQualifiedTableName
             + " (pzjar, pzpackage, pzclass, pzlastmodified, pzsha1, pzCacheConfigId, pzGenerationDate, pzbinarycontent)"
             + " values (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    int bindInsert(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aEntry.getJar());
      ps.setString(2, storedPackage(aEntry.getPackage()));
      ps.setString(3, aEntry.getClassName());
      ps.setTimestamp(4, lastModified(aEntry));
      ps.setString(5, aEntry.getSHA1Hash());
      // Throws IllegalStateException when no assembler hash has been set yet.
      ps.setString(6, aWriter.requireAssemblerHash());
      ps.setLong(7, generationDate(aEntry.getPackage()));
      return 8;
    }

    @Override
    String entryClause(boolean aAllLevels)
    {
      return "pzjar = ? and (pzpackage = ? or pzpackage = ?) and pzclass = ? and pzCacheConfigId = ?"
             + (aAllLevels ? "" : " and pzGenerationDate = ?");
    }

    @Override
    void bindEntry(PreparedStatement ps, String aJar, String aPackage, String aClassName, boolean aAllLevels,
                   JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aJar);
      ps.setString(2, storedPackage(aPackage));
      ps.setString(3, aPackage == null ? "" : aPackage);
      ps.setString(4, aClassName);
      ps.setString(5, aWriter.requireAssemblerHash());
      if (!aAllLevels)
      {
        // The generation date follows the package, so library and other rows of one hash are told
        // apart.
        ps.setLong(6, generationDate(aPackage));
      }
    }

    @Override
    String jarClause()
    {
      // Matches every generation date of the current hash, library rows included.
      return "pzjar = ? and pzCacheConfigId = ?";
    }

    @Override
    void bindJar(PreparedStatement ps, String aJar, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, aJar);
      ps.setString(2, aWriter.requireAssemblerHash());
    }

    @Override
    String libraryClause()
    {
      return "pzpackage = ? and pzCacheConfigId = ?";
    }

    @Override
    void bindLibrary(PreparedStatement ps, JdbcJarWriter aWriter) throws SQLException
    {
      ps.setString(1, LIBRARY_PACKAGE);
      ps.setString(2, aWriter.requireAssemblerHash());
    }

    @Override
    String codeSetClause(long aPatchDate)
    {
      // On this layout, deleteCodeSet fails with this exception before any SQL runs.
      throw new IllegalStateException("Non versioned tables do not hold codesets");
    }

    @Override
    void bindCodeSet(PreparedStatement ps, String aCodeSet, String aCodeSetVersion, long aPatchDate)
    {
      throw new IllegalStateException("Non versioned tables do not hold codesets");
    }

    @Override
    String findExistingSql()
    {
      // The same condition as entryClause(false), which is why bindFindExisting can reuse
      // bindEntry.
      return "select pzlastmodified, pzsha1 from " + mQualifiedTableName
             + " where pzjar = ? and (pzpackage = ? or pzpackage = ?) and pzclass = ? and pzCacheConfigId = ? and pzGenerationDate = ?";
    }

    @Override
    void bindFindExisting(PreparedStatement ps, ResourceEntry aEntry, JdbcJarWriter aWriter) throws SQLException
    {
      bindEntry(ps, aEntry.getJar(), aEntry.getPackage(), aEntry.getClassName(), false, aWriter);
    }

    @Override
    ResourceDescriptor readExisting(ResultSet rs, ResourceEntry aEntry) throws SQLException
    {
      ResourceDescriptorImpl rd = describe(aEntry);
      Timestamp lastModified = rs.getTimestamp(1);
      if (lastModified != null)
      {
        rd.setLastModified(lastModified);
      }
      rd.setSHA1Hash(rs.getString(2));
      return rd;
    }
  }

  /** The stored modification time: the entry's, or now if it has none (readers require one). */
  static Timestamp lastModified(ResourceEntry aEntry)
  {
    // An entry's own time is stored as given, without truncation.
    Timestamp lastModified = aEntry.getLastModified();
    if (lastModified == null)
    {
      lastModified = new Timestamp(System.currentTimeMillis());
      lastModified.setNanos(0);
    }
    return lastModified;
  }

  static ResourceDescriptorImpl describe(ResourceEntry aEntry)
  {
    ResourceDescriptorImpl rd = new ResourceDescriptorImpl();
    rd.setJar(aEntry.getJar());
    rd.setPackage(aEntry.getPackage());
    rd.setClassName(aEntry.getClassName());
    return rd;
  }

  /**
   * A body that execute runs on a connection; the lambdas in WriteConnection implement it.
   */
  private interface Work<T>
  {
    T run(Connection aConnection) throws SQLException;
  }

  /**
   * A unit of work on the table. After {@link #acquireConnection()} every change runs on one
   * connection and stays uncommitted until {@link #commitUpdate()}; without it each call runs on a
   * connection of its own and is committed at once. When the container manages the transaction
   * (see {@link IContextAccessor#isCMT()}), the writer neither commits nor rolls back itself; a
   * rollback marks the container transaction for rollback.
   * <p>
   * Not for use by several threads at once.
   */
  public class WriteConnection implements JarWriterConnection
  {
    private final IContextAccessor mContextAccessor;
    /**
     * Set between acquireConnection and releaseConnection; while it is set, execute reuses it and
     * leaves the commit to commitUpdate.
     */
    private Connection mConnection;
    /**
     * True only when this object switched auto-commit off, so releaseConnection restores what it
     * changed and nothing more.
     */
    private boolean mRestoreAutoCommit;
    /**
     * Counts inserted rows and rows changed through update; the deletes that come before a
     * replacing insert are not counted.
     */
    private int mUpdateCount;
    /**
     * When set, it replaces the helper's findExistingSql.
     */
    private String mFindExistingStmt;
    /**
     * Once set, it stays set for the life of this object.
     */
    private boolean mDoNotModifyBinaryContent;
    /** Entries recorded by insertClass and not written yet; see setDoNotModifyBinaryContent. */
    private final List<ResourceEntry> mPending = new ArrayList<>();

    WriteConnection(IContextAccessor aContextAccessor)
    {
      mContextAccessor = aContextAccessor;
    }

    private boolean isCMT()
    {
      return mContextAccessor != null && mContextAccessor.isCMT();
    }

    @Override
    public void acquireConnection() throws SQLException
    {
      // Repeated calls keep the held connection, so nested calls share one transaction.
      if (mConnection != null)
      {
        return;
      }
      if (mDataSource == null)
      {
        throw new SQLException("No data source to write " + mHelper.getQualifiedTableName());
      }
      Connection connection = mDataSource.getConnection();
      try
      {
        // Under CMT auto-commit is left alone, because the container owns the transaction.
        if (!isCMT() && connection.getAutoCommit())
        {
          connection.setAutoCommit(false);
          mRestoreAutoCommit = true;
        }
      }
      catch (SQLException e)
      {
        // The connection is not stored yet, so it is closed here or it would leak.
        connection.close();
        throw e;
      }
      mConnection = connection;
    }

    /**
     * Starts counting changed rows anew; acquires the connection if needed.
     *
     * @return true once the update has begun
     */
    @Override
    public boolean beginUpdate() throws SQLException
    {
      acquireConnection();
      mUpdateCount = 0;
      // Always true; failures surface as SQLException from acquireConnection.
      return true;
    }

    /**
     * Writes the recorded entries and commits (unless the container manages the transaction).
     */
    @Override
    public void commitUpdate() throws SQLException
    {
      // Pending entries are written first so they go into the same commit; with no held connection
      // each one is committed by execute, and the commit below is skipped.
      flushPending();
      if (mConnection != null && !isCMT())
      {
        mConnection.commit();
      }
    }

    /**
     * Drops the recorded entries and undoes the uncommitted changes.
     */
    public void rollback() throws SQLException
    {
      // Pending entries are dropped first, so they are never written. Without a held connection
      // there is nothing to undo, since each call has already committed.
      mPending.clear();
      if (isCMT())
      {
        mContextAccessor.setRollbackOnly();
      }
      else if (mConnection != null)
      {
        mConnection.rollback();
      }
    }

    /**
     * Closes the connection; changes not committed by then are rolled back.
     */
    @Override
    public void releaseConnection()
    {
      Connection connection = mConnection;
      if (connection == null)
      {
        return;
      }
      // Cleared before anything can fail, so this object drops the connection whatever happens
      // below.
      mConnection = null;
      try
      {
        if (!isCMT())
        {
          if (!connection.getAutoCommit())
          {
            // Work that was not committed is discarded before the connection is closed; after a
            // commit there is nothing left to undo.
            connection.rollback();
          }
          if (mRestoreAutoCommit)
          {
            connection.setAutoCommit(true);
          }
        }
      }
      catch (SQLException e)
      {
        log.warn("JdbcJarWriter - problem ending the update of " + mHelper.getQualifiedTableName() + ": " + e.getLocalizedMessage());
      }
      finally
      {
        // Pending entries end with the connection, so entries recorded before a release are never
        // written.
        mPending.clear();
        mRestoreAutoCommit = false;
        try
        {
          connection.close();
        }
        catch (SQLException e)
        {
          // ignore
        }
      }
    }

    /**
     * Runs the work on the held connection, or on a connection of its own that is committed and
     * closed afterwards.
     */
    private <T> T execute(Work<T> aWork) throws SQLException
    {
      if (mConnection != null)
      {
        // A held connection is not committed here; the caller's commitUpdate or rollback decides.
        return aWork.run(mConnection);
      }
      // A connection for this call only: it is committed unless under CMT, and it is always
      // released, which also rolls back the work of a failing call.
      acquireConnection();
      try
      {
        T result = aWork.run(mConnection);
        if (!isCMT())
        {
          mConnection.commit();
        }
        return result;
      }
      finally
      {
        releaseConnection();
      }
    }

    private int update(String aSql, Binder aBinder) throws SQLException
    {
      return execute(connection -> {
        try (PreparedStatement ps = connection.prepareStatement(aSql))
        {
          aBinder.bind(ps);
          int count = ps.executeUpdate();
          // The count is added to mUpdateCount as well as returned.
          mUpdateCount += count;
          return count;
        }
      });
    }

    private void flushPending() throws SQLException
    {
      if (mPending.isEmpty())
      {
        return;
      }
      // The list is cleared before writing, so a failing write also drops the entries after it;
      // writeEntry never adds to the list.
      List<ResourceEntry> pending = new ArrayList<>(mPending);
      mPending.clear();
      for (ResourceEntry entry : pending)
      {
        writeEntry(entry, true);
      }
    }

    /**
     * Writes the entry, first removing the rows it replaces when aReplace is set; a "single patch
     * level" entry replaces the resource at every patch level.
     */
    private void writeEntry(ResourceEntry aEntry, boolean aReplace) throws SQLException
    {
      aEntry.parseSource();
      // Deflated once, outside the lambda; null content stays null.
      byte[] content = deflate(aEntry.binaryContent, mCompressOption);
      // A "single patch level" entry widens only the delete; the insert still goes to this
      // writer's level.
      boolean allLevels = aEntry.isForceSinglePatchLevel();
      execute(connection -> {
        if (aReplace)
        {
          // Delete and insert run in one execute, so on a held connection they commit together,
          // and on a fresh one both run before its single commit.
          try (PreparedStatement ps = connection.prepareStatement(
                  "delete from " + mHelper.getQualifiedTableName() + " where " + mHelper.entryClause(allLevels)))
          {
            mHelper.bindEntry(ps, aEntry.getJar(), aEntry.getPackage(), aEntry.getClassName(), allLevels, JdbcJarWriter.this);
            ps.executeUpdate();
          }
        }
        else
        {
          try (PreparedStatement ps = connection.prepareStatement(
                  "select count(*) from " + mHelper.getQualifiedTableName() + " where " + mHelper.entryClause(false)))
          {
            mHelper.bindEntry(ps, aEntry.getJar(), aEntry.getPackage(), aEntry.getClassName(), false, JdbcJarWriter.this);
            try (ResultSet rs = ps.executeQuery())
            {
              if (rs.next() && rs.getInt(1) > 0)
              {
                throw new SQLException("Resource " + aEntry.getJar() + "!/" + aEntry.getPackage() + '/' + aEntry.getClassName()
                                       + " is already stored in " + mHelper.getQualifiedTableName());
              }
            }
          }
        }
        try (PreparedStatement ps = connection.prepareStatement(mHelper.insertSql()))
        {
          // The helper binds every column except the content and returns the content's parameter
          // position, so the content binding stays the same for both layouts.
          int contentIndex = mHelper.bindInsert(ps, aEntry, JdbcJarWriter.this);
          setContent(ps, contentIndex, content);
          mUpdateCount += ps.executeUpdate();
        }
        return null;
      });
    }

    /**
     * Stores the entry, replacing the stored rows of the same resource. After
     * {@link #setDoNotModifyBinaryContent()} the entry is only recorded and written by the next
     * commitUpdate (or the next other change).
     */
    @Override
    public void insertClass(ResourceEntry aEntry) throws Exception
    {
      if (aEntry == null)
      {
        throw new IllegalArgumentException("Resource entry must not be null");
      }
      if (mDoNotModifyBinaryContent)
      {
        // Parsed now, so a bad source fails at this call rather than at commit. The entry is kept
        // by reference, and its content is read only when it is flushed.
        aEntry.parseSource();
        mPending.add(aEntry);
        return;
      }
      writeEntry(aEntry, true);
    }

    /**
     * Stores the entry; fails if the resource is already stored at this level.
     */
    @Override
    public void insertClassOnly(ResourceEntry aEntry) throws Exception
    {
      if (aEntry == null)
      {
        throw new IllegalArgumentException("Resource entry must not be null");
      }
      // Pending entries are written first, so the existence check sees them and writes keep the
      // order of the calls.
      flushPending();
      writeEntry(aEntry, false);
    }

    /**
     * Deletes one resource, e.g. deleteClass("prgenclasses.jar", "com/x", "Rule.class").
     */
    public void deleteClass(String aJar, String aPackage, String aClassName) throws SQLException
    {
      flushPending();
      // Deletes only at this writer's level, matching an empty package in either stored form.
      update("delete from " + mHelper.getQualifiedTableName() + " where " + mHelper.entryClause(false),
             ps -> mHelper.bindEntry(ps, aJar, aPackage, aClassName, false, JdbcJarWriter.this));
    }

    /**
     * Deletes the generated library classes of the current assembler hash.
     */
    public void deleteLibraryClasses() throws SQLException
    {
      flushPending();
      // Throws IllegalStateException on a versioned layout.
      update("delete from " + mHelper.getQualifiedTableName() + " where " + mHelper.libraryClause(),
             ps -> mHelper.bindLibrary(ps, JdbcJarWriter.this));
    }

    @Override
    public void deleteAllClasses() throws Exception
    {
      flushPending();
      // No condition: every row in the table goes, whatever its codeset or hash.
      update("delete from " + mHelper.getQualifiedTableName(), ps -> {});
    }

    @Override
    public void deleteJar(String aJar) throws Exception
    {
      flushPending();
      // Deletes only the rows of this writer's level or hash, as jarClause defines.
      update("delete from " + mHelper.getQualifiedTableName() + " where " + mHelper.jarClause(),
             ps -> mHelper.bindJar(ps, aJar, JdbcJarWriter.this));
    }

    /**
     * Deletes a codeset version, or only its patch of the given date when aPatchDate is not 0.
     */
    @Override
    public void deleteCodeSet(String aCodeSet, String aCodeSetVersion, long aPatchDate) throws Exception
    {
      flushPending();
      // Throws IllegalStateException on a versionless layout.
      update("delete from " + mHelper.getQualifiedTableName() + " where " + mHelper.codeSetClause(aPatchDate),
             ps -> mHelper.bindCodeSet(ps, aCodeSet, aCodeSetVersion, aPatchDate));
    }

    /**
     * Query used by {@link #findExistingResource}; it takes jar, package, class, codeset and
     * codeset version as parameters and returns pzcodeset, pzcodesetversion, pzpatchdate,
     * pzlastmodified, pzmoduleversion, pzsha1, pzstate, newest first.
     */
    public void setFindExistingStmt(String aStmt)
    {
      mFindExistingStmt = aStmt;
    }

    /**
     * @return the newest stored version of the entry's resource, or null if none is stored
     */
    @Override
    public ResourceDescriptor findExistingResource(ResourceEntry aEntry)
    {
      try
      {
        // Pending entries are written first, so an entry recorded just before can be found.
        flushPending();
        aEntry.parseSource();
        // A custom statement is bound by the same bindFindExisting as the default, so it must take
        // the same parameters in the same order.
        String sql = mFindExistingStmt != null ? mFindExistingStmt : mHelper.findExistingSql();
        return execute(connection -> {
          try (PreparedStatement ps = connection.prepareStatement(sql))
          {
            mHelper.bindFindExisting(ps, aEntry, JdbcJarWriter.this);
            try (ResultSet rs = ps.executeQuery())
            {
              // Only the first row is read; with the default versioned query that is the newest
              // patch.
              return rs.next() ? mHelper.readExisting(rs, aEntry) : null;
            }
          }
        });
      }
      catch (SQLException e)
      {
        // Wrapped, since this method declares no checked exception.
        throw new IllegalStateException("Unable to look up " + aEntry.source + " in " + mHelper.getQualifiedTableName(), e);
      }
    }

    /**
     * @return the number of rows written or deleted since the last beginUpdate
     */
    @Override
    public int getUpdateCount()
    {
      // Only beginUpdate resets the count; before the first call it counts from construction.
      return mUpdateCount;
    }

    /**
     * The caller keeps the binary content of inserted entries unchanged until the update is
     * committed, so insertClass may record entries and write them at commit.
     */
    @Override
    public void setDoNotModifyBinaryContent()
    {
      mDoNotModifyBinaryContent = true;
    }
  }

  private interface Binder
  {
    /**
     * Sets the parameters of a statement that update runs.
     */
    void bind(PreparedStatement ps) throws SQLException;
  }
}
