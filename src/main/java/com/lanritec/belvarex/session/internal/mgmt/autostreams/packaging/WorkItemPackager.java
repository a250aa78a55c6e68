/*
 * Packs one work object into the offline package by instance key and notes the key in the
 * packaged-worklist cache. The work object either comes from the constructor or is opened from the
 * database in packageComponent. Its JSON goes through the inherited packageData, which also
 * receives the compression settings. The item gets an embedded pySIIP page holding the object's
 * class, key and commit time. canProcess only checks that a key exists.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.packaging.ICache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class WorkItemPackager extends BaseComponentPackager{

    private static final String VERSION = ModuleVersion.register("$Id: WorkItemPackager.java 186639 2016-04-11 09:17:55Z devuser $");
    private String insKey;
    private ClipboardPage workObject;
    private static final String CATEGORY = "WORKITEM";

    /**
     * Stores the compression threshold and level in inherited fields for packageData to use.
     */
    public WorkItemPackager(String insKey, int minimumItemDataSizeThatRequiresCompression, int itemDataCompressionLevel){
    	this.insKey = insKey;
    	this.minimumItemDataSizeThatRequiresCompression = minimumItemDataSizeThatRequiresCompression;
    	this.itemDataCompressionLevel = itemDataCompressionLevel;
    }
    
    public WorkItemPackager(ClipboardPage clipboardpage, int minimumItemDataSizeThatRequiresCompression, int itemDataCompressionLevel){
        this.workObject = clipboardpage;
        // The key comes from the page's pzInsKey, so a page without one later fails canProcess.
        this.insKey = clipboardpage.getString("pzInsKey");
        this.minimumItemDataSizeThatRequiresCompression = minimumItemDataSizeThatRequiresCompression;
    	this.itemDataCompressionLevel = itemDataCompressionLevel;        
    }

    @Override
    public void packageComponent(){    	
        // Any exception, including a failed database open, is logged and swallowed; a failure
        // before the append leaves the package and the worklist cache unchanged.
        try
        {
        	// The work object is opened only when no page was supplied.
        	if (workObject == null)
        		workObject = getTools().getDatabase().open(insKey, false);
        	
            ClipboardPage offlineClipboard = getTools().findPage("OfflinePackage");
            ClipboardPage offlineItemsClipboard = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            // The JSON is taken with getJSON(false) and handed to packageData to fill this item's
            // data.
            packageData(offlineItemsClipboard,workObject.getJSON(false));
            offlineItemsClipboard.putString("pyCategory", WorkItemPackager.CATEGORY);
            offlineItemsClipboard.putString("pyKey", insKey);
            offlineItemsClipboard.putString("pyOperation", "add");

            // Assumes the new item already has a pySIIP page property to fill with the object's
            // metadata.
            ClipboardPage pySIIPClipboard = offlineItemsClipboard.getProperty("pySIIP").getPageValue();
            pySIIPClipboard.putString("pyCategory", WorkItemPackager.CATEGORY);
            pySIIPClipboard.putString("pyActualClass", workObject.getClassName());
            pySIIPClipboard.putString("pzInsKey", insKey);
            pySIIPClipboard.putString("pxObjClass", "Embed-SIIP");
            pySIIPClipboard.putString("pxUpdateDateTime ", workObject.getString("pxCommitDateTime"));

            offlineClipboard.putPage(".pyOfflineItems(<APPEND>)", offlineItemsClipboard);
            // Runs only after a successful append, so the cache lists only keys that were actually
            // packaged.
            recordWorkItem();
        }
        catch (Exception e) {
                oLog.error("WorkItem packaging failed " + insKey);
        }
    }

    /**
     * Add the packaged work item to the packaged worklist cache
     */
    private void recordWorkItem(){
        // The key is stored as both key and value, so the cache works as a set of packaged work
        // item keys.
        getWorkListCache().put(insKey, insKey);
    }

    private ICache getWorkListCache() {
    	// The cache belongs to the package runtime of the current thread's context, so this must
    	// run on the packaging thread.
    	IPRThread  iThread = (IPRThread)ThreadContainer.get();
    	IPackageRuntime packageRT = iThread.getPackageRuntimeContext();
    	return packageRT.getCacheManager().getCache("PACKAGED_WORKLIST");
    }

  /**
   * get key of the component
   *
   * @return Instance key of the component
   */
  public String getKey(){
    return insKey;
  }
  
  @Override
  public String getKeyWithCategory()
  {
	  return CATEGORY + "!" + this.getKey();
  }
  
  /**
   * Checks whether an instance key is set.
   *
   * @return true if the object can be packaged else false
   */
  public boolean canProcess(){
      // A null or empty key cannot be opened or packaged, so it is rejected here.
      if(StringUtils.isEmpty(insKey)) {
          return false;
      }
      return true;
  }
}
