package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;

/**
 * This class maintains message information from the PegaApplicationBundle.
 */

public class BundleInfo extends ImportableInfoAbstract 
{
    private static final String
    VERSION = ModuleVersion.register("$Id: BundleInfo.java 155019 2015-09-23 13:50:11Z ChrisBlake $");

    protected static final LogHelper oLog = new LogHelper(BundleInfo.class);
    
  
    public BundleInfo() 
    {
        // Application bundles default to not synchronizable; only the bundle file itself can turn
        // this on.
        mIsSynchronizable = false; // We default to not synchronizable.  The application bundle file needs to specifically set to being synchronizable.
        // Bundle files carry no properties of their own, so the Customer codeset defaults go in
        // first; a manifest loaded afterwards overwrites them.
        mArchiveProperties = new HashMap<String, String>(); // files in bundle don't come with anything
        mArchiveProperties.put("Pega-Codeset-Name",     CODESET_NAME_DEFAULT);//Customer
        mArchiveProperties.put("Pega-Codeset-Version",  getDefaultCustomerCodeSetVersion());
        mArchiveProperties.put("Pega-Codeset-Patch",    CODESET_PATCH_DEFAULT);
        
        // Type 2 maps to "ApplicationBundle" in getImportableTypeDesc, so the type must be set
        // before the description is stored.
        mImportableType = 2; // application bundle
        mArchiveProperties.put("Pega-Archive-Type", getImportableTypeDesc());
    }
    

    /**
     * load from a java util jar file manifest.
     */
    public BundleInfo(Manifest manifest)
    {
        // Defaults are set first so manifest attributes with the same name replace them.
        this();
        if ( manifest != null ){
            loadArchiveProperties(null, manifest.getMainAttributes());
            // Per-entry attributes are stored under "entryName-attribute", keeping them apart from
            // main attributes with the same name.
            Map<String, Attributes> entries = manifest.getEntries(); 
            for ( Map.Entry<String, Attributes> entry : entries.entrySet() ){
                String entryName = entry.getKey();
                loadArchiveProperties(entryName,entry.getValue());
            }
        }
    }
    
    
    /**
     * This method loads the InfoMap from the attributes of the java util jar file manifest.
     * For attributes of an entry, the key name is made to be a concatenation of attribute
     *    name and the entry name.  This key name style is used be the database upgrade 
     *    processing.
     */
    private void loadArchiveProperties(String aPrefix, Attributes aAttributes)
    {
        for ( Map.Entry attribute : aAttributes.entrySet() ){
            Name key = (Name) attribute.getKey();
            String attrName = key.toString();
            String attrValue = (String) attribute.getValue();
            // A null or empty prefix stores the attribute under its plain name, as a main
            // attribute.
            if ( (aPrefix != null) && (aPrefix.length() > 0) )  
            {
                attrName=StringUtils.concat(0, aPrefix,"-",attrName);
            }
            mArchiveProperties.put(attrName, attrValue);
        }
    }
    
    
    public String getCodeSetName()
    {
        return getCodeSetName(null);
    }

   
    public String getCodeSetVersion()
    {
        return getCodeSetVersion(null);
    }

  
    public String getCodeSetPatch()
    {
        return getCodeSetPatch(null);
    }

    
    public void setCodeSetPatch(boolean isPatch)
    {
        mArchiveProperties.put("Pega-Codeset-IsPatch", Boolean.toString(isPatch));
    }
    
    
    public String getCodeSetName(String aEntryName)
    {
        return getPropertyValue(aEntryName, "Pega-Codeset-Name");
    }

   
    public String getCodeSetVersion(String aEntryName)
    {
        return getPropertyValue(aEntryName,"Pega-Codeset-Version"); 
    }        
    

    public String getCodeSetPatch(String aEntryName)
    {
        return getPropertyValue(aEntryName, "Pega-Codeset-Patch");
    }   
        
