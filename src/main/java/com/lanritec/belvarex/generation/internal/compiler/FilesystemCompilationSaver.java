/*
 * Writes compilation output to the filesystem: class bytes under one root directory, Java source
 * and a compile log under another, each kind gated by a flag or by a non-empty log name.
 * saveClasses writes every class unit of each outer class while holding a file-storage lock on its
 * target. Only when all of those writes succeed does it inject the classes into the class loader
 * through the superclass. saveSources hands each compilation unit to the engine's OS file
 * utilities with the configured encoding, and saveLog replaces the log file.
 * getClassResourceEntryMap builds, for the superclass, resource entries keyed by dotted class name
 * that point at the same paths saveClasses writes.
 */
package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.storage.FileStorageUtils;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves compiled java code to the filesystem.
 */
public class FilesystemCompilationSaver extends ClassloaderInjectingCompilationSaver
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: FilesystemCompilationSaver.java 121924 2015-01-27 06:43:39Z jdoe $");
    
    /**
     * Root against which each class unit's relative path is resolved, both when writing bytes and
     * when building resource entries.
     */
    private String classDir;
    /**
     * Root for source files and also the directory that holds the compile log.
     */
    private String sourceDir;
    /**
     * When null or empty, saveLog writes nothing and returns false.
     */
    private String logFileName;
    @SuppressWarnings("unused")
    private boolean cacheClassesInClassloader;
    /**
     * True only if both the constructor argument and the global source-saving flag allow it.
     */
    private boolean writeSources;
    private boolean writeClasses;
    
    private static final LogHelper oLog = new LogHelper(FilesystemCompilationSaver.class);
    /**
     * Read once when the class loads, with UTF-8 passed as the default for the setting.
     */
    private static final String gUseEncoding = PREngineProvider.getExec().getSettings().getSetting("initialization/pxjavafileencoding", "UTF-8");
    /**
     * Encoding for the log writer, read once when the class loads, with no default supplied.
     */
    private static final String gConsoleOutputEncoding = PREngineProvider.getExec().getSettings().getSetting("initialization/consoleoutputencoding");
    
    /**
     * Construct a new FilesystemCompilationSaver
     * @param aClassDir The base location to write classes to
     * @param aSourceDir The base location to write sources to
     * @param aLogFileName The file name (not path) of the compilation log for storage on the filesystem
     * @param aWriteClasses
     * @param aWriteSources
     * @param aClassLoaderInjectTarget 
     */
    public FilesystemCompilationSaver(String aClassDir, String aSourceDir, String aLogFileName, boolean aWriteClasses, boolean aWriteSources, PRClassLoader aClassLoaderInjectTarget)
    {
        super(aClassLoaderInjectTarget);
        
        classDir = aClassDir;
        sourceDir = aSourceDir;
        logFileName = aLogFileName;
        writeClasses = aWriteClasses;
        writeSources = aWriteSources && PRCompilerUtil.gSaveSourceToFS;
        
    }
    
    
    @Override
    public boolean saveClasses(CompilationResultSet aCompilationResultSet)
    {
        // Stays false when writeClasses is off, so a disabled saver also skips injection and
        // reports false.
        boolean wroteAllClasses = false;
        
        if(writeClasses)
        {       
            try
            {
                for(String key : aCompilationResultSet.getOuterClassNames())
                {                    
                    CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(key);
                    
                    BufferedOutputStream output = null;

                    for(CompilationResult.ClassUnit classUnit : compilationResult.getClassUnits())
                    {
                        String path = classUnit.getPathToClassFile();
                        // A classDir of "/gen/classes" and a unit path of "a/b/C.class" resolve to
                        // "/gen/classes/a/b/C.class".
                        PRFile file = new PRFileInternal(new PRFileInternal(classDir), path);
                        
                        FileStorageUtils fileStorage = PREngineProvider.getExec().getFileStorageUtils();
                        
                        try
                        {
                            // The lock covers directory creation and the byte write, and the
                            // finally block releases it even when writing throws.
                            fileStorage.lock(file);
                            
                            // Creates any missing package directories before the stream is opened.
                            file.getParentFile().mkdirs();
                            
                            output = new BufferedOutputStream(new PROutputStream(file));
                            output.write(classUnit.getClassContent());

                            output.close();
                            
                        }
                        catch (IOException ioe)
                        {    
                            oLog.error("Problem closing file output stream", ioe);
                            // Rethrowing ends both loops, so the remaining units are not written
                            // and wroteAllClasses stays false.
                            throw ioe;
                        }
                        finally
                        {
                            fileStorage.unlock(file);
                        }

                    }
                    
                }
                
                // Reached only after every unit of every outer class was written without an
                // IOException.
                wroteAllClasses = true;
            }
            catch (IOException e)
            {
                oLog.error("Problem saving Java classes to filesystem", e);
            }
            
        }
        
        // Injection depends on a complete write, so a partial failure leaves the class loader
        // untouched.
        if(wroteAllClasses)
        {
            // Pre-load these classes into the classloader so they won't be recompiled unnecessarily
            injectClasses(aCompilationResultSet);
        }
        
        return wroteAllClasses;
        
    }
  
    /**
     * Save Java source
     * @param aCompilationResultSet Set to save
     */
    @Override
    public boolean saveSources(CompilationResultSet aCompilationResultSet)
    {
        boolean wroteAllSources = false;
        
        if(writeSources)
        {
            // Process each class
            for(String key : aCompilationResultSet.getOuterClassNames())
            {                
                CompilationResult compilationResult = aCompilationResultSet.getCompilationResult(key);
                
                try
                {
                    CompilationResult.CompilationUnit compilationUnit = compilationResult.getCompilationUnit();
                    String name = compilationUnit.getSourcePath();
                    char [] cContent = compilationUnit.getSourceContent();
                    
                    // The char array becomes a String and is written under sourceDir with the
                    // configured encoding.
                    PREngineProvider.getExec().getOSFileUtils().writePRJavaSource(sourceDir, name, null, new String(cContent), gUseEncoding, true);
                    
                    // Set by any successful write and not reset by a later failure, so true means
                    // at least one source was written, and an empty set yields false.
                    wroteAllSources = true;
                    
                }
                catch (IOException ioe)
                {
                    oLog.error("Problem saving Java source file to filesystem", ioe);
                }
                
            }
            
        }
        
        return wroteAllSources;
        
    }
    
    
    /**
     * Writes a compilation log to the filesystem.
     * @param aCompilationResultSet Set to write
     * @return True if the log was written, false otherwise
     */
    @Override
    public boolean saveLog(CompilationResultSet aCompilationResultSet)         
    {   
        boolean wroteLog = false;
        
        if( logFileName != null && logFileName.length() > 0 )
        {

            // The log is placed in the source directory, not the class directory.
            PRFile logFile = new PRFileInternal(new PRFileInternal(sourceDir), logFileName);
            
            // Purge existing log files
            if (logFile.exists())
            {
                // The old log is removed before the new content is checked, so a null or empty new
                // log leaves no file behind.
                logFile.delete();
            }
            
            // Write new log file out
            String logContent = aCompilationResultSet.getCompileLog();
            
            if(logContent != null && logContent.length() > 0)
            {
                
                PRWriter fw = null;
                
                try
                {
                    fw = new PRWriter(logFile, gConsoleOutputEncoding);
                    
                    fw.write(logContent);
                    
                    fw.flush(); // TODO: Remove (above), close() causes flush
                    
                    // Set only after both write and flush return; an exception from either leaves
                    // it false.
                    wroteLog = true;
                }
                catch (Exception e)
                {
                    oLog.error("Exception writing compilation log", e);
                }
                finally
                {
                    // Close errors are swallowed, because the result was already decided before
                    // closing.
                    if (fw != null)
                    {
                        try
                        {
                            fw.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
                
            }
            
        }
        
        return wroteLog;
        
    }
    
    
    @Override
    protected Map<String, ResourceEntry> getClassResourceEntryMap(CompilationResult aCompilationResult) throws MalformedURLException
    {
        
        Map<String, ResourceEntry> result = new HashMap<String, ResourceEntry>();
        PRFile codeBase = new PRFileInternal(classDir);
        
        for(CompilationResult.ClassUnit classUnit : aCompilationResult.getClassUnits())
        {
            ResourceEntry entry = new ResourceEntry();
            
            // Points at the same file location saveClasses writes for this unit.
            entry.source = new PRFileInternal(codeBase, classUnit.getPathToClassFile()).toURL();
            // The bytes come from the in-memory compilation result, not from reading the file
            // back.
            entry.binaryContent = classUnit.getClassContent();
            entry.codeBase = codeBase.toURL();
            // Uses the modifiedTime field inherited from the superclass, so every entry shares one
            // timestamp.
            entry.lastModified = modifiedTime;
            
            // Keyed by dotted class name, so a repeated name replaces the earlier entry.
            result.put(classUnit.getDottedClassName(), entry);
        }
        
        return result;
    }
    
    
}
