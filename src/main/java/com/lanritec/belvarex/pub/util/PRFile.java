package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.priv.storage.PRFileURLHandler;
import com.lanritec.belvarex.priv.storage.StorageUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.List;

/**
 *  The Class represents a file in the BelvaRex VFS wrapping the standard java file
 *  API while complying to the needs of Pega. 
 */
public class PRFile
{

  private static final String VERSION = ModuleVersion.register ("$Id: PRFile.java 125306 2015-02-24 05:40:29Z CaseyHill $");
  
  /**
   * Logger for debug tracing of the paths passed to the constructors.
   */
  private static final LogHelper oLog = new LogHelper(PRFile.class);
		        
  // Used to generate unique fileNames in static methods
  protected static final UniqueIndex gUniqueIndex = (new PRFile()).new UniqueIndex();

  /**
   * Set exactly once in every constructor. The private constructor leaves it null, and that
   * instance serves only as the outer object for gUniqueIndex.
   */
  private final IFile mImpl ; 

  /**
   * Private empty constructor used for statics
   */
  private PRFile()
  {
    mImpl = null;
  }

  /**
   * Full path name based constructor
   * @param aFileSpec
   */
  public PRFile(String aFileSpec)
  {
    // The debug check avoids building the message string when debug logging is off.
    if(oLog.isDebugEnabled())
    {
      oLog.debug("aFileSpec:"+aFileSpec);
    }
    
    // Fails with NullPointerException before the null spec reaches StorageUtils.
    if (aFileSpec == null)
      throw new NullPointerException();

    mImpl = StorageUtils.getFile(aFileSpec);
  }

  /**
   * Parent/child style constructors
   * @param aParent A PRFile representing the parent directory
   * @param aChild The name of the file/directory inside the parent directory
   */

  public PRFile(PRFile aParent, String aChild)
  {
    if(oLog.isDebugEnabled())
    {
      // The parent may be null at this point, so it is logged as an empty path.
      String parentPath = aParent != null ? aParent.getAbsolutePath():"";
      oLog.debug("PRFile aParent's absoultePath:"+parentPath+"Child:"+aChild);
    }  
    
    if(aChild == null)
      throw new NullPointerException();

    // With no parent, the child string is treated as a full file spec on its own.
    if (aParent == null)
    {
      mImpl = StorageUtils.getFile(aChild);
    }
    else
    {
      // The child is normalized before it is joined to any parent path.
      String sNormalizedPath =  StorageUtils.normalizeRelativePath(aChild);
     
      // If the parent is an existing directory or ends with "/", the child is resolved inside it.
      // Otherwise the parent is treated as a file, and the child is resolved against the parent's
      // own directory. For example, parent "x/a.txt" with child "b" yields a sibling "x/b".
      if((aParent.exists() && aParent.isDirectory()) || (aParent.getAbsolutePath().endsWith(separator)))
    	  mImpl = StorageUtils.getFile(StorageUtils.evaluateRelativePath(aParent.getAbsolutePath(), sNormalizedPath));  	 
      else
    	  mImpl = StorageUtils.getFile(StorageUtils.evaluateRelativePath(aParent.getParent(), sNormalizedPath));
       
     }

  }

  /**
   * Construct a new PRFile using the passed IFile implemntation as its internal implementation
   * @param aImpl
   */

  protected PRFile(IFile aImpl)
  {
    mImpl = aImpl;
  }

  /**
   * getChild is a convenience method for creatng a new PRFile as a child of the current instance
   * @param aChild
   * @return A new PRFile based on aChild which is a child of the current instance
   */

  public PRFile getChildFile(String aChild)
  {
    return new PRFile(this, aChild);
  }

  /**
   * Wrapper for canRead for this PRFile
   * @return True if the underlying file can be read
   */
  public boolean canRead()
  {
    return mImpl.canRead();
  }

  /**
   * Wrapper for canWrite for this PRFile
   * @return True if the underlying file can be written to
   */
  public boolean canWrite()
  {
    return mImpl.canWrite();
  }

  /**
   * Wrapper for delete for this PRFile
   * @return True if the underlying file was deleted
   */
  public boolean delete()
  {
    return mImpl.delete();
  }

  /**
   * Wrapper for exists for this PRFile
   * @return True if the underlying file exists
   */
  public boolean exists()
  {
    return mImpl.exists();
  }

  /**
   * Wrapper for getAbsoluteFile for this PRFile
   * @return A PRFile which will be an absolute path to this instance
   */
  public PRFile getAbsoluteFile()
  {
    // Returns this same instance, not a new object.
    return this;
  }