    private String getPropertyValue(String aEntryName, String aPropertyName){

        String propertyValue = null;
        
    		// Looks up the entry-specific key first and falls back to the main attribute. The
    		// lookup joins with "/-", which matches stored keys only when the entry name ends in
    		// "/"; for example, entry "lib/" with "-" gives "lib/-Pega-Codeset-Name".
    		if( (aEntryName != null) && (aEntryName.length() > 0) )
            {
        		propertyValue = mArchiveProperties.get(StringUtils.concat(0, aEntryName,"/-",aPropertyName));
            }
            
      
            if (propertyValue == null)
            {
                    propertyValue = mArchiveProperties.get(aPropertyName);
            }
      
            // Returns null when neither key is present; callers must handle that.
            if(oLog.isDebugEnabled() && propertyValue == null )
                oLog.debug("Manifest does not contain attribute name: " +aEntryName + "-" + aPropertyName);
           
            return propertyValue;
    }    
    

    // if IsPatch is not set explicitly, a non-empty codeset patch means a patch
    public boolean isPatch() 
    {
        String isPatch = mArchiveProperties.get("Pega-Codeset-IsPatch");
        if (isPatch != null){
            return isPatch.equalsIgnoreCase("true");
        }
        // With no explicit IsPatch, a non-empty patch value counts as a patch; the empty default
        // means not a patch.
        return !getCodeSetPatch().isEmpty(); 
    }
        
  
    public Manifest getManifest()
    {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // The jar manifest format needs Manifest-Version in the main attributes, or the manifest
        // writes out no attributes.
        attributes.put(Name.MANIFEST_VERSION, "1.0");

        for (Map.Entry<String,String> entry : mArchiveProperties.entrySet()) {
            // Every stored key, including "entry-attribute" keys, is written as a main attribute;
            // a key that is not a valid attribute name is left out of the manifest.
            try {
                attributes.put(new Name(entry.getKey()), entry.getValue());
            } catch (IllegalArgumentException e) {
                if (oLog.isDebugEnabled())
                    oLog.debug("Manifest attribute name not valid, left out: " + entry.getKey());
            }
        }
        return manifest;
    }
    
    public String getOperatorName()
    {
        return getPropertyValue(null,"Operator");
    }

    
    public void setOperatorName(String aOpName)
    {
        Attributes attrs = new Attributes();
        attrs.put(new Name("Operator"), aOpName);
        loadArchiveProperties(null,attrs);
    }

    @Override
    public String getProductCreateDate() 
    {
        return getPropertyValue(null,"Product-Creation-Date");
    }
   
    
    @Override
    public void setProductCreateDate(long aDate)
    {
        super.setProductCreateDate(aDate);
        // The inherited field keeps only the formatted date; the manifest map needs its own copy
        // under Product-Creation-Date.
        updateWithProductCreateDate();
    }

    
    @Override
    public void setProductCreateDate(String aDate)
    {
        super.setProductCreateDate(aDate);
        updateWithProductCreateDate();
    }
  
    private void updateWithProductCreateDate()
    {
        Attributes attrs = new Attributes();
        attrs.put(new Name("Product-Creation-Date"), super.getProductCreateDate());
        loadArchiveProperties(null,attrs);
    }
    
    public String getName()
    {
        return getPropertyValue(null,"Name");
    }

    
    public void setName(String aName)
    {
        Attributes attrs = new Attributes();
        attrs.put(new Name("Name"), aName);
        loadArchiveProperties(null,attrs);
    }

    /**
     * Sets PAR migration process related parameters onto current Bundleinfo instance.
     * @param moveLog
     */
    
    public void setArtifactParameters(IMgmtLog moveLog) {

        // With no move log, the artifact fields are set to empty strings rather than left out, so
        // the keys are always present.
        mArchiveProperties.put("ArtifactType",
                (moveLog == null)? "" : moveLog.getLogPage().getString("pzExportOptions(ArtifactType)"));
        mArchiveProperties.put("ArtifactName",
                (moveLog == null)? "" : moveLog.getLogPage().getString("pzExportOptions(ArtifactName)"));
        mArchiveProperties.put("ArtifactVersion",
                (moveLog == null)? "" : moveLog.getLogPage().getString("pzExportOptions(ArtifactVersion)"));
    }
}
