package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Common utility methods for par files.
 * 
 */
public class ParUtils
{

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ParUtils.java,v 1.17 2006/05/22 20:00:22 user2 Exp $");

  /**
   * The Class is resolved by name once and cached in parUtilsClass; a failed lookup becomes
   * NoClassDefFoundError.
   */
  protected static final LogHelper oLog = new LogHelper(ParUtils.parUtilsClass == null ? (ParUtils.parUtilsClass = classForName("com.lanritec.belvarex.engine.database.ParUtils")) : ParUtils.parUtilsClass);

  /** handle on the crypto implementation */
  private static final IPRCrypto gCrypto = PRCryptoImpl.getInstance();

  /** par file types */
  public static int FILETYPE_UNKNOWN = 0;
  /**
   * These values are returned by getParType; the fields are public and not final.
   */
  public static int FILETYPE_42EXPORT = 1;
  public static int FILETYPE_51EXPORT = 2;
  public static int FILETYPE_APPBUNDLE = 3;

  
  
  /**
   * Extracts an entry from a par file.
   * 
   * @param jarFile A parfile
   * 
   * @param entry Entry to extract
   * 
   * @return ByteArrayOutputStream extracted from the par file
   * 
   * @throws IOException if there is a problem reading the file
   */
  static ByteArrayOutputStream getEntry(JarFile jarFile, JarEntry entry) throws IOException
  {
    byte[] buffer = null;
    InputStream in = null;
    ByteArrayOutputStream byteArray = null;
    try
    {
      byteArray = new ByteArrayOutputStream();
      buffer = new byte[1024];

      in = jarFile.getInputStream(entry);

      // A null stream gives null rather than an empty array.
      if (in == null) return null;

      int len;

      // read returns -1 only at end of stream, so a zero-length read keeps the loop going.
      while ((len = in.read(buffer)) >= 0)
        byteArray.write(buffer, 0, len);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
          in = null;
        }
        catch (Throwable e)
        {
          in = null;
          // A failure on close is rethrown, and within finally it replaces any exception already
          // in flight.
          throw e;
        }
      }