  /**
   * Wrapper for getAbsolutePath for this PRFile
   * @return The absolute path of this instance
   */
  public String getAbsolutePath()
  {
    return mImpl.getAbsolutePath();
  }

  /**
   * Wrapper for getCanonicalFile for this PRFile
   * @return A PRFile which will be an canonical path to this instance
   */
  public PRFile getCanonicalFile() throws IOException
  {
    // Wraps the canonical IFile in a new PRFile, so the returned object is distinct from this one.
    return new PRFile(mImpl.getCanonicalFile());
  }

  /**
   * Wrapper for getCanonicalPath for this PRFile
   * @return The canonical path of this instance
   */
  public String getCanonicalPath() throws IOException
  {
    return mImpl.getCanonicalPath();
  }

  /**
   * Wrapper for getName for this PRFile
   * @return The getName of this instance
   */
  public String getName()
  {
    return mImpl.getName();
  }

  /**
   * Wrapper for getParent for this PRFile
   * @return The getParent of this instance
   */
  public String getParent()
  {
    return mImpl.getParent();
  }

  /**
   * Wrapper for getParent for this instance as a PRFile
   * @return The getParentFile of this instance
   */
  public PRFile getParentFile()
  {
    return new PRFile(mImpl.getParentFile());
  }

  /**
   * Wrapper for isDirectory for this PRFile
   * @return True if the underlying file is a directory
   */
  public boolean isDirectory()
  {
    return mImpl.isDirectory();
  }

  /**
   * Wrapper for isFile for this PRFile
   * @return True if the underlying file is a file
   */
  public boolean isFile()
  {
    return mImpl.isFile();
  }

  public long lastModified()
  {
    return mImpl.lastModified();
  }

  /**
   * Wrapper for setLastModified for this PRFile
   * @return True if the time passed was >=0 and the underlying file was changed
   */
  public boolean setLastModified(long time)
  {
    // Negative times are rejected here with false, and the implementation is never called for
    // them.
    if(time < 0)
    {
      return false;
    }

    return mImpl.setLastModified(time);
  }

  /**
   * Wrapper for length for this PRFile
   * @return The length of the underlying file
   */
  public long length()
  {
    return mImpl.length(); 
  }

  public String[] list()
  {
    return mImpl.list();
  }

  /**
   * Get a list of files contained in the current directory
   * @param aFilter Filter which can be applied to the entries to return only certain entries
   * @return The list of files, or null if the current instance is not a directory
   */
  public String[] list(PRFilenameFilter aFilter)
  {

    String [] sResults = mImpl.list(); 
    // A null listing is passed through unchanged. A null filter returns every name.
    if (sResults == null)
      return null;
    if (aFilter == null)
      return sResults;

    List alResults = new ArrayList();

    // The filter receives this directory and each bare entry name; matches are kept in listing
    // order.
    for (int i = 0; i < sResults.length; i++)
      if (aFilter.accept(this, sResults[i]))
        alResults.add(sResults[i]);

    return (String[]) alResults.toArray(new String[alResults.size()]);

  }

  /**
   * List files in this instance if it is a directory
   * @return An array of files contained in the directory
   */
  public PRFile[] listFiles()
  {
    IFile [] ifResults = mImpl.listFiles();

    if (ifResults == null)
      return null;

    // Each IFile is wrapped in order, so the result has the same length and order as the listing.
    PRFile [] prfResults = new PRFile[ifResults.length];

    for (int i = 0; i < ifResults.length; i++)
      prfResults[i] = new PRFile(ifResults[i]);

    return prfResults;

  }

  /**
   * List files in this instance if it is a directory, and pass them through the provided filter
   * @param aFilter Filter which can be applied to the entries to return only certain entries
   * @return The list of filtered files contained in the directory or null if it is not a directory
   */
  public PRFile[] listFiles(PRFilenameFilter aFilter)
  {
    IFile [] ifResults = mImpl.listFiles();
    if (ifResults == null)
      return null;

    List<PRFile> prfResults = new ArrayList<PRFile>();

    // The structure is a bit backwards here because we cannot predict the result size, though unlikely the filter will reduce the size
    // we cannot be sure.
    for( int i = 0; i < ifResults.length; i++ )
    {
      IFile currentFile = ifResults[i];
      // Only the entry name is given to the filter, not the wrapped file.
      if( aFilter.accept( this, currentFile.getName() ) )
      {
        prfResults.add( new PRFile( currentFile ) );
      }
    }

    return prfResults.toArray( new PRFile[prfResults.size()] );

  }

