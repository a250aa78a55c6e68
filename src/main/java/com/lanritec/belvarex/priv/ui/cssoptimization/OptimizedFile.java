/*
 * Builds one combined CSS static-content file for an access group and records it. Global
 * stylesheets (a jQuery UI file plus the files listed in a style bundle) can be put in front of an
 * existing assembled CSS file's source, and that global part is compressed through the platform
 * CSS parser when optimization is on. The result is registered under a name built from the access
 * group and an MD5 of the content. The constructor runs every step in a fixed order: it registers
 * the file, reads it back, records its raw and gzip sizes, and saves a
 * Data-Admin-StaticContent-OptimizedFile record whose pzInsKey deleteOptimizedFileObject later
 * uses. All database and API access goes through a PRThread fetched once from ThreadContainer and
 * then cached.
 */
package com.lanritec.belvarex.priv.ui.cssoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.priv.ui.jsoptimization.OptimizedContent;
import com.lanritec.belvarex.priv.ui.jsoptimization.StaticFileContentObject;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

public class OptimizedFile {
	public static final String VERSION = ModuleVersion.register("$Id: OptimizedFile.java 0 2019-10-10 14:59:51Z - $");
    private static final LogHelper oLog = new LogHelper(OptimizedFile.class);
    /**
     * Filled lazily by getThread on first use and reused after that.
     */
    private PRThread thread = null;
    
    /**
     * Holds the URL and sizes of the registered file and is set near the end of construction.
     */
    private StaticFileContentObject staticFile = null;
    public StaticFileContentObject getStaticFile(){return staticFile;}
    
    private String accessGroup = null;
    private String associatedRuleSet = null;
	/**
	 * Read only by isCSSFileRequired; when it is null, every global CSS file counts as required.
	 */
	private OptimizedContent jsOptimizedContent;
	
	/**
	 * When false, setPrependContent never runs, prependContent stays null, and the saved source is
	 * the original file alone.
	 */
	private boolean bAddGlobalCss = true;
	/**
	 * Chooses between the optimized jQuery UI file with parser compression and the plain jQuery UI
	 * file with raw concatenation.
	 */
	private boolean bOptimizeGlobalCss = true;
	private String prependContent = null;
	
	/**
	 * Set by saveCssContentFile from the saved page and cleared after a delete that throws no
	 * DatabaseException.
	 */
	private String pzInsKey = null;
	
	public OptimizedFile(String accessGroup, String associatedRuleSet, String staticContentFilename, OptimizedContent inJsOptimizedContent)
	{
		this(accessGroup,associatedRuleSet, staticContentFilename, inJsOptimizedContent, true, true);
	}
	
	/**
	 * setPrependContent must run before saveOptimizedCssStaticContent because the latter reads
	 * prependContent when it builds the combined source.
	 */
	public OptimizedFile(String accessGroup, String associatedRuleSet, String staticContentFilename, OptimizedContent inJsOptimizedContent, boolean addGlobalCss, boolean optimizeGlobalCss)
	{
        this.accessGroup = accessGroup;
        this.associatedRuleSet = associatedRuleSet;
       
        this.jsOptimizedContent = inJsOptimizedContent;
        this.bAddGlobalCss = addGlobalCss;
        this.bOptimizeGlobalCss = optimizeGlobalCss;
        
        // Strips one trailing semicolon, so "styles;" becomes "styles".
        staticContentFilename = cleanFileName(staticContentFilename);
        
        if(bAddGlobalCss)
        {
        	setPrependContent();
        }
        
        // Returns the decorated name, for example "App_Users_<md5>_full", under which the combined
        // file was registered.
        String optStaticContentFilename = saveOptimizedCssStaticContent(accessGroup, staticContentFilename);
        ClipboardPage optimizedStaticContentPage = getStaticContentPage(optStaticContentFilename);  
        this.staticFile = convertPageToStaticFile(optimizedStaticContentPage);
        
        // Stores the source read back from the registered page rather than the string built in
        // memory.
        saveCssContentFile(accessGroup, optStaticContentFilename, optimizedStaticContentPage.getStringIfPresent("pyFileSource"));//saving css content file
	}
	
	
    /**
     * Deletes the OptimizedFile record saved by the constructor, identified by pzInsKey, and
     * returns early after logging if no PublicAPI is available.
     */
    public void deleteOptimizedFileObject()
    {
        oLog.infoForced("CSS OptimizedFile: request to delete pzInsKey <" + this.pzInsKey + ">");     	
    	
    	PRThread thr = getThread();
		PublicAPI tools = (null != thr) ? thr.getPublicAPI() : null;    	
    	
    	if(null == tools)
    	{
    		oLog.error("deleteOptimizedFileObject: unable to get PublicAPI tools");
    		return;
    	}
    	
        if (null == this.pzInsKey){
            oLog.error("deleteOptimizedFileObject: pzInsKey is null. Never saved or previously deleted?");
        }
        
        ClipboardPage cpLockInfo = null;
		try
		{
			final String sLockInfoPageName = "";
            if ((sLockInfoPageName != null) && (!sLockInfoPageName.equals("")))
            {
                cpLockInfo = tools.findPage(sLockInfoPageName);
                if (cpLockInfo == null) cpLockInfo = tools.findPage(sLockInfoPageName, false);
            }    		
    		
    		tools.getDatabase().delete(this.pzInsKey, true, false, false, cpLockInfo);
    		// Cleared only when delete returns normally; after a DatabaseException the key stays
    		// set, so a later call can try again.
    		this.pzInsKey = null;
		}
		catch (DatabaseException dbEx)
		{
			oLog.error("Error in Obj-Delete-By-Handle",dbEx);
		}

    }
	
