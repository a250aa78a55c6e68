/*
 * Holds one JavaScript file's identity (application, name, type), its raw source and an optional
 * compressed form, size measurements, ordering hints and dependency bookkeeping. setFileSource
 * caches the UTF-8 byte size when the source is stored, while the gzip sizes are computed afresh
 * on each call. Dependency and parent lists start empty and are filled through the merge and add
 * methods. Their getters hand back the live lists rather than copies made here. Marking a file
 * circular also latches a separate flag that recording non-circular later never clears.
 */
package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Class  -  A Javascript file
 * This is to store each  Javascript file's attributes
 */
public class JSNodeItem {

	public static final String VERSION = ModuleVersion.register("$Id: JSNodeItem.java 0 2019-10-10 14:59:51Z - $");

	private static final LogHelper oLog = new LogHelper(JSNodeItem.class);
	
	private String applicationName = null;
	private String fileName = null;
	private String fileType = null;
	private String fileSource = null;
	private String compressedFileSource = null;
	private String objClass = null;
	private String ruleSet = null;
	private String fileChecksum = null;
	private boolean isCompacted = false;
	/**
	 * UTF-8 byte count of fileSource, set only by setFileSource and zero until a non-empty source
	 * is stored there.
	 */
	private long  fileSourceSize = 0;
	private boolean isTop = false;
	private boolean isMiddle = false;
	private boolean isOfflineOnly = false;
	private boolean hasNoDependencies = false;
	/**
	 * -1 means no precedence; hasPrecedence treats only values above zero as real.
	 */
	private int precedence = -1;
	private boolean dependenciesFound = false;
	private boolean isACircularDependency = false;
	private boolean wasACircularDependency = false;
	private LinkedList<String> dependencyStack = null;
	private LinkedList<String> topLevelDependencyStack = null;
	private List<String> parentList = null;
	private List<String> parentComponentList = null;
	private String jsonDependencyTree = null;
	

	/**
	 * The lists are created here so the merge and add methods never meet null. The source,
	 * compressed source and checksum stay null until set.
	 */
	public JSNodeItem (String applicationName, String fileName, String fileType, boolean isTop, boolean isMiddle) {
			this.applicationName = applicationName;
			this.fileName = fileName;
			this.fileType = fileType;
			this.isTop = isTop;
			this.isMiddle = isMiddle;
			this.isOfflineOnly = false;
			this.precedence = -1;
			this.objClass = "Rule-File-Text";
			this.isCompacted = false;
			this.isACircularDependency = false;
			this.wasACircularDependency = false;
			this.dependenciesFound = false;
			this.dependencyStack = new LinkedList<String>();
			this.parentList = new ArrayList<String>();
			this.parentComponentList = new ArrayList<String>();
			this.topLevelDependencyStack = new LinkedList<String>();
	}
	
	public String getApplicationName () {
		return this.applicationName;
	}
	
	public String getFileName () {
		return this.fileName;
	}
	
	/**
	 * For fileName "main" and checksum "abc" this gives "main_abc.js!!". setFileChecksum must be
	 * called first, because String.concat throws on a null argument.
	 */
	public String getFileNamePlusHash () {
		return fileName.concat("_").concat(this.fileChecksum).concat(".js!!");
	}

	public String getFileType () {
		return this.fileType;
	}
	
	public String getObjClass () {
		return this.objClass;
	}
	
	public String getFileChecksum () {
		return this.fileChecksum;
	}
	
	public void setFileChecksum (String fileChecksum) {
		this.fileChecksum = fileChecksum;
	}
	
	public boolean getIsTop() {
		return this.isTop; 
	}
	
	public void setIsTop (boolean bIsTop) {
		this.isTop = bIsTop;
	}
	
	/**
	 * A top file never reports middle, even if isMiddle was set true.
	 */
	public boolean getIsMiddle() {
		if (this.getIsTop()) {
			return false;
		}
		return this.isMiddle; 
	}
	
	public void setIsMiddle (boolean bIsMiddle) {
		this.isMiddle = bIsMiddle;
	}
	
	public boolean getDependenciesFound() {
		return this.dependenciesFound; 
	}
	
