package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.JdbcJarWriter;
import com.lanritec.belvarex.internal.bootstrap.phase2.jdbc.PegaJdbcURLConnection;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRReader;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

public class PRCompilerUtil {
   
   private static final String VERSION = ModuleVersion.register("$Id: PRCompilerUtil.java 171868 2016-01-20 20:34:50Z builduser $");
   
   private static final LogHelper oLog = new LogHelper(PRCompilerUtil.class);
   
   private static final String gUseEncoding = PREngineProvider.getExec().getSettings().getSetting("initialization/pxjavafileencoding", "UTF-8");
   private static final String gConsoleOutputEncoding = PREngineProvider.getExec().getSettings().getSetting("initialization/consoleoutputencoding"); // Let null be the default
   
   /** flag to save source retrieved from database to database */
   protected static final boolean gSaveSourceToDB = PREngineProvider.getExec().getSettings().getAsBoolean("compiler/saveassembledsourcetodb", true);
   
   /** flag to save source retrieved from database to file system */
   protected static final boolean gSaveSourceToFS = PREngineProvider.getExec().getSettings().getAsBoolean("compiler/saveassembledsourcetodisk", true);
   
   private static final boolean gUseVFS = true;
   /** the path of the generated classes */
   private static final String  gTempPathClasses = InitialConfiguration.getGeneratedClassesPath();
   /** the path of the generated Java source */
   private static final String gTempPathSource = InitialConfiguration.getGeneratedJavaPath();
   /** the URL of the database or this resource - if it is a database URL, a lot more work must be done */
   private static final URL gGenClassesURL = InitialConfiguration.getGeneratedClassesURL();
   
   /**
    * Grab Java source from the names resource
    * 
    * @param aSourceName the full class spec describing the java source file
    * @return the requested java source file
    */
   public static char[] getJavaSource(String aSourceName) {
      // Stays null when the source cannot be found or read, so callers must handle null.
      char[] buffer = null;  
      String useName = aSourceName.replace('.','/');
      String fileSpec = useName + ".java";
      // Only classes in the generated package are looked up in the database, and only when a
      // database URL is configured. Everything else, including generated names when there is no
      // database URL, is read from the temporary source directory.
      if(fileSpec.startsWith("com/belvarex/generated/") && gGenClassesURL != null) {
         // get the jdbc stuff
         buffer = readSourceFileFromDB(fileSpec); 
      } else {
         // get from temp dir
         buffer = readSourceFileFromDisk(gTempPathSource + fileSpec); 
      }
      return buffer;
   }
   
   /**
    * Reference is a slash separated file name.
    * Read from the database the java source if it exists.
    * 
    * @param aFileSpec file specification to find
    * @return array of characters containing the Java source file
    */
   private static char[] readSourceFileFromDB(String aFileSpec) {
      try {
         // Every failure in this method, including the open, a read or a decode error, is logged
         // and returns null rather than throwing.
         URLConnection conn = gGenClassesURL.openConnection();

         if (!(conn instanceof PegaJdbcURLConnection)) {
            oLog.error("Unexpected URLConnection type: " + conn.getClass());
            return null;
         }
         
         ResourceEntry entry = null;
         // read the source
         entry = ((PegaJdbcURLConnection) conn).readBestEntry(3, aFileSpec);
         if(entry == null) {
            return null;
         }
         // get the bytes from the content
         byte[] srcbytes = entry.binaryContent;
         if(srcbytes == null) {
            return null;
         }
         // turn bytes into input stream
         InputStream input = new ByteArrayInputStream(srcbytes);
         // Read source from input stream
         try {
            // The array length is used as the expected size, so the buffer is normally allocated
            // once with no growth.
            return readSourceFromInputStream(input,srcbytes.length);
         } finally {
            if (input != null) {
               try {
                  input.close();
               } catch (IOException e) {
                  oLog.debug("Unexpected error while closing ByteArrayInputStream for " + aFileSpec, e);
               }
            }
         }
      } catch (Exception e) {
         oLog.error("Error while obtaining URLConnection", e);
         return null;
      }
   }
   
