package com.lanritec.belvarex.priv.ui.jsoptimization;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds a file's name, priority flags and precomputed sizes. getIsMiddle never reports true while
 * the top flag is set.
 */
public class StaticFileContentObject {
	  
	  public static final String VERSION =
	    ModuleVersion.register("$Id: StaticFileContentObject.java 0 2019-10-10 14:59:51Z - $");
	  
	  private String fileName;			//Name of the file like myfile.js
	  private boolean isTop;			    //Indicates that this file is part of top priority resources
	  private boolean isMiddle;			//Indicates that this file is part of middle priority resources
	  private boolean isDepMap;			//Indicates that this file is part of the dependency map
	  private long fileSize;				//File size
	  private long gzipFileSize;			//Gzip file size
	  
	  //Constructor to create new StaticFileContentObject object.
	  public StaticFileContentObject(String staticFileName,boolean bIsTop,boolean bIsMiddle,
	                                 long nFileSize,long nGzipFileSize) {
	    this.fileName = staticFileName;
	    this.isTop = bIsTop;
	    this.isMiddle = bIsMiddle;
	    this.isDepMap = false;
	    this.fileSize = nFileSize;
	    this.gzipFileSize = nGzipFileSize;
	  }
      
	  //Constructor to create new StaticFileContentObject object of the files which are in dependency map
	  public StaticFileContentObject(String staticFileName,boolean bIsDepMap) {
      this.fileName = staticFileName;
      this.isTop = false;
      this.isMiddle = false;
      this.isDepMap = bIsDepMap;
      this.fileSize = 0;
      this.gzipFileSize = 0;
    }
	  //To get file name of the file
	  public String getFileName(){
	    return fileName;
	  }
	  //To get if this direct file is part of the top files
	  public boolean getIsTop(){
	    return isTop;
	  }
	  
	//To get if this direct file is part of the middle files
    public boolean getIsMiddle(){
        // Top wins over middle, so a file flagged both ways counts only as top.
        if(getIsTop())
          return false;  
        return isMiddle;
    }
    
  //To get if this direct file is part of the dep map files
      public boolean getIsDepMap(){
        return isDepMap;
    }
	  
	  //To get file size of the file
	  public long getFileSize() {
	    return this.fileSize;
	  }
	  
	//To get gzip file size of the file
	  public long getGzipFileSize() {
	    return this.gzipFileSize;
	  }
	 
	  //To get the file size as human readable string
    public String getFileSizeAsDisplayString() {
      // Uses decimal units, so 1500 bytes is shown as "1.5 kB".
      return this.getDisplayableFileSize(fileSize, true);
    }
    
    //To get the gzip file size as human readable string
    public String getGzipFileSizeAsDisplayString() {
      return this.getDisplayableFileSize(gzipFileSize, true);
    }
    
    //To get File Sizes in Human-readable format.
    public String getDisplayableFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // Example: 2,500,000 bytes with si gives exp 2, so "2.5 MB"; values below the unit are
        // shown as plain bytes, such as "999 B".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
