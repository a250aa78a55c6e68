package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

/**
 * This implementation of the StreamPackager handles the packaging of an HTML Section Rule Stream.
 */ 
public class SectionPackager extends StreamPackager {

    private final static String VERSION = ModuleVersion.register("$Id: SectionPackager.java 189300 2016-04-26 08:52:57Z devuser3 $");
 
    public static final String SECTION_OBJCLASS = "Rule-HTML-Section";
    
    public static final String SECTION = "section";
    
    /** This saves any HTML Section specific settings that were captured at save time. */
    private StringMap localSaveValuesMap= new HashStringMap();
    
    private boolean bChangeTrack;
    private String hash;
	private ParameterPage paramPage;
   
    /**
     * Construct an instance of the StreamPackager.
     * @param streamName the name of the HTML Section Stream to process.
     * @param contextPageRef key reference to the page where the packager should obtain contextual information (e.g. class name).
     * @param className the class of the rule
     * @param bChangeTrack change tracking flag passed on to the stream generation.
     */
    public SectionPackager(String streamName, String contextPageRef, String className, boolean bChangeTrack) {
        super(streamName, SECTION_OBJCLASS, contextPageRef, className, SECTION);        
        this.bChangeTrack = bChangeTrack;
    }
    
	/**
	 * A non-null hash marks a parameterized section, so the current parameters are copied at
	 * construction and replayed when the stream is built.
	 */
	public SectionPackager(String streamName, String contextPageRef, String className, boolean bChangeTrack, String hash) {
		this(streamName, contextPageRef, className, bChangeTrack);
		this.hash = hash;
		if(hash != null) {			
			preserveParamPage();
		}
	}

    /**
     * Obtains HTML source for this Section and appends it to the running clipboard list of HTML Sections.
     */
    public void packageComponent() {
        PublicAPI tools = getTools();
        // The item class comes from the context page, not from the className constructor argument.
        final String pxObjClass = contextPage.getString("pxObjClass");

		StringMap keys = new HashStringMap();
		keys.putString("pyStreamName", streamName);
		keys.putString("pxObjClass", streamObjClass);
		keys.putString("pyClassName", pxObjClass);
        
        
		// Restores the saved parameters and the hash before generation so the stream is rendered
		// with the same parameter values it was queued with.
		if(hash != null) {
			if(paramPage != null) {
		    	tools.getParameterPage().putAll(paramPage);
			}
			tools.putParamValue("pyParamHash",hash);
		}
		
        String stream = getStream(keys,bChangeTrack, true);
        
		if(hash != null) {
			// Cleared after generation so later streams on this thread do not pick up this hash
			// through updateHash.
			tools.putParamValue("pyParamHash","");
		}
		
		String pzInsKey = getInsKey(keys);		

		
		// Nothing is packaged if generation or instance key lookup fails, but the stream rule is
		// still registered below.
		if (stream != null && pzInsKey != null) {
			populateOfflineItems(stream, pzInsKey, pxObjClass);
		}

		getPackageRuntime().packageStreamRule(streamName, pxObjClass, SECTION_OBJCLASS);
    }
    

	@Override
	public String getKey() {
		// The hash is appended so the same section packaged with different parameters gets
		// distinct keys.
		if(hash != null)
			return (contextPage.getString("pxObjClass").toUpperCase() + "!" + streamName.toUpperCase() + "!" + hash);
		else
			return (contextPage.getString("pxObjClass").toUpperCase() + "!" + streamName.toUpperCase());
	}

	@Override
	public String getKeyWithCategory() {
		return (SECTION +"!"+ getKey());
	}

    
    /**
     * Holds the HTML Section specific save values obtained at Save. Specifically,
     * this captures the "add client-side validation" setting for the Action that
     * issued the Save.
     */
    public void preserveSaveValues() {
        // Save values exist only on StreamBuilderTools; with any other tools the map stays empty.
        if (getTools() instanceof StreamBuilderTools) {
            StreamBuilderTools tools = (StreamBuilderTools) getTools();

            putSaveValue("bClientValidation",tools.getSaveValue("bClientValidation"));
        }
    }
    
    private void putSaveValue(String key, String value) {
        // Null keys or values are dropped, so getSaveValues never holds a null entry for them.
        if (key != null && value != null) {
            localSaveValuesMap.put(key, value);
        }
    }
    
    /**
     * This implementation of the interface method returns captured settings used to
     * drive saves collected while processing the HTML Section. (#preserveSaveValues).
     * @see StreamPackager
     */
    public StringMap getSaveValues() {
        return localSaveValuesMap;
    }
    
    public boolean canProcess() {
    	// A hash already present in the parameter page is adopted before the base check, but only
    	// if none was supplied to the constructor.
    	updateHash();
    	return super.canProcess();
    }

	private void updateHash() {
		String paramHash = getTools().getParamValue("pyParamHash");
    	if(hash == null && ! StringUtils.isBlank(paramHash)) {
    		hash = paramHash;        		
    	}
	}
	
	private void preserveParamPage() {
		paramPage = getTools().getParameterPage().copyValues();
		
	}
}