   public static final boolean saveSourceToDB()
   {
       return gSaveSourceToDB;
   }
   


   /**
    * Read source from an input stream.
    * 
    * @param aInput
    *            the source stream
    * @param aByteLength
    *            the length of the stream
    * @return an array of chars read from the source object
    * @throws IOException
    */
   private static char[] readSourceFromInputStream(InputStream aInput, int aByteLength) throws IOException
   {
      // Decoding is fixed to UTF-8 here, whatever pxjavafileencoding says. The stream's byte
      // length bounds the char count from above, since UTF-8 never yields more chars than bytes.
      Reader reader = new BufferedReader(new PRReader(aInput, "UTF8"));
      // Sized to the byte count, so for multi-byte UTF-8 the array has spare room that is trimmed
      // at the end. For example, 10 bytes holding 4 two-byte chars and 2 ASCII chars fill 6 of the
      // 10 slots.
      char[] contents = new char[aByteLength]; // dont be too small
      int totalRead = 0;
      
      while (true)
      {
         // try to read as much as we're supposed to first
         int amountRequested;
         // While under the expected length, ask for the whole remainder. Once the expected length
         // is reached, probe one char to tell end of stream from a longer-than-expected stream.
         if (totalRead < aByteLength)
            amountRequested = aByteLength - totalRead;
         else
         {
            // read a single char to see if we are at the end of the stream
            int current = reader.read();
            if (current < 0)
               break;
            
            // otherwise we had more to read than we expected, so lets advance by
            // one more
            
            // grow the array by at least 8192 chars
            amountRequested = Math.max(aInput.available(), 8192);
            // The probed char plus the next request must fit. For example, with totalRead 100 and
            // 8192 requested, the array grows to 8293 if it is smaller.
            if (totalRead + 1 + amountRequested > contents.length)
            {
               char[] grown = new char[totalRead + 1 + amountRequested];
               System.arraycopy(contents, 0, grown, 0, totalRead);
               contents = grown;
            }
            
            // add on the char we read from before
            contents[totalRead++] = (char)current;
         }
         
         // if we get here, then we have more to read
         int amountRead = reader.read(contents, totalRead, amountRequested);
         // A read of -1 ends the loop. A read of 0 cannot happen here because amountRequested is
         // always at least 1.
         if (amountRead < 0)
            break;
         totalRead += amountRead;
      }
      
      reader.close();
      
      // check for byte order mark
      int start = 0;
      // A leading U+FEFF byte order mark is dropped by starting the copy at index 1. Lowering
      // totalRead keeps the copy length equal to the real content length.
      if (totalRead > 0 && contents[0] == 0xFEFF)
      {
         totalRead--;
         start = 1;
      }
      
      // if there is extra stuff at the end, get rid of it
      if (totalRead < contents.length)
      {
         char[] trimmed = new char[totalRead];
         System.arraycopy(contents, start, trimmed, 0, totalRead);
         contents = trimmed;
      }
      return contents;
   }
   
   /**
    * Read source from disk
    * 
    * @param aFileSpec
    *           is the file name on disk
    * @return an array of chars read from the source file
    */
   public static char[] readSourceFileFromDisk(String aFileSpec) {
      PRFile javaSourceFile = new PRFileInternal(aFileSpec);
      // Returns null both when the file is missing and when reading fails. Only a read failure is
      // logged.
      if (javaSourceFile.exists()) {
         InputStream source = null;
         try {
            source = new PRInputStream(javaSourceFile);
            // The cast truncates files above Integer.MAX_VALUE bytes. The read loop still grows
            // the buffer if more data arrives than expected.
            return readSourceFromInputStream(source, (int)javaSourceFile.length());
         } catch (IOException e) {
            oLog.error("Failed to read " + aFileSpec, e);
         } finally {
            try { if (source != null) source.close(); }
            catch (IOException e) {
               // ignore exception
               if (oLog.isDebugEnabled())
                  oLog.debug("Error while closing Java source input stream: " + aFileSpec, e);
            }
         }
      }
      return null;
   }

