/*
 * Packs one case type rule into the OfflinePackage page. A packager is built either from a case
 * page, taking the class name from its pzInsKey, or from a class name and purpose; in the second
 * case canProcess opens the RULE-OBJ-CASETYPE instance from the database. canProcess also looks up
 * the class group, so it has to run before packageComponent. packageComponent first has the
 * package runtime pack the referenced validate and when rules and any additional cases data page.
 * On a delta sync it then appends a remove item for the key, and it always ends by appending an
 * add item that holds the case page as JSON with a SIIP page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 *
 * <p>This class packages a case type</p>
 *
 */
public class CasePackager extends BaseComponentPackager {
  
    private static final String VERSION = ModuleVersion.register("$Id: CasePackager.java 186639 2016-04-11 09:17:55Z ChandraBaipalli $");

    public static final String CATEGORY = "RULE-OBJ-CASETYPE";
  
    public static final String PURPOSE = "pyPurpose";

    /**
     * Property name under which the SIIP page carries the case class group name.
     */
    public static final String CLASSGROUP = "pyNote";

    public static final String PY_ADDITIONAL_CASES_DATAPAGE = "pyAdditionalCasesDataPage";
    
    public static final String PY_OFFLINE_ATTACHMENTS_ENABLED = "pyOfflineAttachmentsEnabled";

    private String className;

    private String purpose;

    private ClipboardPage casePage;
    
    /**
     * Set by canProcess from the class definition; it stays null when canProcess has not run or
     * the class has no group.
     */
    private String classGroup;
    
  
    /**
     * Constructor
     *
     * @param className
     * @param purpose
     */
    public CasePackager(String className, String purpose) {
    	this.className = className;
    	this.purpose = purpose;
    }
    
	/**
	 * Example: a pzInsKey of "R C N" gives the class name "C" through getClassNameFromInsKey.
	 */
	public CasePackager (ClipboardPage casePage){
		super();
		this.casePage = casePage;
		this.className = getClassNameFromInsKey(this.casePage.getString(PZ_INSKEY));
	}
 
    /**
     * Process the case type
     *
     */
    @Override
    public void packageComponent() {
        // case includes when rules
    	getPackageRuntime().packageReferencedValidates(this.casePage);
    	getPackageRuntime().packageReferencedWhenRules(this.casePage);
	
		//Once we get the rules needs to be packaged, we can remove the pxRuleReferences from case page
    	this.casePage.remove(PX_RULEREFERENCES);
    	
    	
		ClipboardPage offlinePackagePage = getTools().findPage(ROOT_OFFLINEPACKAGE);
		
		
		//Check if Additional Cases datapage exists for this case type then package
		
		String additionalDP = getPackageRuntime().getOfflineUtils().getAdditionalCasesDataPageForCase(this.casePage.getString(PY_CLASSNAME));
		// A null or empty name means this case type has no additional cases page; otherwise the
		// runtime packs those cases, and the name is also written on the SIIP page below.
		if(additionalDP != null && !additionalDP.isEmpty()) {
			getPackageRuntime().packageAdditionalCases(additionalDP);
		}	
		
		//If Sync Operation, remove case from phone then add it again to sync.
		if(getPackageRuntime().isDeltaSync()) {
			//remove Main SIIP case
			ClipboardPage removeOfflineItemPage = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
			// On a delta sync the client's copy is removed first, so the add below replaces it;
			// the remove uses the same key, pxInsName, as the add.
			removeOfflineItemPage.putString(PY_CATEGORY, CATEGORY);
			removeOfflineItemPage.putString(PY_KEY, this.getKey());
			removeOfflineItemPage.putString(PY_OPERATION, OPR_REMOVE);
			offlinePackagePage.putPage(PY_OFFLINEITEMS_APPEND, removeOfflineItemPage);
		}
		ClipboardPage offlineItemPage = getTools().createPage(OFFLINEITEMS_CLASSNAME, PY_OFFLINEITEMS);
		offlineItemPage.putString(PY_CATEGORY, CATEGORY);
	    // The JSON is taken after pxRuleReferences has been removed, so the references are not
	    // part of the packed case data.
	    offlineItemPage.putString(PY_DATA, this.casePage.getJSON(false));
		offlineItemPage.putString(PY_KEY,this.casePage.getString(PX_INSNAME));
		offlineItemPage.putString(PY_OPERATION, OPR_ADD);	
		
	    ClipboardPage siipPage = offlineItemPage.getProperty(PY_SIIP).getPageValue();
		siipPage.putString(PY_ACTUALCLASS, this.className);
		siipPage.putString(PY_CATEGORY, CATEGORY);
		siipPage.putString(PZ_INSKEY, this.casePage.getString(PZ_INSKEY));
		siipPage.putString(PX_OBJCLASS, SIIP_CLASSNAME);
		siipPage.putString(PY_ADDITIONAL_CASES_DATAPAGE, additionalDP);
		siipPage.putString(PX_UPDATEDATETIME, this.casePage.getString(PX_UPDATEDATETIME));
		siipPage.putString(CLASSGROUP, this.classGroup);
		
		offlinePackagePage.putPage(PY_OFFLINEITEMS_APPEND, offlineItemPage);		
    }
    
  
    @Override
    public String getKey() {
    	
    	// Depends on casePage being set, either by the page constructor or by canProcess for the
    	// name-and-purpose constructor.
    	return this.casePage.getString(PX_INSNAME);
    }
    
    @Override
    public String getKeyWithCategory() {
        return CATEGORY + "!" + getKey();
    }
    
    @Override
    public boolean canProcess() {

		// The rule is opened only when the packager was built from a class name and purpose; blank
		// keys are logged and refused.
		if (this.casePage == null) {
			// lookup RULE-OBJ-CASETYPE
			if (this.purpose.trim().length()<=0 || this.className.trim().length()<=0) {
				oLog.error(ENGINE_API + "Keys for opening case rule invalid["+this.purpose + ", " +this.className+"]");
				return false;
			}

			// The rule is looked up by pxObjClass RULE-OBJ-CASETYPE, pyPurpose and pyClassName.
			StringMap keys = new HashStringMap();
			keys.putString(BaseComponentPackager.PX_OBJCLASS,
							CATEGORY);

			keys.putString(PURPOSE, this.purpose);
			keys.putString(BaseComponentPackager.PY_CLASSNAME, this.className);

			try {
				this.casePage = this.getTools().getDatabase().open(keys,
						false);
		
			} catch (DatabaseException de){
				// A failed open is logged and reported as false, so this packager is skipped.
				oLog.error(ENGINE_API + "Error opening case from DB for inputs["+this.purpose + ", " +this.className+"]"+de);
				return false;
			}

		}
		// The class group lookup runs for both constructors, and its name is written to the SIIP
		// pyNote property.
		ClassDefinition caseClsGrp = getTools().getDatabase().getClassDef(className).getClassGroup();
		if(caseClsGrp!=null) {
		  classGroup = caseClsGrp.getName();
		}
		return true;
	}
    
	private void packageCaseTypeRule() {
		
	}

}
