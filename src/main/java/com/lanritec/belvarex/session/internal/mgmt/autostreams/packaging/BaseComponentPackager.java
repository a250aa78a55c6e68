/*
 * Shared base for packagers that each add items to the OfflinePackage clipboard page. It holds the
 * property-name and operation constants that subclasses write, an optional list of child
 * packagers, and the thread through which the tools API and the package runtime are reached. When
 * no thread is held, that thread is taken lazily from ThreadContainer. Subclasses supply getKey,
 * getKeyWithCategory and canProcess. packageData writes an item's pyData, deflating and
 * Base64-encoding it when the configured thresholds are met and the result is small enough;
 * helpers cut instance keys at '#' and at spaces.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Packager of a client package component.
 * 
 */
public abstract class BaseComponentPackager implements IComponentPackager {
    
        private static final String VERSION = ModuleVersion.register("$Id: BaseComponentPackager.java 189300 2016-04-26 08:52:57Z AjayKumar1 $");
	/**
	 * Logger
	 */
	public static final LogHelper oLog = new LogHelper(PackageRuntime.class);
	

	/**
	 * Common Properties to all items in the package
	 */
	public static final String PX_OBJCLASS = "pxObjClass";
	public static final String PY_CLASSNAME = "pyClassName";
	public static final String PY_STREAMNAME = "pyStreamName";	
	public static final String ROOT_OFFLINEPACKAGE = "OfflinePackage";
	public static final String PY_OFFLINEITEMS = "pyOfflineItems";
	/**
	 * Used as the putPage target so that each packed item is added to the end of the
	 * pyOfflineItems list.
	 */
	public static final String PY_OFFLINEITEMS_APPEND = ".pyOfflineItems(<APPEND>)";
	public static final String OFFLINEITEMS_CLASSNAME = "Embed-OfflinePackedItem";
	public static final String SIIP_CLASSNAME = "Embed-SIIP";
	public static final String OPR_ADD = "add";
	public static final String OPR_REMOVE = "remove";
	public static final String OPR_MOVE = "move";
	public static final String PY_DEFAULT = "pyDefault";
	public static final String PX_CREATEDATETIME ="pxCreateDateTime";
	
	// helpers
	public static final String PY_ACTIONNAME = "pyActionName";
	public static final String PX_RULEREFERENCES = "pxRuleReferences";
	public static final String ENGINE_API = "ENGINE API:";
	public static final String COMMA = ", ";
	public static final String OPEN_SQUARE = "[";
	public static final String CLOSE_SQUARE= "]";
	
	public static final String PY_PARAM_HASH = "pyParamHash";
	
	public static final String PY_ACTIVITYNAME = "pyActivityName";
	public static final String PY_PURPOSE = "pyPurpose";

	public static final String PY_FUNCTIONNAME = "pyFunctionName";
	public static final String PY_LIBRARYNAME = "pyLibraryName";
	public static final String PY_RULESET = "pyRuleSet";
	public static final String PX_RULEOBJECTCLASS = "pxRuleObjClass";
	public static final String PY_RULENAME = "pyRuleName";
	public static final String PX_RULECLASSNAME = "pxRuleClassName";
	
	public static final String PY_CATEGORY = "pyCategory";
	public static final String PY_DATA = "pyData";
	public static final String PY_KEY = "pyKey";
	public static final String PY_NEW_KEY = "pyNewKey";
	public static final String PY_OPERATION = "pyOperation";
	public static final String PY_FILE_EXTENSION = "pyFileExtension";
	public static final String PY_TRANSMISSION_FORMAT = "pyTransmissionFormat";
	public static final String PY_DATA_STORAGE_FORMAT = "pyDataStorageFormat";
	public static final String PY_PARENTHARNESSKEY ="pyParentHarnessKey";
	public static final String PX_INSNAME = "pxInsName";
	public static final String PX_RESULTS = "pxResults";
	
	
	public static final String TRANSMISSION_FORMAT_BASE64 = "base64";
	public static final String TRANSMISSION_FORMAT_TEXT = "text";
	
	public static final String STORAGE_FORMAT_BINARY_FILE = "binaryFile";
	public static final String STORAGE_FORMAT_EMBEDDED_TEXT = "embeddedText";
	
	public static final String PY_SIIP = "pySIIP";
	public static final String PY_ACTUALCLASS = "pyActualClass";
	public static final String PZ_INSKEY = "pzInsKey";
	public static final String PX_UPDATEDATETIME = "pxUpdateDateTime ";

	// Default compression lengths
	private static final String PY_DECOMPRESSED_DATA_LENGTH = "pyDecompressedDataLength";	
	/**
	 * Compressed text is kept only if it is shorter than the original by more than this many
	 * characters.
	 */
	private static final int DEFAULT_UNCOMPRESSED_HANDICAP = 256;
	