   /**
    * Delete .class and .java file for a specific assembled class name.
    * 
    * @param aAssembledClassName
    *            the class file to delete
    * @param aDeleteSource
    *            whether the .java file is deleted too
    */
   public static void deleteClassArtifacts(String aAssembledClassName, boolean aDeleteSource)
   {
      // convert dots to slashes
      String javaClassName = aAssembledClassName.replace('.', '/');
      
      // determine if file belongs in database or in filesystem
      boolean checkDB = javaClassName.startsWith("com/belvarex/generated/");

      // store the result, use a cached jdbc instance or use the file system
      boolean storeInDB = checkDB && gGenClassesURL != null;

      if (storeInDB) 
      {
         JdbcJarWriter.WriteConnection writer = null;
         try 
         {
            URLConnection conn = gGenClassesURL.openConnection();
            if (conn instanceof PegaJdbcURLConnection) 
            {
               writer = ((PegaJdbcURLConnection) conn).getJarWriter(new SessionContextAccessor());
               if (writer == null) 
               {
                  oLog.error("Unable to obtain JdbcJarWriter for storing assembled classes in the database...");
               } 
               else 
               {
                  // get the package
                  int pos = aAssembledClassName.lastIndexOf('.');
                  // A class with no package gets an empty package name and keeps its whole name as
                  // the class name.
                  String packageName = (pos < 0) ? "" : aAssembledClassName.substring(0, pos);
                  String className = (pos < 0) ? aAssembledClassName : aAssembledClassName.substring(pos + 1);
                  packageName = packageName.replace('.', '/');
                  
                  // class is deleted first, then source 
                  writer.deleteClass("prgenclasses.jar", packageName, className + ".class");
                  if(aDeleteSource) {
                     writer.deleteClass("prgenjava.jar", packageName, className + ".java");
                  }
               }
            } 
            else 
            {
               oLog.error("Unexpected URLConnection type for storing assembled classes in the database...");
            }
         } catch (Exception e) {
            oLog.error("Problem obtaining URLConnection for storing assembled classes in the database...", e);
         }
      } 
      else 
      {
         // delete the generated java (.class)
         String name = (gTempPathClasses + javaClassName) + ".class";
         PRFile javaClassFile = new PRFileInternal(name);

         // lock the file while deleting
         FileStorageUtils fileStorage = PREngineProvider.getExec().getFileStorageUtils();
         
         // The delete happens under a file-storage lock, and the finally block releases the lock
         // even if delete throws.
         try
         {
            fileStorage.lock(javaClassFile);
            
            if (!javaClassFile.delete()) 
            {
               oLog.warn("Could not delete '" + name + "' when its contributing rules were changed. Exists = " + javaClassFile.exists());
            }
         }
         finally
         {
            fileStorage.unlock(javaClassFile);
         }
      }
      
      
      // The on-disk source is deleted whenever aDeleteSource is set, even if the class lived in
      // the database, because saving may also have written source to disk.
      if(aDeleteSource) 
      {
         // delete the associated java source
         String name = (gTempPathSource + javaClassName) + ".java";
         PRFile javaSourceFile = new PRFileInternal(name);
         if (!javaSourceFile.delete()) 
         {
            oLog.warn("Could not delete '" + name + "' when its contributing rules were changed. Exists = " + javaSourceFile.exists());
         }
      }
   }

   /**
    * Obtain the last modified time for the given resource
    * @param aName the name of the resource to find
    * @return its last modification time (negative if it cannot be determined)
    */
   public static long getResourceModifiedTime(String aName) 
   {
      // -1 means not found. It also makes the filesystem fallback run.
      long lLastModified = -1;
      
      // first check the database
      if(gGenClassesURL != null) 
      {
         try 
         {
            URLConnection conn = gGenClassesURL.openConnection();
            if(conn instanceof PegaJdbcURLConnection) 
            {
               PegaJdbcURLConnection pconn = (PegaJdbcURLConnection)conn;
               ResourceEntry entry = pconn.readBestEntry(3,aName);
               if(entry != null) 
               {
                  lLastModified = entry.lastModified;
               }
            }
         }
         catch(Exception e) 
         {
         }
      }
      
      // if not found, check filesystem
      if(lLastModified == -1) 
      {
         PRFile prfLibCheck = new PRFileInternal(gTempPathClasses + aName);
         if (prfLibCheck.exists())
         {
            lLastModified = prfLibCheck.lastModified();
         }
      }
      return lLastModified;
   }

