package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrap;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.ClassTableConfig;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JarWriterConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JdbcJarWriter;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLHandler;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.VersionedClassTableConfig;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Implementation of JarLoaderDataSource that reads and writes jars in the database.
 * The purpose of this class is to load jars specified in the supplied code sets into the database where 
 * they can be read and  run.
 */
public class JarLoaderDataSourceImpl implements JarLoaderDataSource
{
  private static final String VERSION = "$Id: JarLoaderDataSourceImpl.java 185275 2016-04-02 15:20:17Z devuser2 $";

  private final DataSource mDataSource;
  private final PegaJdbcURLConnection mJdbcURLConnection;
  private final JdbcJarWriter.WriteConnection writeConnection;
  private final String mStmtLaterPatchExists;
  private final String mStmtPatchExists;
  private final String mStmtCodeSetLoaded;
  private final String mStmtReadSignature;
  private final String mStmtReadExistingResource;
  
  private PegaJdbcURLHandler jdbcURLHandler;


 
  /**
   * Uses the "allclasses" data source if configured, else "engineclasses"; with neither,
   * construction fails with IllegalStateException.
   */
  public JarLoaderDataSourceImpl(String codeSetName, String codeSetVersion, Date patchTime, int aLoadCompressOption)  
  {  
      Properties bootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();
      DataSource ds = PRBootstrapDataSource.getDatasource(bootstrapProperties, "allclasses");
      if (ds == null)
      {
        ds = PRBootstrapDataSource.getDatasource(bootstrapProperties, "engineclasses");
      }

      if (ds == null)
      {
        throw new IllegalStateException("Could not obtain bootstrap datasource connection");
      }

      mDataSource = ds;

      String engineClassSchema = PRBootstrap.getEngineClassesSchema();
      String tablename = bootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.engineclasses.tablename", "pr_engineclasses");
      // With no engine classes schema the table name is used unqualified, e.g. "pr_engineclasses";
      // otherwise "schema.pr_engineclasses".
      String qualifiedTableName = engineClassSchema == null ? tablename : engineClassSchema
              + '.' + tablename;

      // The read side only sees this one code set name and version.
      Map codesetVersions = new HashMap();
      codesetVersions.put(codeSetName, codeSetVersion);
      VersionedClassTableConfig versionedClassTableConfig = new VersionedClassTableConfig(engineClassSchema, tablename, codesetVersions, null);
      
      jdbcURLHandler = new PegaJdbcURLHandler(mDataSource, new ClassTableConfig[]{versionedClassTableConfig});
      try {
        mJdbcURLConnection = (PegaJdbcURLConnection) jdbcURLHandler.getBaseURL(tablename).openConnection();
      } catch(IOException ex) {
        throw new IllegalStateException("Problem obtaining read connection.", ex);
      }

      // A null patch time is passed to the writer as 0.
      long patchtime = 0;
      if (patchTime != null)
      {
          patchtime = patchTime.getTime();
      }
      JdbcJarWriter writer =  new JdbcJarWriter(mDataSource, aLoadCompressOption, 
          new JdbcJarWriter.VersionedHelper(engineClassSchema, tablename, codeSetName, codeSetVersion, patchtime));
      
      // Fails early so no caller gets a write connection to an unusable table.
      if (!writer.isUsable())
      {
          throw new IllegalStateException("Database not configured or usable for storing classes.");
      }
      writeConnection = writer.getWriteConnection();

      mStmtPatchExists = "select pzjar from " + qualifiedTableName + " where pzcodeset = ? and pzcodesetversion = ? and pzpatchdate = ?";
      mStmtLaterPatchExists = "select pzjar from " + qualifiedTableName + " where pzcodeset = ? and pzcodesetversion = ? and pzpatchdate > ?";
      mStmtCodeSetLoaded = "select pzjar from " + qualifiedTableName + " where pzcodeset = ? and pzcodesetversion = ?";
      mStmtReadSignature = "select pzlastmodified, pzsha1" + " from " + qualifiedTableName
              + " where pzpackage = '_pegainf_' and pzclass = 'jar.signature' and pzjar = ? and pzcodeset = ? and pzcodesetversion = ?";
      // Newest patch first, so the first row read is the latest patch of the resource.
      mStmtReadExistingResource = "select pzcodeset, pzcodesetversion, pzpatchdate, pzlastmodified, pzmoduleversion, pzsha1, pzstate from "
              + qualifiedTableName
              + " where pzjar = ? and pzpackage = ? and pzclass = ? and pzcodeset = ? and pzcodesetversion = ?" + " order by pzpatchdate desc";
      
      // The writer looks up existing rows with this query before storing a resource.
      writeConnection.setFindExistingStmt(mStmtReadExistingResource);
  }
  /**
   * Checks how the given patch of a code set version relates to the patches already in the database.
   * @param aCodeSet code set name specified by the user
   * @param aCodeSetVersion jar files version
   * @param aPatchDate patch date of the code set to load
   * @return 2 - if a later patch exists, 1 - if this patch exists, 0 otherwise (also on error)
   */
@Override
  public int validatePatch(String aCodeSet, String aCodeSetVersion, Date aPatchDate)
  {
    // Returns 2 when a later patch exists, 1 when this exact patch exists, else 0; errors are
    // logged and also give 0, so callers cannot tell failure from absence.
    int status = 0;

    try (Connection theConnection = mDataSource.getConnection();
    		PreparedStatement laterPreparedStatement = theConnection.prepareStatement(mStmtLaterPatchExists)){
    	
      // check for later patches
      laterPreparedStatement.setString(1, aCodeSet);
      laterPreparedStatement.setString(2, aCodeSetVersion);
      // aPatchDate must not be null; the exception is caught below and the result stays 0.
      laterPreparedStatement.setTimestamp(3, new Timestamp(aPatchDate.getTime()));

      try (ResultSet resultSet = laterPreparedStatement.executeQuery()) {

    	  if (resultSet != null && resultSet.next()) {
    		  status = 2;
    	  }
	  }

      // The exact-match query runs only when no later patch was found, so 2 wins over 1.
      if (status == 0) {
		  // Now check to see if the new patch alreaedy exists
		  try (PreparedStatement prepareStatement = theConnection.prepareStatement(mStmtPatchExists)) {
			  prepareStatement.setString(1, aCodeSet);
			  prepareStatement.setString(2, aCodeSetVersion);
			  prepareStatement.setTimestamp(3, new Timestamp(aPatchDate.getTime()));

			  try (ResultSet resultSet2= prepareStatement.executeQuery()){
				  if (resultSet2 != null && resultSet2.next()) {
					  status = 1;
				  }
			  }
		  }
	  }
    }
    
    catch (Exception ex)
    {
       JarLoaderTool.writeError("Failed to check the patch order", ex);
    }
    
    return status;
  }

