/*
 * Stores class files and Java sources from a compilation result set as rows in a database-backed
 * jar through a JDBC URL connection, then injects the saved classes into a class loader via the
 * inherited injectClasses. The constructor decides once which outputs are enabled. saveClasses and
 * saveSources each sort the outer class names so rows go in in a fixed order, open one writer
 * lazily, commit or roll back, and release it in every case. Only assembled results are written.
 * Nothing is written when any result is not an assembled non-library class, unless library
 * population in the database is enabled.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JdbcJarWriter;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class DatabaseCompilationSaver is an implementation of {@link CompilationSaver} which store a compilation result in database.
 * Each save opens a writer on the database connection, stores the classes or sources it was initialized to handle (if
 * any) as one transaction, commits it and releases the connection.
 */
public class DatabaseCompilationSaver extends ClassloaderInjectingCompilationSaver
{
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseCompilationSaver.java 36009 2012-10-04 17:54:10Z PatKim $");
  private static final LogHelper oLog = new LogHelper(DatabaseCompilationSaver.class);

  /**
   * Stays null when neither output is enabled or opening it fails; in that case both flags end up
   * false, so no save reaches it.
   */
  private PegaJdbcURLConnection conn;
  private boolean writeClasses;
  private boolean writeSources;

  public DatabaseCompilationSaver(URL aAssembledClassURL, boolean aWriteClasses, boolean aWriteSources, PRClassLoader classLoaderInjectTarget)
  {
    super(classLoaderInjectTarget);
    this.writeClasses = aWriteClasses;
    // Source saving also needs the global gSaveSourceToDB switch; e.g. aWriteSources true with the
    // switch off leaves writeSources false, and if aWriteClasses is also false no connection is
    // opened.
    this.writeSources = aWriteSources  && PRCompilerUtil.gSaveSourceToDB;

    if (writeClasses || writeSources)
    {
      try
      {
        // Any exception from here on, including the rethrown ClassCastException, turns both
        // outputs off, so every later save returns false without touching the database.
        URLConnection unknownConnection = aAssembledClassURL.openConnection();

        try
        {
          this.conn = (PegaJdbcURLConnection) unknownConnection;
        }
        catch (ClassCastException cce)
        {
          oLog.error("Unexpected URLConnection type for storing assembled classes in the database: "+unknownConnection.getClass().getName());
          // Rethrown so the outer catch also disables both outputs.
          throw cce;
        }
      }
      catch (Exception e)
      {
          oLog.error("Problem obtaining URLConnection for storing assembled classes in the database... reverting to filesystem", e);
          this.writeClasses = false;
          this.writeSources = false;
      }
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.internal.compiler.CompilationSaver#saveClasses(com.lanritec.belvarex.generation.internal.compiler.CompilationResultSet)
   */
  public boolean saveClasses(CompilationResultSet aCompilationResultSet)
  {
    boolean wroteClasses = false;

    // Returns false without writing when the set holds library or non-assembled results and
    // library population in the database is disabled.
    if (writeClasses && compilationResultDoesNotContainLibraries(aCompilationResultSet)) 
    {
    	JdbcJarWriter.WriteConnection writer = null;
    	
      try
      {
        List<String> outerClassNames = new ArrayList<String>(aCompilationResultSet.getOuterClassNames());

        // Sorting the copied names fixes the row insert order, since the set's own key order is
        // unspecified.
        Collections.sort(outerClassNames);

        for(String outerClassName : outerClassNames)
        {
          CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(outerClassName);

          // Checks isAssembled, not isAssembledNonLibrary, so library assembles also get rows
          // whenever the earlier check let them through.
          if (compilationResult.isAssembled()) {
            List<CompilationResult.ClassUnit> classUnits = compilationResult.getClassUnits();
            // Sorts the result's own list in place by dotted class name, so later callers of
            // getClassUnits see it sorted too.
            Collections.sort(classUnits);

            for(CompilationResult.ClassUnit classUnit : classUnits)
            {
              // create the writer lazily, only once there is something to write
              if (writer == null)
              {
              	// The writer is opened at the first class unit, so a set with no assembled class
              	// units opens no connection and the method returns false.
              	writer = conn.getJarWriter(new SessionContextAccessor());
                writer.acquireConnection();
                writer.beginUpdate();
              }
              JdbcJarWriter.ResourceEntry entry = new JdbcJarWriter.ResourceEntry();
              entry.setLastModified(modifiedTime);
              entry.binaryContent = classUnit.getClassContent();
              // Joins the jar name and the class path, e.g. a unit com/x/A gives
              // prgenclasses.jar!/com/x/A.class.
              entry.source = new StringBuilder("prgenclasses.jar").append("!/").append(classUnit.getPathToClassFile()).toString();
              entry.setSHA1Hash(null);
              entry.setVersionInfo(null);
              writer.insertClass(entry);
            }
          }
        }

        // Injection runs only after a commit, and its result does not change the return value;
        // wroteClasses stays true even if some classes could not be injected.
        if (writer != null)
        {
          writer.commitUpdate();
          wroteClasses = true;

          // Inject into classloaders
          injectClasses(aCompilationResultSet);
        }
      }
      catch(Exception e)
      {
        // A rollback is attempted only once a writer exists; an error from the rollback itself is
        // only logged, and the method returns false.
        oLog.error("Problem saving Java classes to database",e);
        try {
		  		if (writer != null) writer.rollback();
		  	} catch(SQLException rollbackEx) {
		  		oLog.error("Problem rolling back JdbcJarWriter.WriteConnection", rollbackEx);
		  	}
      }
      finally
      {
        // Releases on success and failure alike, but only a writer that was actually opened.
        if (writer != null)
        	writer.releaseConnection();
      }
    }
    return wroteClasses;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.internal.compiler.CompilationSaver#saveSources(com.lanritec.belvarex.generation.internal.compiler.CompilationResultSet)
   */
  public boolean saveSources(CompilationResultSet aCompilationResultSet)
  {
    boolean wroteSources = false;

    if (writeSources && compilationResultDoesNotContainLibraries(aCompilationResultSet))
    {
      JdbcJarWriter.WriteConnection writer = null;
      try
      {
        List<String> outerClassNames = new ArrayList<String>(aCompilationResultSet.getOuterClassNames());

        Collections.sort(outerClassNames);

        for(String outerClassName : outerClassNames)
        {
          CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(outerClassName);
          CompilationResult.CompilationUnit compilationUnit     = compilationResult.getCompilationUnit();

          // One row per assembled result, holding its whole source; unlike saveClasses, a result
          // with no class units still has its source saved.
          if (compilationResult.isAssembled()) {

            if (writer == null)
            {
              writer = conn.getJarWriter(new SessionContextAccessor());
              writer.acquireConnection();
              writer.beginUpdate();
            }
            char[] source = compilationUnit.getSourceContent();
            JdbcJarWriter.ResourceEntry entry = new JdbcJarWriter.ResourceEntry();
            entry.setLastModified(modifiedTime);
            // Source characters are stored as UTF-8 bytes, e.g. a source path com/x/A.java gives
            // the entry prgenjava.jar!/com/x/A.java.
            entry.binaryContent = new String(source).getBytes("UTF-8");
            entry.source = new StringBuilder("prgenjava.jar").append("!/").append(compilationUnit.getSourcePath()).toString();
            entry.setSHA1Hash(null);
            entry.setVersionInfo(null);
            writer.insertClass(entry);
          }
        }

        // True only when at least one source row was committed.
        if (writer != null)
        {
          writer.commitUpdate();
          wroteSources = true;
        }
      }
      catch(Exception e)
      {
        oLog.error("Problem saving Java sources to database",e);
        try {
          if (writer != null) writer.rollback();
        } catch(SQLException rollbackEx) {
          oLog.error("Problem rolling back JdbcJarWriter.WriteConnection", rollbackEx);
        }
      }
      finally
      {
        if (writer != null)
        	writer.releaseConnection();
      }
    }
    return wroteSources;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.internal.compiler.CompilationSaver#saveLog(com.lanritec.belvarex.generation.internal.compiler.CompilationResultSet)
   */
  public boolean saveLog(CompilationResultSet aCompilationResultSet)
  {
    // The compile log is not stored in the database, so always return false.
    return false;
  }

  /**
   * Builds one entry per class unit keyed by dotted name, e.g. unit com/x/A is keyed com.x.A with
   * path com/x/A.class. All entries share this saver's modifiedTime and the same jar name that
   * saveClasses writes to.
   */
  @Override
  protected Map<String,ResourceEntry> getClassResourceEntryMap(CompilationResult aCompilationResult)
          throws MalformedURLException
  {
    Map<String,ResourceEntry> results = new HashMap<String, ResourceEntry>();
    for(CompilationResult.ClassUnit classUnit : aCompilationResult.getClassUnits())
    {
      results.put(classUnit.getDottedClassName(),
                  conn.createResourceEntry(
                    modifiedTime, classUnit.getClassContent(), "prgenclasses.jar", classUnit.getPathToClassFile()));
    }
    return results;
  }
}