   /**
    * delete (generated) files from the database or file system
    */
   public static void deleteGeneratedFiles() 
   {
      oLog.debug("Saving generated java source files.");
	   //delete these folders, then recreate them empty
      PRFile genJavaTree = new PRFileInternal(gTempPathSource);
      PRFile genClassesTree = new PRFileInternal(gTempPathClasses);
      // Both trees are deleted and then recreated empty, so later writes find their base
      // directories. Database library classes are cleared afterwards only when a database URL is
      // configured.
      PREngineProvider.getExec().getOSFileUtils().deleteDirectory(genJavaTree, true);
      PREngineProvider.getExec().getOSFileUtils().deleteDirectory(genClassesTree, true);

      genJavaTree.mkdirs();
      genClassesTree.mkdirs();

	  if(gGenClassesURL != null) 
	  {
         JdbcJarWriter.WriteConnection writer = null;
         try {
            URLConnection conn = gGenClassesURL.openConnection();
            if(conn instanceof PegaJdbcURLConnection) 
            {
               writer = ((PegaJdbcURLConnection)conn).getJarWriter(new SessionContextAccessor());
               if(writer == null)
               {
                  oLog.error("Unable to obtain JdbcJarWriter for storing assembled classes in the database...");
               } 
               else 
               {
                  writer.deleteLibraryClasses();
               }
            } 
            else 
            {
               oLog.error("Unexpected URLConnection type for storing assembled classes in the database...");
            }
         } 
         catch (Exception e) 
         {
            oLog.error("Problem obtaining URLConnection for storing assembled classes in the database...", e);
         }
	  }
   }