	/**
	 * Fills prependContent with the jQuery UI CSS first, when wanted, and then each bundle file in
	 * bundle order. Each file's text is followed by a space, and files that return no source are
	 * logged and skipped.
	 */
	private void setPrependContent()
	{
		prependContent = "";
		ArrayList<String> filesToPrepend = new ArrayList<String>();		
		
		if(bOptimizeGlobalCss)
		{
			// The optimized jQuery UI CSS is included only when the JS content reports that the
			// matching optimized jQuery UI script is used.
			if(isCSSFileRequired("pzjquery-ui_optimized_1121"))
			{
				filesToPrepend.add("pzjquery-ui_optimized_1121");	
			}			
		}
		else
		{
			filesToPrepend.add("pzjquery-ui");
		}
		
        ArrayList<String> fileList = getFileListFromBundle("pega_yui_styles_min");
        filesToPrepend.addAll(fileList);

        StringBuffer prependContentSb = StringBufferFactory.acquire(1024);
        String tempFileSource = "";
        for (String filename : filesToPrepend) {
        	tempFileSource = getRuleFileTextContent(filename);
        	if(tempFileSource != null)
        	{
        		prependContentSb.append(getRuleFileTextContent(filename)+" ");	
        	}
        	else
        	{
        		oLog.error("Rule-File-Text '"+filename+" returned no content for pyFileSource.");
        	}
            
        }
        
		// With optimization on, the joined text goes through the CSS parser; otherwise it is kept
		// as it is.
		if(bOptimizeGlobalCss)
		{
			prependContent = compressCssContent(prependContentSb);
		}
		else
		{
			prependContent = StringBufferFactory.exchangeForString(prependContentSb);
		}
		
	}
	
	/**
	 * Maps the two optimized jQuery UI CSS names to their JS counterparts and asks
	 * jsOptimizedContent whether those are used. Any other name, or a null jsOptimizedContent,
	 * gives true.
	 */
	private boolean isCSSFileRequired(String inFile)
	{
		boolean bCssFileRequired = true;
		if(null != jsOptimizedContent)
		{
			switch(inFile)
			{
			case "pzjquery-ui_optimized_1121":
				bCssFileRequired = jsOptimizedContent.isJSFileUsed("pzpega_jquery-ui_optimized_1121");
				break;
			case "pzjquery-ui_optimized_1114":
				bCssFileRequired = jsOptimizedContent.isJSFileUsed("pzpega_jquery-ui_optimized_1114");
				break;
			default:
				bCssFileRequired = true;
				break;				
			}
			
		}
		
		return bCssFileRequired;
	}	


	/**
	 * Opens a Rule-File-Text of type css in the webwb application by file name. Returns its
	 * pyFileSource, or null when no page is found or the open throws.
	 */
	private String getRuleFileTextContent(String filename)
	{
        ClipboardPage page = null;
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-File-Text");
        keys.putString("pyApplicationName", "webwb");
        keys.putString("pyFileName", filename);
        keys.putString("pyFileType", "css");
        Database db =  getThread().getDatabase();
        
        try {
            page = db.open(keys, false);
        } catch (DatabaseException e) {
        	oLog.error("Could not open Rule-File-Text with name: "+filename);
            e.printStackTrace();
        }
        return page != null ? page.getStringIfPresent("pyFileSource") : null;
	}
	
	/**
	 * Turns the buffer into a string, hands it to the static-content CSS parser, and returns what
	 * parse produces; the before and after lengths are logged at debug level.
	 */
	private String compressCssContent(StringBuffer inStringBuffer)
	{
		PublicAPI tools = getThread().getPublicAPI();
		StaticContentUtils scu = ((PegaAPI)tools).getStaticContentUtils();
		ICSSParser cssparser = scu.getCSSParser();
		String strCssIn = StringBufferFactory.exchangeForString(inStringBuffer);
		oLog.debug("compressCssContent: size of css content before calling cssparser.parse: " + strCssIn.length());
		cssparser.setContent(strCssIn);
		String strCssOut = cssparser.parse();
		oLog.debug("compressCssContent: size of css content after calling cssparser.parse: " + strCssOut.length());
		
		return strCssOut;
	}	
	
