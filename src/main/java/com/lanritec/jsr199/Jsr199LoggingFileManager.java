/*
 * Wraps another file manager for tracing. Each overridden lookup first delegates to the wrapped
 * manager, then logs the method, its arguments and its result, and returns that same result
 * unchanged. Because the log line comes after the call, a lookup that throws leaves no log line,
 * and the exception reaches the compiler as it would without the wrapper. Calls that are not
 * overridden here, such as isSameFile or close, pass straight through ForwardingJavaFileManager
 * without being logged.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;

import java.io.IOException;
import java.util.Set;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

/**
 * Wraps the file manager of a compile and logs each lookup the compiler makes through it, with
 * its answer, to trace how the compile-time path resolves a class.
 */
public class Jsr199LoggingFileManager extends ForwardingJavaFileManager<JavaFileManager>
{
  private static final LogHelper oLog = new LogHelper(Jsr199LoggingFileManager.class);

  public Jsr199LoggingFileManager(JavaFileManager aFileManager)
  {
    super(aFileManager);
  }

  @Override
  public Iterable<JavaFileObject> list(Location aLocation, String aPackageName, Set<JavaFileObject.Kind> aKinds, boolean aRecurse) throws IOException
  {
    Iterable<JavaFileObject> result = super.list(aLocation, aPackageName, aKinds, aRecurse);
    // The result is logged through its own toString. What appears for a listing therefore depends
    // on the Iterable that the wrapped manager returns.
    oLog.infoForced("list(%s, %s, %s, %s) -> %s", aLocation, aPackageName, aKinds, aRecurse, result);
    return result;
  }

  @Override
  public String inferBinaryName(Location aLocation, JavaFileObject aFile)
  {
    // Logging the inferred binary name next to the file shows which name the compiler will use for
    // a class found on the path.
    String result = super.inferBinaryName(aLocation, aFile);
    oLog.infoForced("inferBinaryName(%s, %s) -> %s", aLocation, aFile, result);
    return result;
  }

  @Override
  public boolean hasLocation(Location aLocation)
  {
    boolean result = super.hasLocation(aLocation);
    oLog.infoForced("hasLocation(%s) -> %s", aLocation, result);
    return result;
  }

  @Override
  public JavaFileObject getJavaFileForInput(Location aLocation, String aClassName, JavaFileObject.Kind aKind) throws IOException
  {
    JavaFileObject result = super.getJavaFileForInput(aLocation, aClassName, aKind);
    oLog.infoForced("getJavaFileForInput(%s, %s, %s) -> %s", aLocation, aClassName, aKind, result);
    return result;
  }

  @Override
  public JavaFileObject getJavaFileForOutput(Location aLocation, String aClassName, JavaFileObject.Kind aKind, FileObject aSibling) throws IOException
  {
    JavaFileObject result = super.getJavaFileForOutput(aLocation, aClassName, aKind, aSibling);
    // Only the location, class name and kind are logged here; the sibling is not.
    oLog.infoForced("getJavaFileForOutput(%s, %s, %s) -> %s", aLocation, aClassName, aKind, result);
    return result;
  }

  @Override
  public FileObject getFileForInput(Location aLocation, String aPackageName, String aRelativeName) throws IOException
  {
    FileObject result = super.getFileForInput(aLocation, aPackageName, aRelativeName);
    oLog.infoForced("getFileForInput(%s, %s, %s) -> %s", aLocation, aPackageName, aRelativeName, result);
    return result;
  }

  @Override
  public FileObject getFileForOutput(Location aLocation, String aPackageName, String aRelativeName, FileObject aSibling) throws IOException
  {
    FileObject result = super.getFileForOutput(aLocation, aPackageName, aRelativeName, aSibling);
    oLog.infoForced("getFileForOutput(%s, %s, %s) -> %s", aLocation, aPackageName, aRelativeName, result);
    return result;
  }
}