	/**
	 * With these defaults packageData does not compress: the size threshold is Integer.MAX_VALUE,
	 * and level 0 fails the "> 0" test, so a subclass has to lower the first and raise the second
	 * to enable compression.
	 */
	protected int minimumItemDataSizeThatRequiresCompression = Integer.MAX_VALUE;
	protected int itemDataCompressionLevel = Deflater.NO_COMPRESSION;
	
	
	/**
	 * May be null if ThreadContainer held no thread at construction; getTools and
	 * getPackageRuntime fill it in on first use.
	 */
	private IPRThread thread;
	
    /**
     * List of child packagers.
     */
    public List<IComponentPackager> children = new ArrayList<>();
	
	protected void addChildPackager (IComponentPackager child) {
		this.children.add(child);
	}
	
	protected List<IComponentPackager> getChildren () {
		return this.children;
	}

	
	public void addToOfflineList() {

	}
		
	

	public BaseComponentPackager() {
		this((IPRThread) ThreadContainer.get());
	}

	public BaseComponentPackager(IPRThread thread) {
		this.thread = thread;
	}
	

	/**
	 * Returns everything after the first '#'; with no '#', indexOf gives -1 and the whole key
	 * comes back. Example: "A B#123" gives "123".
	 */
	public String getUpdateDateTimeFromInsKey(String insKey) {
		return insKey.substring(insKey.indexOf("#")+1);
	}
	
	/**
	 * Returns the third space-separated token, so "R C N rest" gives "N"; the key needs at least
	 * three spaces, otherwise the last indexOf is -1 and substring throws.
	 */
	public String getRuleNameFromInsKey (String insKey) {
		String subKey = insKey.substring(insKey.indexOf(" ")+1);
		subKey = subKey.substring(subKey.indexOf(" ")+1);
		return subKey.substring(0, subKey.indexOf(" "));
	}
	
	/**
	 * Returns the second space-separated token, so "R C N" gives "C"; the key needs at least two
	 * spaces.
	 */
	public String getClassNameFromInsKey (String insKey) {
		String subKey = insKey.substring(insKey.indexOf(" ")+1);
		 return subKey.substring(0, subKey.indexOf(" "));
	}
	
	public abstract String getKey();

	public abstract String getKeyWithCategory();
    
	public abstract boolean canProcess();
    
    public void preserveSaveValues() {}
    
    public StringMap getSaveValues() {
    	return null;
    }

    

    
    public void cleanup() {}

		

	/**
	 * Helper indirect access to the tools API
	 * @return the tools
	 */
	public PublicAPI getTools() {
		// Binding lazily lets a packager built without a thread still work when it is later used
		// on a thread whose container holds one.
		if (this.thread == null){
			this.thread = (IPRThread) ThreadContainer.get();
		}
		return this.thread.getPublicAPI();
	}

	public IPackageRuntime getPackageRuntime() {
		
		if (this.thread == null){
			this.thread = (IPRThread) ThreadContainer.get();
		}
		return this.thread.getPackageRuntimeContext();
	}

  public void processDuplicate() {
    
  }
  

	public void packageData(ClipboardPage offlineItemPage, String data) {
		// Compression is tried only when the text is at least the threshold length and a positive
		// level is set.
		if (data.length() >= minimumItemDataSizeThatRequiresCompression && itemDataCompressionLevel > 0) {
			try {
				// With nowrap set to true, raw deflate data is written without the zlib header and
				// checksum, so the reader has to inflate it with nowrap as well.
				Deflater de = new Deflater(itemDataCompressionLevel, true /*nowrap*/);
		        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		        OutputStream compressing = new DeflaterOutputStream(compressed, de);
		        compressing.write(data.getBytes(StandardCharsets.UTF_8));
		        // Closing finishes the deflater and flushes the remaining output before the bytes
		        // are read.
		        compressing.close();
		        String encoded = Base64.getEncoder().encodeToString(compressed.toByteArray());
		        // Example: 10000 characters that encode to 3000 pass (3256 < 10000), so the
		        // encoded text and pyDecompressedDataLength 10000 are stored; 300 characters that
		        // encode to 100 fail (356 >= 300) and are stored unchanged.
		        if (encoded.length() + DEFAULT_UNCOMPRESSED_HANDICAP < data.length()) {
		        	offlineItemPage.putString(PY_DATA, encoded);
		        	offlineItemPage.putString(PY_DECOMPRESSED_DATA_LENGTH, Integer.toString(data.length()));
		        	return;
		        }
			} catch (IOException e) {
				oLog.warn("Filed to compress item data. Data will be stored uncompressed.", e);
			}

		}
		
		// Reached when compression is off, saves too little, or throws; pyDecompressedDataLength
		// is then left unset.
		offlineItemPage.putString(PY_DATA, data);
	}
	
}