  /**
   * Create this file as a directory
   * @return True if the directory was created, false otherwise
   */
  public boolean mkdir()
  {
    return mImpl.mkdir();
  }

  /**
   * Wrapper for mkdirs for this PRFile
   * @return True if creating this directory succeeded
   */
  public boolean mkdirs()
  {
    return mImpl.mkdirs();
  }

  /**
   * Wrapper for renameTo for this PRFile
   * @return True if the file was renamed successfully
   */
  public boolean renameTo(PRFile aDest)
  {    
    // The rename is done with the destination's underlying implementation, so aDest must be a
    // PRFile with one.
    return mImpl.renameTo(aDest.mImpl);
  }

  /**
   * Create a temporary directory with a generated name based on the passed aNamePrefix such that it has a high probability
   * of being unique.
   * @param aNamePrefix A string used to prefix the generated directory name
   * @param aNameSuffix A string used to suffix the generated directory name, if this is null, "_tempDir" will be used as the
   * default
   * @return The newly created PRFile
   */
  public static PRFile createTempDir(String aNamePrefix, String aNameSuffix) throws IOException
  {
    return createTempDir(aNamePrefix, aNameSuffix, null);
  }


  /**
   *   Create a temporary directory with a generated name based on the passed aNamePrefix such that it has a high probability
   * of being unique.
   * @param aNamePrefix A string used to prefix the generated directory name
   * @param aNameSuffix A string used to suffix the generated directory name, if this is null, "_tempDir" will be used as the
   * default
   * @param aInDirectory The location where the file will be created
   * @return The newly created PRFile
   */
  public static synchronized PRFile createTempDir(String aNamePrefix, String aNameSuffix, PRFile aInDirectory) throws IOException
  {

    // A null suffix falls back to "_tempDir".
    if (aNameSuffix == null)
      aNameSuffix = "_tempDir";

    // With no directory given, the default file root is used.
    if (aInDirectory == null)
      aInDirectory = new PRFile("file://default:/");

    if (aInDirectory.getAbsolutePath().startsWith("file://")) {
      if(!aInDirectory.exists()) {
        aInDirectory.mkdirs();
      }
    }

    if(!aInDirectory.canWrite())
      throw new IOException("Unable to write to " + aInDirectory.getAbsolutePath());

    boolean bCreatedDir = false;
    int nAttemptCounter = 0;
    PRFile prfResult = null;

    while (!bCreatedDir)
    {

      // The capacity holds the prefix, the suffix and up to 10 digits, enough for any non-negative
      // int index.
      StringBuilder sbFileName = StringBuilderFactory.acquire(aNamePrefix.length() + aNameSuffix.length() + 10);
      sbFileName.append(aNamePrefix);
      // Use the instance lock on gUniqueIndex for the generation of the UniqueIndex value
      synchronized(gUniqueIndex)
      {
        // For example, prefix "tmp", index 42 and suffix "_tempDir" give "tmp42_tempDir".
        sbFileName.append(gUniqueIndex.getValue());
      }
      sbFileName.append(aNameSuffix);

      prfResult = new PRFile(aInDirectory, StringBuilderFactory.exchangeForString(sbFileName));
      // An existing name ends the call with an IOException instead of moving on to the next index.
      if (prfResult.exists())
        throw new IOException("Attempt to create a Unique temp directory which already exist: " + prfResult.getAbsolutePath());      
      // mkdirs() creates all directories in a path, so we don't need to fail if a folder already exists.
      bCreatedDir = prfResult.mkdirs();

      // Bounds the retries. Each pass draws a fresh index from gUniqueIndex.
      if (++nAttemptCounter > 5)
        throw new IOException("Failed to create directory" + prfResult.getAbsolutePath());
    }
    return prfResult;
  }

  /**
   * Create a temporary file with a generated name based on the passed aNamePrefix such that it has a high probability
   * of being unique.
   * @param aNamePrefix A string used to prefix the generated file name
   * @param aNameSuffix A string used to suffix the generated file name, if this is null, ".tempfile" will be used as the
   * default
   * @return The newly created PRFile
   */
  public static PRFile createTempFile(String aNamePrefix, String aNameSuffix) throws IOException
  {
    return createTempFile(aNamePrefix, aNameSuffix, null);
  }