   /**
    * Helper routine to write the generated class and java file to the file system or database.
    * This is a critical section so that only one thread can write it at a time.
    * 
    * @param aOutputPath is the class file to write
	 * @param aSourcePath is the source file to write
    * @param aLogName is the name of the log of the compile process
    * @param aCompilationUnits is the source code
    * @param aClassUnits is a list of the class content and class name pairs
    * @param aLogContent is the contents of the log file
	 * @param aWriteSource flag to write java source or not
    * @return true if the code has saved successfully
    */
   protected static synchronized boolean saveCompilationResults(
                                List aCompilationUnits, 
                                List aClassUnits, 
                                String aLogContent, 
                                String aLogName, 
                                String aSourcePath,
                                String aOutputPath,
                                URL    aAssembledClassURL,
                                boolean aWriteSource)
   {
      CpuTimer ioTimer = null;
      if (oLog.isDebugEnabled())
      {
          ioTimer = CpuTimerFactory.acquire();
      }
      
      try
      {
         boolean status = true;
         boolean writeClassesToFilesystem = true;
         
         JdbcJarWriter.WriteConnection writer=null;
         if (aAssembledClassURL != null)
         {
            try
            {
               URLConnection conn = aAssembledClassURL.openConnection();
               if (conn instanceof PegaJdbcURLConnection)
               {
                  writer = ((PegaJdbcURLConnection)conn).getJarWriter(new SessionContextAccessor());
                  if (writer==null)
                     oLog.error("Unable to obtain JdbcJarWriter for storing assembled classes in the database... reverting to filesystem");
               }
               else
               {
                  oLog.error("Unexpected URLConnection type for storing assembled classes in the database... reverting to filesystem");    
               }
            }
            catch (Exception e)
            {
                oLog.error("Problem obtaining URLConnection for storing assembled classes in the database... reverting to filesystem", e);
            }   
            // Classes go to the database only if a writer was actually obtained. Any failure
            // leaves the filesystem as the target.
            if (writer!=null)
            {
               writeClassesToFilesystem = false;
            }
         }
         
         // Source is written to disk when classes go to disk or when saving to disk is enabled. A
         // null source path always disables it.
         boolean writeJavaToFileSystem = (writeClassesToFilesystem || gSaveSourceToFS) && aSourcePath != null;
         boolean writeJavaToDB = (writer == null ? false : gSaveSourceToDB);
                  
         // Write log
         if (aSourcePath != null && aLogName != null && aLogName.length() > 0)
         {
            // Log file handling
            PRFile logFile = new PRFileInternal(new PRFileInternal(aSourcePath), aLogName);
            // A stale log is removed first, so an empty log content leaves no log file behind.
            if (logFile.exists())
            	logFile.delete();
            
            if (aLogContent != null && aLogContent.length() > 0)
            {
               PRWriter fw = null;
               try
               {
               	// A null console encoding is passed through, so PRWriter chooses its default.
               	fw = new PRWriter(logFile, gConsoleOutputEncoding);
               	fw.write(aLogContent);
               	fw.flush();
               }
               catch (Exception e)
               {
                  // Ignore failure writing the log
               }
               finally
               {
               	if (fw != null)
               	{
               		try
               		{
               			fw.close();
               		}
               		catch (IOException e)
               		{
               		   // Ignore error setting state back
               		}
               	}
               }
            }
            // save source
            // output path is null for a java compile failure
            
            if (aOutputPath == null && aCompilationUnits != null && aWriteSource)
            {
               int fileCount = aCompilationUnits.size();
               
               if (fileCount%2 != 0)
               {
                  throw new IllegalArgumentException("compilation units list must contain pairs of {String, char[]}");
               }
               
               for (int idx = 0; idx < fileCount; idx += 2)
               {
                  
                  String name = (String)aCompilationUnits.get(idx);
                  char[] cContent = (char[])aCompilationUnits.get(idx+1);
                  
                  try
                  {
                     PREngineProvider.getExec().getOSFileUtils().writePRJavaSource(aSourcePath,name,null, new String(cContent),gUseEncoding,true);
                  }
                  catch (IOException e)
                  {
                     oLog.error("Problem saving Java source file \"" + name + "\": " + e.getLocalizedMessage());
                     status = false;
                  }
               }
            }
         }
         
         if (aOutputPath != null)
         {
            try
            {
               // get write connection to jdbc store
               if (writer != null)
               {
                  try
                  {
                     writer.acquireConnection();
                     writer.beginUpdate();
                  }
                  catch (SQLException e)
                  {
                     oLog.error("Problem with jdbc connection for saving classes",e);
                     // makes sure writer is not null, and arranges for filesystem handling when writer is null
                     writer.releaseConnection();
                     writer = null;
                     writeClassesToFilesystem = true;
                     // and don't write java source into db
                     writeJavaToDB = false;
                     writeJavaToFileSystem = aSourcePath != null;
                  }
               }
         
               // one modification time for all entries written here
               long modifiedTime = System.currentTimeMillis();
         
               int idx = 0;
               int fileCount = 0;
               if (aClassUnits != null && aClassUnits.size() > 0)
               {
                  fileCount = aClassUnits.size();
         
                  if (fileCount % 2 != 0)
                  {
                     throw new IllegalArgumentException("class units list must contain pairs of {String, char[]}");
                  }
         
                  for (; idx < fileCount; idx += 2)
                  {
         
                     String classname = (String)aClassUnits.get(idx) + ".class";
                     byte[] cContent = (byte[])aClassUnits.get(idx+1);
                     
                     // Classes outside the generated package, or directly in it with no
                     // subpackage, always go to disk. For example,
                     // "com/belvarex/generated/Foo.class" has its last slash at index 23, which
                     // equals the prefix length minus 1, so it is forced.
                     boolean forceToFileSystem = 
                        !classname.startsWith("com/belvarex/generated/") ||
                        (classname.lastIndexOf('/') == "com/belvarex/generated/".length()-1);
                     
                     // try writing to writer first
                     if(writer != null && !forceToFileSystem) 
                     {
                        try
                        {
                           JdbcJarWriter.ResourceEntry entry = new JdbcJarWriter.ResourceEntry();
                           entry.setLastModified(modifiedTime);
                           entry.binaryContent = cContent;
                           // entry source
                           entry.source = "prgenclasses.jar!/" + classname;
                           entry.setSHA1Hash(null);
                           entry.setVersionInfo(null);
                           // now put it in the cache
                           writer.insertClass(entry);
                        }
                        catch (Exception e)
                        {
                           oLog.error("Problem saving class file \"" + classname + "\": " + e.getLocalizedMessage(),e);
                           status = false;
                        }
                     }
                     // write to fs if jdbc is not used or the class is forced to the filesystem
                     if (writeClassesToFilesystem || forceToFileSystem)
                     {
                        // create the file
                        PRFile prfClass = new PRFileInternal(new PRFileInternal(aOutputPath), classname);
                        // create directory
                        prfClass.getParentFile().mkdirs();
                        
                        BufferedOutputStream output = null;
                        try
                        {
                           output = new BufferedOutputStream(new PROutputStream(prfClass));
                           output.write(cContent);
                           output.flush();
                        }
                        catch (Exception e)
                        {
                           oLog.error("Problem saving class file \"" + classname + "\": " + e.getLocalizedMessage());
                           status = false;
                        }
                        finally
                        {
                           try
                           {
                              if (output != null)
                                 output.close();
                           }
                           catch (IOException e)
                           {
                              // Ignore error setting state back
                           }
                        }
                     }
         
                  }
         
               }
         
               // do the java source
               if (aCompilationUnits != null && aWriteSource)
               {
                  fileCount = aCompilationUnits.size();
         
                  if (fileCount % 2 != 0)
                  {
                     throw new IllegalArgumentException("compilation units list must contain pairs of {String, char[]}");
                  }
         
                  for (idx = 0; idx < fileCount; idx += 2)
                  {
                     String name = (String)aCompilationUnits.get(idx);
                     
                     boolean forceToFileSystem = 
                        !name.startsWith("com/belvarex/generated/") ||
                        (name.lastIndexOf('/') == "com/belvarex/generated/".length()-1);
                     
                     char[] cContent = (char[])aCompilationUnits.get(idx+1);
                     String source = new String(cContent);
                     
                     // Forced names go to disk whenever a source path exists, even when disk
                     // saving of source is otherwise off.
                     if((writeJavaToFileSystem || (forceToFileSystem && aSourcePath != null)))
                     {
                        try
                        {
                           PREngineProvider.getExec().getOSFileUtils().writePRJavaSource(aSourcePath,name,null, new String(cContent),gUseEncoding,true);
                        }
                        catch (IOException e)
                        {
                           oLog.error("Problem saving Java source file \"" + name + "\": " + e.getLocalizedMessage());
                           status = false;
                        }
                     }
                     
                     // now insert it to database if we can
                     if(writeJavaToDB && writer != null && !forceToFileSystem) {
                        byte[] bContent = null;
                        try {
                           // On an encoding failure bContent stays null and a null-content entry
                           // is inserted. UTF-8 is always supported, so this cannot occur in
                           // practice.
                           bContent = source.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                           // moved on
                        }
                        try 
                        {
                           JdbcJarWriter.ResourceEntry entry = new JdbcJarWriter.ResourceEntry();
                           entry.setLastModified(modifiedTime);
                           entry.binaryContent = bContent;
                           // write the source value to the jar file
                           if (!name.endsWith(".java"))
                            name += ".java";
                           entry.source = "prgenjava.jar!/" + name;
                           entry.setSHA1Hash(null);
                           entry.setVersionInfo(null);
                           // now put it in the cache
                           writer.insertClass(entry);
                        }
                        catch (Exception e)
                        {
                           oLog.error("Problem saving Java source file to database \"" + name + "\": " + e.getLocalizedMessage());
                           status = false;
                        }
                     } 
                  }
               }
            }
            finally 
            {
               if(writer != null) 
               {
                  try 
                  {
                     // The commit runs even after individual insert failures, so successful
                     // entries persist. A failed commit is logged but does not change the returned
                     // status.
                     writer.commitUpdate();
                     writer.releaseConnection();
                  } 
                  catch (SQLException e) 
                  {
                     oLog.error("Problem committing class files",e);
                  }
               }
            }
         }
         
         return status;
      }
      finally
      {
         if (ioTimer != null)
         {
            if (oLog.isDebugEnabled())
            {
                CpuTimer now = CpuTimerFactory.acquire();
                ioTimer.delta(now, ioTimer);

                long sizeInBytes = 0;
                // These sums assume both lists are non-null. They only run when debug logging is
                // enabled.
                for (int i = 1; i < aClassUnits.size(); i += 2)
                    sizeInBytes += ((byte[])aClassUnits.get(i)).length;

                for (int i = 1; i < aCompilationUnits.size(); i += 2)
                    sizeInBytes += ((char[])aCompilationUnits.get(i)).length;

                String reqID = "na"; // not running thread in context
                PRThread theThread = ThreadContainer.get();
                if (null != theThread)
                    reqID = theThread.getRequestor().getId();

                oLog.debug(StringUtils.concat(0, "ASM_OUT|",
                              reqID, "|",
                              ioTimer.formatWall(false), "|",
                              StringUtils.concat(0, ioTimer.formatProcessCPU(false), "|",
                              Integer.valueOf(aClassUnits.size() / 2), "|",
                              Long.valueOf(sizeInBytes), "|",
                              aCompilationUnits.size() > 0 ? (String)aCompilationUnits.get(0) : "<<none>>")));
                CpuTimerFactory.release(now);
            }
            CpuTimerFactory.release(ioTimer);
         }
      }
   }

   
   public static void notifyCompilationListeners(
       CompilationResultSet aCompilationResultSet, 
       boolean aWriteSource, 
       URL aAssembledClassURL,
       // only needed for SavingCompilationObserver
       boolean aWriteClassFile,
       String aClassDir,
       String aSourceDir,
       String aLogFileName,
       // only needed for background saving
       Queue<CompilationResultQueueItem> aBackgroundSaveQueue,
       PRCompilerPoolImpl.ConfigReader configReader, /*for injecting classes into the classloader*/
       PRCompilerPoolImpl.DependencyFinder dependencyFinder /*for injecting classes into the classloader*/)
   {
      CpuTimer ioTimer = null;
      if (oLog.isDebugEnabled())
      {
          ioTimer = CpuTimerFactory.acquire();
      }
      
      try
      {
         // A class loader to inject into is passed only when caching of generated classes in the
         // class loader is configured.
         List<CompilationSaver> savers = getSavers(aWriteSource, aAssembledClassURL, aWriteClassFile, 
                 configReader.getCacheGeneratedClassInClassLoader() ? dependencyFinder.classLoaderToInject() : null,
                 aClassDir, aSourceDir, aLogFileName, configReader.getSaveGeneratedClassInBackground(), 
                 aBackgroundSaveQueue, configReader.getBackgroundFinishSignal());
         
         if (savers.isEmpty())
         {
             oLog.warn("Not saving compilation result to database or filesystem");
         }
         
         // save classes with the first saver that succeeds:
         for (CompilationSaver saver : savers) 
         {
            if (saver.saveClasses(aCompilationResultSet))
               break;
         }

         // save sources no matter where class file is saved:         
         for (CompilationSaver saver : savers) 
         {
            if (saver.saveSources(aCompilationResultSet))
               saver.saveLog(aCompilationResultSet);
         }
      }
      finally
      {
         if (ioTimer != null)
         {
            if (oLog.isDebugEnabled())
            {
               logSummaryMessage(aCompilationResultSet, ioTimer, oLog);
               // The timer is released only when debug logging is still on at the end, since it
               // was acquired only when debug was on at the start.
               CpuTimerFactory.release(ioTimer);
            }
         }
      }
   }
   