	public void setDependenciesFound() {
		this.dependenciesFound = true;
	}
	
	public long getInternalFileSize() {
		return this.fileSourceSize;
	}
	
	public boolean getIsACircularDependency() {
		return this.isACircularDependency; 
	}
	
	/**
	 * Passing true also sets wasACircularDependency. Passing false clears only the current flag,
	 * so the history survives.
	 */
	public void setIsACircularDependency(boolean bIsACircularDependency) {
		this.isACircularDependency = bIsACircularDependency;
		if (bIsACircularDependency) {
			this.wasACircularDependency = bIsACircularDependency;
		}
	}
	
	public boolean getWasACircularDependency() {
		return this.wasACircularDependency; 
	}
	
	public void setFileSource (String fileSource) {
		this.fileSource = fileSource;
		// Recomputed here so getInternalFileSize stays in step with the stored source.
		this.fileSourceSize = getCalculatedFileSize();
	}
	
	public String getFileSource () {
		return this.fileSource;
	}


	public void setCompressedFileSource (String compressedFileSource) {
		this.compressedFileSource = compressedFileSource;
	}
	
	public String getCompressedFileSource () {
		// Falls back to the raw source when no compressed form has been stored, or when an empty
		// one has.
		if ((this.compressedFileSource == null) || (this.compressedFileSource.equals(""))) {
			return this.fileSource;
		}
		return this.compressedFileSource;
	}


	public String getKey () {
		// Lowercased so lookups ignore case: "App", "Main", "JS" yields "app!main!js". The
		// combined label below keeps the original case.
		String mapKeyName = applicationName.concat("!").concat(fileName).concat("!").concat(fileType);
		mapKeyName = mapKeyName.toLowerCase();
		return mapKeyName;
	}
	
	public String getCombinedLabel () {
		String combinedLabel = applicationName.concat(" ").concat(fileName).concat(" ").concat(fileType);
		return combinedLabel;
	}
	
	public String getFullFilePath () {
		// "App", "Main", "js" yields "app/main.js".
		String mapPathName = applicationName + "/" + fileName + "." + fileType; 
		mapPathName = mapPathName.toLowerCase();
		return mapPathName;
	}
	
	public boolean getIsOfflineOnly () {
		return this.isOfflineOnly; 
	}

	public void setIsOfflineOnly (boolean bIsOfflineOnly) {
		this.isOfflineOnly = bIsOfflineOnly;
	}

	public void setPrecedence (int precedence) {
		if (precedence > 0) {
			this.precedence = precedence;
		} else {
			this.precedence = -1;
		}
	}
	
	/**
	 * An empty string or non-numeric text such as "abc" gives -1. Unlike the int overload, a
	 * parsed zero or negative value is stored as is. A null argument throws on equals.
	 */
	public void setPrecedence (String precedence) {
		if (precedence.equals("")) {
			this.precedence = -1;
		} else {
			try {
				this.precedence = Integer.parseInt(precedence);
			} catch (NumberFormatException npe) {
				this.precedence = -1;
			}
		}
	}
	
	public int getPrecedence () {
		return this.precedence;
	}
	
	
	public boolean hasPrecedence () {
		if (this.precedence > 0) {
			return true;
		}
		return false;
	}
	
	public boolean getIsCompacted() {
		return this.isCompacted;
	}

	public void setIsCompacted(boolean isCompacted) {
		this.isCompacted = isCompacted;
	}	

	public String getRuleSet() {
		return this.ruleSet;
	}

	public void setRuleSet(String ruleSet) {
		this.ruleSet = ruleSet;
	}	

	/**
	 * Returns 0 for null or empty input, and also when an IOException is caught. Otherwise the
	 * result is the length of the whole gzip stream, header and trailer included. The text is
	 * encoded with the platform default charset here, not UTF-8.
	 */
	private long getGzipBytesForString (String input) {
		long bytes = 0;
		if (input == null || input.length() == 0) {
			return bytes;
	    }
	    try {
		     ByteArrayOutputStream out = new ByteArrayOutputStream(input.length());
		     GZIPOutputStream gzip = new GZIPOutputStream(out);
		     gzip.write(input.getBytes());
		     // Closing the gzip stream before toByteArray writes out the final deflate block and
		     // trailer; without it the count would come out short.
		     gzip.close();
		     byte[] compressedBytes = out.toByteArray();
		     bytes = compressedBytes.length;
		     out.close();
		 } catch (IOException e) {
		     e.printStackTrace();
		 }
		 return bytes;
	}

