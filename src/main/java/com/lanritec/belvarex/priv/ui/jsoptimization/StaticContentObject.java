package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

/**
 * Holds one static text file with its original and minified source, priority flags and size data.
 * getIsMiddle never reports true while the top flag is set.
 */
public class StaticContentObject
{
  
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentObject.java 0 2019-10-10 14:59:51Z - $");
  
  private String fileName;             //Name of the file without extension like myfile
  private String fileExtension;        //Extension of the file like js or html
  private String fileSource;           //Actual file contents that need to be minified
  private String compressedFileSource; //Minified file contents
  private String applicationName;      //Appliction to which the file belongs to
  private String objClass;             //Class name of the rule 
  private long fileSourceSize;         //Size in bytes of fileSource string
  private boolean isTop;               //Indicates that this file is part of top priority static content
  private boolean isMiddle;            //Indicates that this file is part of middle priority static conetnt.
  private boolean isOfflineOnly;       //Indiates if the file is a part of offline resources
  private String fileSizeAndGzipForString; //File size and gzip size as a string
  private String errorInfo;            //Error info of the file, empty if none
  private boolean isCompacted;
  private int precedence;
  
  //Constructor to create new StaticContentObject object.
  public StaticContentObject(String appName, String staticFileName, String extension, boolean bIsTop, boolean bIsMiddle){
    this.applicationName = appName;
    this.fileName = staticFileName;
    this.fileExtension = extension;
    this.isTop = bIsTop;
    this.isMiddle = bIsMiddle;
    this.isOfflineOnly = false;
    this.objClass = "Rule-File-Text";
    // Starts as an empty string so hasErrorInfo can call isEmpty without a null check; a later
    // setErrorInfo(null) would make it throw.
    this.errorInfo = "";
    this.fileSourceSize = 0L;
  }
  
  //Helper Methods
  
  //To get app name for current file
  public String getApplicationName(){
    return applicationName;
  }
  
  //To get file name of the file
  public String getFileName(){
    return fileName;
  }

  //To get the extension of the file
  public String getFileExtension(){
    return fileExtension;
  }

  //To get the object class name for this rule file
  public String getObjClass(){
    return objClass;
  }

  //To get if this direct file is part of the top files
  public boolean getIsTop(){
    return isTop;
  }
  
  //To set the top priority flag for this file
  public void setIsTop(boolean bIsTop){
    this.isTop = bIsTop;
  }
  
  //To get if this direct file is part of the middle files
  public boolean getIsMiddle(){
    // Top wins over middle: a file flagged both ways is reported only as top, and the stored
    // middle flag is kept unchanged.
    if(getIsTop())
      return false;
      
    return isMiddle;
  }

  //To set the middle priority flag for this file
  public void setIsMiddle(boolean bIsMiddle){
    this.isMiddle = bIsMiddle;
  }
  
  //Read cached file size in bytes
  public long getInternalFileSize(){
    return fileSourceSize;
  }
  
  //To store file contents
  public void setFileSource(String fileSrc) {
    this.fileSource = fileSrc;
    // The cached size is refreshed only here, so it follows the last setFileSource call and is 0
    // for null or empty source.
    this.fileSourceSize = this.getCalculatedFileSize();
  }
  
  //To get file contents
  public String getFileSource(){
    return fileSource;
  }
  
  //Set the minified file contents
  public void setCompressedFileSource(String compressedFileSource) {
    this.compressedFileSource = compressedFileSource;
  }
  
  //Get the compressed file contents i.e. minified file contents
  public String getCompressedFileSource(){
    return compressedFileSource;
  }
  
  //To get file name inside map.
  public String getMapKey(){
    // The key is lower-cased, so names that differ only in case map to the same entry. Example:
    // app "App", name "Foo", extension "JS" gives "app!foo!js".
    String mapKeyName = this.applicationName.concat("!").concat(this.fileName).concat("!").concat(this.fileExtension);
    mapKeyName = mapKeyName.toLowerCase();
    return mapKeyName;
  }
  
  // to get the full file path
  public String getFullFilePath(){
    // Also lower-cased. Example: app "App", name "Foo", extension "JS" gives "app/foo.js".
    String mapPathName = this.applicationName + "/" + this.fileName + "." + this.fileExtension;
    mapPathName = mapPathName.toLowerCase();
    return mapPathName;
  }
  