 /**
   * Checks whether any jar of the given code set name and version is already in the database.
   * @param aCodeSet code set name specified by the user
   * @param aCodeSetVersion jar files version
   * @return true - if the code set version is present, false otherwise (also on error)
   */
@Override
  public boolean isCodeSetLoaded(String aCodeSet, String aCodeSetVersion)
  {
    // Any row is enough; errors are logged and report false.
    boolean status = false;

    try (Connection theConnection = mDataSource.getConnection(); PreparedStatement prepareStatement = theConnection.prepareStatement(mStmtCodeSetLoaded)) {

      prepareStatement.setString(1, aCodeSet);
      prepareStatement.setString(2, aCodeSetVersion);

      try (ResultSet resultSet = prepareStatement.executeQuery()) {
        if (resultSet != null && resultSet.next()) {
          status = true;
        }
      }
    }
    catch (Exception ex) {
      JarLoaderTool.writeError("Failed to check the codeset presence: ", ex);
    }
    return status;
  }

  /**
   * Return the signature entry for a jar in a codeset.
   * This doesn't search the jar, just looks for the jar  _pegainf_/jar.signature entry with the codeset and codeset version.
   * @param aJar Name of the jar file to be searched for the signature
   * @param aCodeSet codeset specified by the user
   * @param aCodeSetVersion jar files version
   * @return ResourceEntry if found, null if not found
   */
@Override
  public JdbcJarWriter.ResourceEntry readSignature(String aJar, String aCodeSet, String aCodeSetVersion)
  {
        // Stays null when no signature row is found or the query fails; failures are only logged
        // as a warning.
        JdbcJarWriter.ResourceEntry entry = null;
        try (Connection theConnection = mDataSource.getConnection();
             PreparedStatement stmt = theConnection.prepareStatement(mStmtReadSignature)) {
            stmt.setString(1, aJar);
            stmt.setString(2, aCodeSet);
            stmt.setString(3, aCodeSetVersion);

            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row is used if several match.
                if (rs.next()) {
                    entry = new JdbcJarWriter.ResourceEntry();
                    Timestamp dbTime = rs.getTimestamp(1);
                    // setLastModified truncates the timestamp to whole seconds.
                    entry.setLastModified(dbTime);
                    entry.mSHA1Hash = rs.getString(2);
                }
            }
        }
        catch (Exception ex) {
            JarLoaderTool.logger.warning("unable to read signature for jar: " + ex.getLocalizedMessage());
        }

        return entry;
  }

  public List<URL> listEntries(String jar) throws PRBootstrapIOException {
    return mJdbcURLConnection.listEntries(jar, null);
  }

  public ResourceEntry readBestEntry(int aUsage, String aName) throws PRBootstrapIOException
  {
    return mJdbcURLConnection.readBestEntry(aUsage, aName);
  }

  public JarWriterConnection getWriteConnection()
  {
    return writeConnection;
  }

  public void shutdown()
  {
      // The handler may own resources of the read connection; the write connection is not closed
      // here.
      if (jdbcURLHandler != null) {
        jdbcURLHandler.shutdown();
      }
    }
  }