    /**
     * Opens the style-type Rule-File-Bundle and collects the pyFileName of each pyContent entry,
     * skipping entries that have none. Returns an empty list when the bundle is missing, the open
     * throws, or pyContent is absent.
     */
    private ArrayList<String> getFileListFromBundle(String bundleName) {
        ArrayList<String> bundleFilenames = new ArrayList<String>();
        ClipboardPage page = null;
        HashStringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-File-Bundle");
        keys.putString("pyBundleName", bundleName);
        keys.putString("pyBundleType", "style");
        Database db =  getThread().getDatabase();
        
        try {
            page = db.open(keys, false);
            if(page == null)
            {
            	oLog.error("No bundle found for: "+bundleName);
            	return bundleFilenames;
            }
        } catch (DatabaseException e) {
        	oLog.error("Could not open Rule-File-Bundle with name: "+bundleName);
            e.printStackTrace();
            return bundleFilenames;
        }

        ClipboardProperty property = page.getIfPresent("pyContent");
        if (property != null) {
        	Iterator iterator = property.iterator();
        	while(iterator.hasNext())
        	{
        		ClipboardPage tempPage = ((ClipboardProperty) iterator.next()).getPageValue();
        		ClipboardProperty filename = tempPage.getIfPresent("pyFileName");
        		if(filename != null)
        		{
        			bundleFilenames.add(filename.getStringValue());
        		}
        	}
        }
        else
        {
        	oLog.error("pyContent is null for Rule-File-Bundle: "+bundleName);
        }


        return bundleFilenames;
    }
   