   /**
    * Builds the list of savers for the database and the filesystem,
    * each preceded by a queued saver when writing in the background.
    */
   private static List<CompilationSaver> getSavers(boolean aWriteSource,
                                                   URL aAssembledClassURL,
                                                   boolean aWriteClassFile,
                                                   PRClassLoader injectTarget,
                                                   String aClassDir,
                                                   String aSourceDir,
                                                   String aLogFileName,
                                                   boolean aBackgroundWrite,
                                                   Queue<CompilationResultQueueItem> aBackgroundSaveQueue,
                                                   CountDownLatch backgroundFinishSignal)
   {
      List<CompilationSaver> savers = new ArrayList<CompilationSaver>();
      
      // The database saver is only built with a URL. Each queued saver is placed just before the
      // direct saver it wraps, so in-order iteration tries the background queue first.
      if ((aWriteClassFile || (aWriteSource && gSaveSourceToDB)) && aAssembledClassURL != null) {
         DatabaseCompilationSaver dbSaver = new DatabaseCompilationSaver(aAssembledClassURL, aWriteClassFile, aWriteSource, injectTarget);
         
         if (aBackgroundWrite)
            savers.add(new QueuedCompilationSaver(dbSaver, aBackgroundSaveQueue, backgroundFinishSignal));
         
         savers.add(dbSaver);
      } 
         
      if (aWriteClassFile || (aWriteSource && gSaveSourceToFS)) {
         FilesystemCompilationSaver fsSaver = new FilesystemCompilationSaver(aClassDir, aSourceDir, aLogFileName, aWriteClassFile, aWriteSource, injectTarget);
         
         if (aBackgroundWrite)
            savers.add(new QueuedCompilationSaver(fsSaver, aBackgroundSaveQueue, backgroundFinishSignal));
         
         savers.add(fsSaver);
      }
      
      return savers;
   }
   