  /**
   * Create a temporary file with a generated name based on the passed aNamePrefix such that it has a high probability
   * of being unique.
   * @param aNamePrefix A string used to prefix the generated file name
   * @param aNameSuffix A string used to suffix the generated file name, if this is null, ".tempfile" will be used as the
   * default
   * @param aInDirectory The directory in which to create the temporary file
   * @return The newly created PRFile
   */
  public static synchronized PRFile createTempFile(String aNamePrefix, String aNameSuffix, PRFile aInDirectory) throws IOException
  {

    // A null suffix falls back to ".tempfile".
    if (aNameSuffix == null)
      aNameSuffix = ".tempfile";

    if (aInDirectory == null)
      aInDirectory = new PRFile("file://default:/");

    // Fails early with IOException when the target directory cannot be written.
    if(!aInDirectory.canWrite())
      throw new IOException("Unable to write to " + aInDirectory.getAbsolutePath());

    boolean bCreatedFile = false;
    int nAttemptCounter = 0;
    PRFile prfResult = null;

    while (!bCreatedFile)
    {
      StringBuilder sbFileName = StringBuilderFactory.acquire(aNamePrefix.length() + aNameSuffix.length() + 10);
      sbFileName.append(aNamePrefix);
      // use the instance lock on gUniqueIndex to ensure we dont generate the same value twice (like on two separate threads)
      synchronized(gUniqueIndex)
      {
        sbFileName.append(gUniqueIndex.getValue());
      }
      sbFileName.append(aNameSuffix);

      prfResult = new PRFile(aInDirectory, StringBuilderFactory.exchangeForString(sbFileName));

      if (prfResult.exists())
        throw new IOException("Attempt to create a Unique temp file which already exist: " + prfResult.getAbsolutePath());

      try
      {
        // touch it by writing some bogus data to it and then close (this also creates it)
        PROutputStream prosTouch = new PROutputStream(prfResult);
        // Writing a single byte creates the file, so every new temp file starts with length 1.
        prosTouch.write(0);
        prosTouch.close();

        bCreatedFile = true;

      }
      catch(IOException ioEx)
      {
        // Clears the result so a failed attempt is never returned. After more than five failures,
        // the last IOException is rethrown.
        prfResult = null;
        oLog.debug("Failed in attempt to create temp file", ioEx);
        if (++nAttemptCounter > 5)
        {
          throw ioEx;
        }
      }
    }

    return prfResult;
  }

  /**
   * Stores a count for uniquenesses used to add part of a unique name
   * for a file or dir in the static class methods.
   */
  public class UniqueIndex
  {
    /**
     * The seed is taken from the clock and reduced below 10,000,000. The cast happens before the
     * modulo, so the value can be negative, and the constructor handles that case.
     */
    private int mCount = (int) System.currentTimeMillis() % 10000000;

    /** indicate that this class should not be publically instantiated */
    protected UniqueIndex()
    {
      // A negative seed is negated so that getValue starts from a non-negative count.
      if(mCount < 0)
      {
        mCount = mCount * -1;
      }
    }

    /**
     * Returns the next non-negative value each time its called.
     */
    public int getValue()
    {
      synchronized(this)
      {
        // When the increment overflows past Integer.MAX_VALUE, the count restarts at 0. This keeps
        // every returned value non-negative.
        mCount++;

        if(mCount < 0)
        {
          mCount = 0;
        }

        return mCount;
      }
    }

  }


  @Override
  public String toString()
  {
    return getAbsolutePath();
  }

  public URL toURL() throws MalformedURLException
  {
    URL theURL = null;
    // Without a security manager, the pegavfs URL is built directly with PRFileURLHandler.
    // Otherwise construction runs as a privileged action.
    if(System.getSecurityManager() == null){
      theURL = new URL("pegavfs",  "", 0, this.getAbsolutePath(), PRFileURLHandler.getInstance());
    }
    else{
      try {
        theURL = (URL) AccessController.doPrivileged( new PRFileClosure(this) );
      } catch (PrivilegedActionException e) {
        // A MalformedURLException or runtime cause is rethrown as itself, unwrapped from the
        // privileged-action wrapper.
        Throwable t = e.getCause();
        if( t instanceof MalformedURLException ) {
          throw (MalformedURLException)t;
        } else if( t instanceof RuntimeException ) { 
          throw (RuntimeException)t;
        }
      }
    }

    return theURL;
  }

  /**
   * Paths always use "/" as the separator, whatever the platform.
   */
  public static final char separatorChar = '/';
  public static final String separator = "/";
}