      buffer = null;
    }

    return byteArray;
  }

  /**
   * Converts a byte stream from a BelvaRex XML stream into a page.  Also detects if the stream is
   * actually text but still an XML stream storage.  NOTE: This method does NOT add an
   * xml header to a text file without one.  The method returns an in-memory clipboard page
   * from a byte[].  It is the responsibility of the caller to release the in-memory page,
   * using ClipboardPageFactory.release(clipboardPageObject).
   * @param aBaOS ByteArrayOutputStream constructed from the file
   * @return a ClipboardPage or null if the input was null
   * @throws InvalidStreamError if the stream is truncated or cannot be decoded as UTF-8
   */
  static ClipboardPage streamToPage(ByteArrayOutputStream aBaOS) throws InvalidStreamError
  {
  	byte[] gXMLStart = "<?xml".getBytes();
  	boolean bHasUTF8Sig = false;
  	boolean bIsXmlStorage = false;
  	if (aBaOS == null) return null;  // Can't create a page from nothing...
    ClipboardPageAPI tmpPage = (ClipboardPageAPI)ClipboardPageFactory.acquire();
  	// The caller owns the acquired page and must release it through ClipboardPageFactory.release.
  	byte[] bPageContent = aBaOS.toByteArray();

    // validate that the byte[] contains enough content to be evaluated for proper
    // stream-storage
    if (bPageContent.length < 5) 
      throw new InvalidStreamError("InstanceJar", "streamToPage(ByteArrayOutputStream)",
                                   "Invalid input page - trucated input");
    
  	// Check for UTF-8 signature...
  	if ((bPageContent[0] == PRFileUtil.UTF8_BOM[0]) &&
  		(bPageContent[1] == PRFileUtil.UTF8_BOM[1]) &&
  		(bPageContent[2] == PRFileUtil.UTF8_BOM[2]))
  	{
  		// A UTF-8 byte order mark alone is taken to mean XML storage.
  		bIsXmlStorage = true;
  		bHasUTF8Sig = true;
  	}
  	// If not, look for an XML Header string...
  	else  
  		if ((bPageContent[0] == gXMLStart[0]) &&
  		     (bPageContent[1] == gXMLStart[1]) &&
  		     (bPageContent[2] == gXMLStart[2]) &&
  		     (bPageContent[3] == gXMLStart[3]) &&
  		     (bPageContent[4] == gXMLStart[4]))		     		     
  		{
  			bIsXmlStorage = true;
  		}
  		else bIsXmlStorage = false;
  	if (bIsXmlStorage)
  	{
  		String aXMLString = null;
  		try {
        // Treat the data as UTF-8, regardless of whether or not there is a UTF-8
        // signature.  If there is no signature, then use normally - if there is
        // a signature then ignore the signature.
  			aXMLString = new String(bPageContent, (bHasUTF8Sig ? 3 : 0), bPageContent.length -
  			                        (bHasUTF8Sig ? 3 : 0), "UTF-8");
  		} catch (UnsupportedEncodingException ueEx) {
        throw new InvalidStreamError("ParUtils", "streamToPage(ByteArrayOutputStream)",
                                     ueEx.getMessage());
  		}
  		tmpPage.adoptXMLForm(aXMLString, true);	
  	}
  	else
  	{
  		// Anything that is neither marked nor starts with "<?xml" is treated as the binary stream
  		// form.
  		tmpPage.adoptStreamForm(bPageContent);
  	}
  	return tmpPage;
  }
  
  /**
   * This method takes in string data and optional key/value pairs in the properties argument
   * and performs variable substitutions on the string.  A Set of default parameters are always
   * added to the properties for substitution.  The currently available defaults (variable/description) are:
   * <br><br>_parfile_template_dbName/DB Name from connection manager
   * <br><br>_parfile_template_now/Formatted timestamp of the current time
   * <br><br>Optional parameters can be passed in the Properties file with the name/value pairs as 
   * key/value pairs to use them in the <i>input</i> string.  Every occurrence of a key is replaced
   * literally.  For example, specifying a key of <i>aKey</i> and value of <i>aValue</i>
   * will result in <i>aKey</i> being replaced with <i>aValue</i> in the returned string.
   * The value of the key _parfile_template_password is one-way encrypted before substitution.
   */
  public static String parseSubstitutions(String input, Properties subs)
  {
    String key = "";
    String value = "";
    int find = 0;
    
    // The defaults are written into the caller's Properties, overwriting any same-named entries,
    // and are therefore substituted too.
    subs.put("_parfile_template_dbName", ConnectionManager.getBaseDBName());
    subs.put("_parfile_template_now", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
    
    Enumeration vars = subs.keys(); 
    while (vars.hasMoreElements()) {
      key = (String)vars.nextElement();
      // The cast assumes every value is a String; any other type throws ClassCastException.
      value = (String)subs.get(key);

      // one-way encrypt password so it appears encrypted in the PAR
      if (key.equals("_parfile_template_password")) {
        // This encrypts only the value that is substituted; the Properties entry is left
        // unchanged.
        value = gCrypto.encryptOneWay(value);
      }
      
      StringBuffer buf = null;
      try {
        buf = new StringBuffer(input);
        // Substitution is literal and each search resumes after the inserted value, so a value
        // containing its own key is not replaced again. The order across keys follows Hashtable
        // enumeration.
        find = input.indexOf(key);
        while (find!=-1) {
          buf.replace(find, find+key.length(), value);
          input = buf.toString();
          find = input.indexOf(key, find + value.length());
        }
      } finally {
        buf = null;
      }
    }

    return input;
  }

  /**
   * 
   * Determines the type of par file based on the existence of specific pieces of the
   * Export format.
   * 
   * @param parFile the file to examine
   * 
   * @return one of the FILETYPE_ constants
   */
  public static int getParType(File parFile)
  {
    if (!parFile.exists())
    {
      oLog.infoForced("File does not exist: " + parFile.getAbsolutePath());
      return FILETYPE_UNKNOWN;
    }
    
    if (parFile.isDirectory())
    {
      oLog.infoForced("File is directory: " + parFile.getAbsolutePath());
      return FILETYPE_UNKNOWN;
    }
    
    if (!parFile.isFile())
    {
      oLog.infoForced("File is not file: " + parFile.getAbsolutePath());
      return FILETYPE_UNKNOWN;
    }
    
    JarFile testPar = null;
    
    try 
    {
      testPar = new JarFile(parFile);
    }
    catch (IOException e)
    {
      oLog.infoForced("File is not jar/zip file: " + parFile.getAbsolutePath());
      return FILETYPE_UNKNOWN;
    }
   
    try
    {
      JarEntry entry42 = testPar.getJarEntry("BasePages.jar");
      JarEntry entry51 = testPar.getJarEntry("BasePages_00000.jar");
      JarEntry entryapp = testPar.getJarEntry("Application.xml");

      // The 4.2 entry is checked first, so a file holding several markers is classed by the
      // earliest match.
      if (entry42 != null)
      {
        oLog.infoForced("File is v4.2 Export: " + parFile.getAbsolutePath());
        return FILETYPE_42EXPORT;
      }

      if (entry51 != null)
      {
        oLog.infoForced("File is v5.1 Export: " + parFile.getAbsolutePath());
        return FILETYPE_51EXPORT;
      }

      if (entryapp != null)
      {
        oLog.infoForced("File is Application Bundle: " + parFile.getAbsolutePath());
        return FILETYPE_APPBUNDLE;
      }
      
      return FILETYPE_UNKNOWN;
    }
    finally
    {
      try
      {
        // The close is reached on every return path after the jar opens; a close failure is
        // printed and does not change the result.
        testPar.close();
        testPar = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        testPar = null;
      }
    }
        
  }

  static Class parUtilsClass;
  
  /**
   * Return the Class object for the given name, or throw an Error. 
   */
  static Class classForName(String aClassname)
  {
    try
    {
      return Class.forName(aClassname);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
