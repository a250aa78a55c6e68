/*
 * Collects compiler output files in memory on a classpath element that answers no lookups. File
 * and content queries return null, resource and package checks return false, and listing throws
 * UnsupportedOperationException. Files are only appended through addFile and read back through
 * getOutputFiles.
 */
package com.lanritec.jsr199;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.tools.JavaFileObject;

public class Jsr199ClasspathOutput extends Jsr199ClasspathElement 
{
  static private final String VERSION = "$Id: Jsr199ClasspathOutput.java 106717 2014-09-27 02:24:42Z DevUserTwo $";
  
	private final String mFullName = "ClasspathOutput";
  /**
   * Created lazily by the first addFile, so getOutputFiles returns null until a file has been
   * added.
   */
  private List<Jsr199JavaFileOutput> mFiles;
	
	public JavaFileObject getFile(String aFullyQualifiedName, JavaFileObject.Kind aKind) throws IOException
  {
	  //TODO - add ability to read out from memory?
    return null;
  }
  
  protected byte[] getByteContent( String aLookupName ) {
    return null;
  }
  
    public boolean isResourcePotentiallyOnPath( String aFullyQualifiedName )
	{
	  return false;
  }
	
	public void addFile(Jsr199JavaFileOutput aFile)
	{
	  if (mFiles == null)
	  {
	    mFiles = new ArrayList<Jsr199JavaFileOutput>();
	  }
	  
	  mFiles.add(aFile);
	}
	
	public Iterable<? extends Jsr199JavaFileOutput> getOutputFiles()
	{
	  return mFiles;
	}
	
	public void close() {}

	public boolean isPackage( String aQualifiedPackageName )
	{
	  return false;
	}
	
	protected void collectAllMatchingFiles(
			String aPackageName, Set<JavaFileObject.Kind> aKinds, boolean aRecurse, ArrayList<JavaFileObject> aFoundFiles ) throws IOException {
		throw new UnsupportedOperationException( "Jsr199ClasspathOutput.collectAllMatchingFiles - not supported" );
	}


	public String getName()
	{
		return mFullName;
	}
	
	/**
	 * Every instance has the same fixed name, so any two instances compare equal and share one
	 * hash code.
	 */
	public boolean equals(Object aA)
	{
		if ((aA instanceof Jsr199ClasspathOutput) &&
        (mFullName.equals((((Jsr199ClasspathOutput)aA).getName()))))
		{
			return true;
		}
		else
		{
			return false;
		}
	} // equals

	public int hashCode()
	{
		return mFullName.hashCode();
	}	
}