  //To get if this direct file is part of offline resources
  public boolean getIsOfflineOnly(){
    return isOfflineOnly;
  }
  
  //To set the isOfflineOnly flag
  public void setIsOfflineOnly(boolean bIsOfflineOnly){
    this.isOfflineOnly = bIsOfflineOnly;
  }
  
  // To get if this direct file is part of the total compacted files
  public boolean getIsCompacted(){
    return isCompacted;
  }
  
  // To set the total compacted flag for this file
  public void setIsCompacted(boolean bIsCompacted){
    this.isCompacted = bIsCompacted;
  }

  // To get file size and gzip for string
  public String getFileSizeAndGzipForString() {
    return fileSizeAndGzipForString;
  }
  
  // To set file size and gzip for string
  public void setFileSizeAndGzipForString(String fileSizeAndGzipForString) {
    this.fileSizeAndGzipForString = fileSizeAndGzipForString;
  }
  
  // check file  has Error Info
  public boolean hasErrorInfo() {
    return (errorInfo.isEmpty() ? false : true);
  }
  
  // Get error Info of file
  public String getErrorInfo() {
    return errorInfo;
  }
  
  // Set error Info of the file
  public void setErrorInfo(String errorInfo) {
    this.errorInfo = errorInfo;
  }
  
  // Get Precedence of the file
  public int getPrecedence() {
   return precedence;
  }
  // Set Precedence of the file
  public void setPrecedence(int precedence) {
    this.precedence = precedence;
  }
  
  //To get Gzip bytes of string
  private long getGzipBytesForString(String str){
    // Returns 0 for null or empty input and also when an IOException is caught, so 0 does not
    // always mean empty.
    long bytes = 0;
    if (str == null || str.length() == 0) {
      return bytes;
    }
    ByteArrayOutputStream out; 
    try {
      //ByteArrayOutputStream is an automatically growing byte array
      out = new ByteArrayOutputStream(str.length());
      
      GZIPOutputStream gzip = new GZIPOutputStream(out);
      
      //Write String as byte array in GZIPOutputStream
      gzip.write(str.getBytes());
      // The stream must be closed before reading the buffer, because close writes the remaining
      // compressed data and the gzip trailer.
      gzip.close();
      //converting output stream into byte array
      byte[] compressedBytes = out.toByteArray();
      //finding byte array length and assigning it to gzipBytes
      bytes = compressedBytes.length;
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bytes;
  }//end getGzipBytesForString
  
 //To get Gzip of un-min file
  public long getGzipBytes(){
   return getGzipBytesForString(fileSource);
  }//end getGzipBytes
 
 //To get Gzip of min file
  public long getCompressedGzipBytes(){
    return getGzipBytesForString(compressedFileSource);
  }
 
 //To get Size of un-min file
  public long getCalculatedFileSize() {
    long returnSize = 0;

    try {
      // Null and empty source both give 0, matching the starting value of the cached size.
      if (fileSource != null && fileSource.equals("") == false) {
        byte[] fileByteArray = fileSource.getBytes("UTF-8");
        returnSize = fileByteArray.length;
      }
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }

    return returnSize;
  }
  
  //To get Size of min file
  public long getCalculatedCompressedFileSize(){
    
    long returnSize = 0;

    try {
      // Measures the minified text in UTF-8 bytes; nothing caches this result.
      if (compressedFileSource != null && compressedFileSource.equals("") == false) {
        byte[] fileByteArray = compressedFileSource.getBytes("UTF-8");
        returnSize = fileByteArray.length;
      }
    } catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }

    return returnSize;
  }
  
  //To convert size of the min and un-min file to string to get it as a Human-readable File Size
  public String getDisplayableFileSize(long bytes, boolean si) {
      int unit = si ? 1000 : 1024;
      if (bytes < unit) return bytes + " B";
      // Picks the largest unit power not above the value. Example: 1500 with si gives exp 1, so
      // "1.5 kB"; 2048 without si gives "2.0 KiB".
      int exp = (int) (Math.log(bytes) / Math.log(unit));
      // exp must be 1 to 6 to index the prefix string; values below the unit have already
      // returned.
      String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
      return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
  }
}