	public long getGzipBytes() {
		return getGzipBytesForString(this.fileSource);		
	}

	public long getCompressedGzipBytes() {
		// No fallback here, so this gives 0 when only the raw source exists.
		return getGzipBytesForString(this.compressedFileSource);	
	}


	/**
	 * Counts UTF-8 bytes, not chars: "é" counts 2 although its length() is 1.
	 */
	public long getCalculatedFileSize() {
		long returnSize = 0;
		try {
			if ((this.fileSource != null) && ( !this.fileSource.equals(""))) {
				byte[] utf8Bytes = this.fileSource.getBytes("UTF-8"); 
				returnSize = utf8Bytes.length;
			}	
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return returnSize;		
	}
	
	/**
	 * Measures only the stored compressed text and returns 0 if none is set, unlike
	 * getCompressedFileSource.
	 */
	public long getCalculatedCompressedFileSize() {
		long returnSize = 0;
		try {
			if ((this.compressedFileSource != null) && ( !this.compressedFileSource.equals(""))) {
				byte[] utf8Bytes = this.compressedFileSource.getBytes("UTF-8"); 
				returnSize = utf8Bytes.length;
			}	
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return returnSize;		
	}
	
	
	public LinkedList<String> getDependencyStack() {
		return this.dependencyStack;
	}
	
	/**
	 * A new list replaces the old one, so references returned earlier by getDependencyStack keep
	 * the old contents.
	 */
	public void clearDependencyStack () {
		this.dependencyStack = new LinkedList<String>();
	}

	/**
	 * An incoming key already present is moved to the end. For example, stack [a,b,c] merged with
	 * [b,d] becomes [a,c,b,d]. The node is marked as having dependencies even when depStack is
	 * empty.
	 */
	public void mergeIntoDependencyStack(LinkedList<String> depStack) {
		Iterator<String> depItr = depStack.iterator();
		while (depItr.hasNext()) {
			String depKey = depItr.next();
			if (this.dependencyStack.contains(depKey)) {
				this.dependencyStack.remove(depKey);   // with no other changes, results in dependencies in evaluation order
				this.dependencyStack.add(depKey);
			} else {
				this.dependencyStack.add(depKey);
			}
		}
		this.setDependenciesFound();
	}

	
	
	public List<String> getParents() {
		return this.parentList;
	}
	
	/**
	 * Duplicate keys are ignored, and order of first insertion is kept.
	 */
	public void addParent(String parentKey) {
		if (!this.parentList.contains(parentKey)) {
			this.parentList.add(parentKey);
		}
	}
	
	public boolean hasParent (String parentKey) {
		return this.parentList.contains(parentKey);
	}

	public List<String> getParentComponents() {
		return this.parentComponentList;
	}
	
	public void addParentComponent(String componentKey){
		if (!this.parentComponentList.contains(componentKey)) {
			this.parentComponentList.add(componentKey);
		}
	}
	

	public LinkedList<String> getTopLevelDependencyStack() {
		return this.topLevelDependencyStack;
	}
	
	/**
	 * An existing key keeps its place here, whereas mergeIntoDependencyStack moves it to the end.
	 */
	public void addDependencyToTopLevelStack(String depKey) {
		if (!this.topLevelDependencyStack.contains(depKey)) {
			this.topLevelDependencyStack.add(depKey);
		}
	}

   /**
    * Joins the parents with commas and no spaces, in insertion order: [x,y] gives "x,y". An empty
    * list gives "".
    */
   public String getParentListString() {
	  String pList = "";
	  Iterator<String> pItr = this.parentList.iterator();
	  while (pItr.hasNext()) {
		  pList = pList.concat(pItr.next());
		  if (pItr.hasNext()) {
			  pList = pList.concat(",");
		  }
	  }
	  return pList;
   }

}