   protected static void logSummaryMessage(CompilationResultSet aCompilationResultSet, CpuTimer aStartTimer, LogHelper aLog)
   {
      CpuTimer now = CpuTimerFactory.acquire();
      // Both the stored timer and the returned timer are updated so that it measures elapsed time
      // since it was acquired.
      aStartTimer.delta(now, aStartTimer);
      
      long sizeInBytes = 0;
      int numClasses = 0;
      String firstSourcePath = null;
      
      for (String outerClassName : aCompilationResultSet.getOuterClassNames()) {
         CompilationResult aCompilationResult = aCompilationResultSet.getCompilationResult(outerClassName);
         List<CompilationResult.ClassUnit> classUnits = aCompilationResult.getClassUnits();
         CompilationResult.CompilationUnit compilationUnit = aCompilationResult.getCompilationUnit();
         
         if (firstSourcePath == null)
            firstSourcePath = compilationUnit.getSourcePath();
    
         for (CompilationResult.ClassUnit classUnit : classUnits) {
            sizeInBytes += classUnit.getClassContent().length;
            ++numClasses;
         }
      
         // The size sums the bytes of each class plus the source chars of each outer class.
         sizeInBytes += compilationUnit.getSourceContent().length;
      }
      
      String reqID = "na"; // not running thread in context
      PRThread theThread = ThreadContainer.get();
      if (null != theThread)
          reqID = theThread.getRequestor().getId();
      
      aLog.debug(StringUtils.concat(0, "ASM_OUT|",
                    reqID, "|",
                    aStartTimer.formatWall(false), "|",
                    StringUtils.concat(0, aStartTimer.formatProcessCPU(false), "|",
                    Integer.valueOf(numClasses), "|",
                    Long.valueOf(sizeInBytes), "|",
                    firstSourcePath != null ? firstSourcePath : "<<none>>")));
      CpuTimerFactory.release(now);
   }

   /**
    * Helper to turn a filesystem path into a class path entry or url.
    */
   protected static String convertFilePathToClassPath(String aPath)
   {
      // Special Case: strip the servlet temp dir prefix from the path
      // when running under a security manager:
      if (System.getSecurityManager() != null)
      {
         // The extra +1 drops the path separator after the temp dir. For example,
         // "/tmp/x/a/B.class" with temp dir "/tmp/x" becomes "a/B.class".
         String tempDir = AppServerBridgeToPega.getServletTempDir();
         if (tempDir!=null && aPath.startsWith(tempDir))
            aPath = aPath.substring(tempDir.length()+1);
      }

      // Strip the extension:
      int endOfOuterClass = aPath.lastIndexOf('.');
      if (endOfOuterClass == -1)
         return aPath;
      return aPath.substring(0, endOfOuterClass);
   }

}