    /**
     * Builds the combined source as prependContent plus a space, then the original file's source,
     * and registers it as a css System-Static-Content page in webwb. Returns the new file name, or
     * null if registration throws.
     */
    private String saveOptimizedCssStaticContent(String accessGroup, String staticContentFilename)
    {
    	ClipboardPage initialStaticContentPage = getStaticContentPage(staticContentFilename);
    	
    	StringBuffer fileSource = StringBufferFactory.acquire(1024);    	
        if(this.prependContent != null)
        {
        	fileSource.append(this.prependContent+" ");
        }
        fileSource.append(initialStaticContentPage.getStringIfPresent("pyFileSource"));

        String fullFileSource = StringBufferFactory.exchangeForString(fileSource);
        String contentHash = getContentHash(fullFileSource);
        
    	// Colons become underscores and the hash makes the name depend on content. For example,
    	// "MyApp:Users" gives "MyApp_Users_<32 hex digits>_full", and identical content always
    	// gives the same name.
    	String decoratedFileName = accessGroup.replaceAll(":", "_")+"_"+contentHash+"_full";

    	PublicAPI tools = getThread().getPublicAPI();    	
        ClipboardPage rulePage = tools.createPage("System-Static-Content", "DynamicCSS");
        // The pyDefault model is applied before the file fields are written, so the values set
        // below replace any defaults.
        tools.applyModel(rulePage, null, "pyDefault");
        rulePage.putString("pyBaseFileName", decoratedFileName);
        rulePage.putString("pyFileName", decoratedFileName);
        rulePage.putString("pyFileType", "css");
        rulePage.putString("pyFileSource", fullFileSource);
        rulePage.putString("pyApplicationName", "webwb");   
        
        try {
			((PegaAPI)tools).getStaticContentUtils().registerAssembledFile(rulePage);
		} catch (Exception e) {
			oLog.error("saveOptimizedCssStaticContent()) exception: "+e);
			return null;
		}
        
        return decoratedFileName;    	
    }
    
    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, or an empty string (logged)
     * if the digest or the encoding is unavailable.
     */
    private String getContentHash(String fileContent)
    {
    	String hashValue = "";
        String algorithm = "MD5";
        MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm);
            byte[] hashedBytes = digest.digest(fileContent.getBytes("UTF-8"));

            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < hashedBytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so a
                // byte 0x0A gives 266, then "10a", then "0a", which keeps the leading zero.
                stringBuffer.append(Integer.toString((hashedBytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            hashValue = stringBuffer.toString();
            
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		
		if(hashValue.equals(""))
		{
			oLog.error("getContentHash() failed to generate hashValue for file.");
		}
        return hashValue;
    }    
    
   
    /**
     * Loads the assembled css file of that name from the webwb application through
     * StaticContentUtils; a null result is logged and returned.
     */
    private ClipboardPage getStaticContentPage(String filename)
    {   
		PublicAPI tools = getThread().getPublicAPI();   		
    	ClipboardPage staticContentPage = null;
		PegaDatabase db = (PegaDatabase) tools.getDatabase();
		
		StaticContentUtils scu = ((PegaAPI)tools).getStaticContentUtils();
		
        staticContentPage = scu.getAssembledFile(db,"webwb",filename,"css");		
		
		if(null == staticContentPage)
		{
			oLog.error("Getting staticContentPage 'webwb/"+filename+".css' returned null.");
		}
		
		return staticContentPage;    	
    }
    
   

    /**
     * Fills a UIContentFile page with the access group, file name, compact source, type and
     * ruleset, then runs the pzSaveComponentFile activity of that class. pzInsKey is read from the
     * page afterwards, so it relies on the activity setting it.
     */
    private void saveCssContentFile(
    	      String accessGroup,
    	      String fileName,
    	      String fileContent)
    	  {
	  	    PublicAPI tools = getThread().getPublicAPI();   	  	  
    	    ClipboardPage pg_cssContentFile = tools.createPage("Data-Admin-StaticContent-OptimizedFile", "UIContentFile");
    	    ParameterPage myParam = new ParameterPage();
    	    
    	    // Passes SkipHistory as true in the activity's parameter page.
    	    myParam.putParamValue("SkipHistory", 'S', true);

    	    pg_cssContentFile.putString("pyAccessGroup", accessGroup);
    	    pg_cssContentFile.putString("pyFileName", fileName);
    	    pg_cssContentFile.putString("pyFileSourceCompact", fileContent);
    	    pg_cssContentFile.putString("pyFileType", "css");
    	    pg_cssContentFile.putString("pyRuleSetName", this.associatedRuleSet);    	    
    	    HashStringMap keys = new HashStringMap();
    	    keys.putString("pyActivityName", "pzSaveComponentFile");
    	    keys.putString("pyClassName", "Data-Admin-StaticContent-OptimizedFile");
    	    tools.doActivity(keys, pg_cssContentFile, myParam);   
    	    this.pzInsKey = pg_cssContentFile.getString("pzInsKey");
    	  } 
    
	/**
	 * Removes at most one trailing semicolon, so "a;;" becomes "a;"; null and empty names come
	 * back unchanged.
	 */
	private String cleanFileName(String filename)
	{
		if(filename != null)
		{
			if(filename.length() > 0)
			{
				if(filename.substring(filename.length()-1).equals(";"))
				{
					filename = filename.substring(0,filename.length()-1);
				}
			}
		}
		return filename;
	} 

    
	/**
	 * Builds the descriptor path as "webwb/<pyFileName>.css?sysgen=1" and attaches the UTF-8 size
	 * and the gzip size of the page's source.
	 */
	private StaticFileContentObject convertPageToStaticFile(ClipboardPage page)
	{
		StaticFileContentObject staticFile = null;
		String pyFileName = page.getProperty("pyFileName").getStringValue();
		String pyFileSource = page.getStringIfPresent("pyFileSource");
        long fileSize = getCalculatedStringSize(pyFileSource);
        long gzipFileSize = getGzipBytes(pyFileSource);
        staticFile = new StaticFileContentObject("webwb/"+pyFileName+".css?sysgen=1",true, false, fileSize, gzipFileSize);
		return staticFile;
	}
	  
    /**
     * Gzips the text encoded with the platform default charset and returns the compressed length.
     * Returns 0 for null or empty input and after an IOException.
     */
    private long getGzipBytes(String fileSource)
    {
        long bytes = 0;
        if(fileSource == null || fileSource.length() == 0)
            return bytes;
        
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(fileSource.length());
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(fileSource.getBytes());
            // Closing the gzip stream first writes its remaining data and trailer, so toByteArray
            // must come after close or the count would be too small.
            gzip.close();
            byte[] compressedBytes = out.toByteArray();
            bytes = compressedBytes.length;
            out.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        

        return bytes;
    }	 
    
    /**
     * Returns the cached thread or fetches one from ThreadContainer, caching it only when it is
     * non-null. If none is found, it logs an error and returns null.
     */
    private PRThread getThread()
    {
    	if (thread != null){
    		return thread;
    	}
    	
    	PRThread newThread = ThreadContainer.get();
    	
    	if (newThread != null) {
        	thread  = newThread;	        			
		}
		else {
			oLog.error("com.lanritec.belvarex.priv.ui.cssoptimization.OptimizedFile could not get thread");
		}    	
    	
		return thread;
    }
    
    /**
     * Counts the UTF-8 bytes rather than characters, so "é" counts as 2; null or empty input gives
     * 0.
     */
    public long getCalculatedStringSize(String input)
    {
        long returnSize = 0;
        byte[] utf8Bytes;
		try {
			if(input != null && !input.equals(""))
			{
				utf8Bytes = input.getBytes("UTF-8");
				returnSize = utf8Bytes.length;
			}	
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		
		return returnSize;
    }
    
    
}
