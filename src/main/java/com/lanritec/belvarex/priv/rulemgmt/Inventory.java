package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The collection getters return raw TreeSets, so the element type depends on the getter.
 */
@SuppressWarnings("rawtypes")
public interface Inventory extends ImportableInventory
{
	static final String VERSION = ModuleVersion.register ("$Id: Inventory.java 206923 2016-08-04 17:49:28Z SamPoe $");


	/**
	 * These codes select how entries are mapped and ordered. The values are spaced by 100.
	 */
	static final int MAPORDER_NATURAL       = 100;
	static final int MAPORDER_DBUTIL        = 200;
	static final int MAPORDER_RULESMOVE     = 300;
	static final int MAPORDER_RULESETMAINT  = 400;

	/**
	 * These are the collection names accepted by getCollection(String).
	 */
	public static final String SET_REPURPOSED   		= "REPURPOSED";
	public static final String SET_DUPLICATED   		= "DUPLICATED";
	public static final String SET_AGED_DUPLICATED 		= "AGED_DUPLICATED";
	public static final String SET_LOCKED_UPDATES       = "LOCKED";
	public static final String SET_AGED_UPDATES			= "AGED";
	public static final String SET_UPDATES      		= "UPDATES";
	public static final String SET_INSERTS      		= "INSERTS";
	public static final String SET_NO_CHANGE    		= "NOCHANGE";
	public static final String SET_INTEGRATION_RESOURCE	= "INTEGRATION_RESOURCE";
	public static final String SET_DATA_INSTANCE		= "DATA_INSTANCE";
	public static final String SET_ALL		    		= "ALL";
	public static final String SET_LIBRARIES    		= "LIBRARIES";
	public static final String SET_OPERATORS    		= "OPERATORS";

	/**
	 * These are sort codes for getCollection(String, int). Ascending codes are even and the
	 * matching descending code is the next odd number. Value 1 is not used.
	 */
	public static final int ORDER_DEFAULT      = 0;
	public static final int ORDER_RULESET_ASC  = 2;
	public static final int ORDER_RULESET_DSC  = 3;
	public static final int ORDER_VERSION_ASC  = 4;
	public static final int ORDER_VERSION_DSC  = 5;
	public static final int ORDER_CLASS_ASC    = 6;
	public static final int ORDER_CLASS_DSC    = 7;
	public static final int ORDER_KEY_ASC      = 8;
	public static final int ORDER_KEY_DSC      = 9;
	public static final int ORDER_SELECTED_ASC = 10;
	public static final int ORDER_SELECTED_DSC = 11;
	public static final int ORDER_CATEGORY_ASC = 12;
	public static final int ORDER_CATEGORY_DSC = 13;

	/**
	 * This code follows the last sort code and selects the ordering used for deletes.
	 */
	public static final int DELETE_ORDER_DEFAULT = 14;

	/**
	 * This is the number of entries shown on one page of a paged listing.
	 */
	static final int PAGE_SIZE = 20;

	/**
	 * Adds the information in the params page to the inventory.
	 * @param p - a page of parameters
	 * @throws InvalidStreamError
	 */
	public void    add(final ClipboardPage p) throws InvalidStreamError;
	/**
	 * This removes every entry from the inventory.
	 */
	public void    clear();

	/**
	 * Checks whether the inventory contain a reference to an rule
	 * (ignores class).
	 * If more than one class exists, and that is important, use
	 * contains(String, Properties);
	 * @param key the key of an object.
	 * @return true if the file has an instance (non-rule) associated with this key.
	 * @exception none.
	 */
	public boolean contains(String key);

    /**
     * Checks whether inventory contains a particular instance.
     * @param key property reference (e.g. .RuleNmaeQualified)
     * @param ruleID the properties that identify the
     * <strong>INSTANCE</strong> to look for.
     * @return true if the inventory contains the instance.
     * @exception none.
     */
    public boolean contains(String key, Properties ruleID);
	/**
	 * This writes the instances to outStream. When verbose is true, the output includes more
	 * detail.
	 */
	public void    dumpInstances(java.io.OutputStream outStream, boolean verbose);
	/**
	 * This returns the instance for key without regard to class. Use the Properties overload when
	 * several classes share the key.
	 */
	public InventoryInstance get(String key);
  	public InventoryInstance get(String key, Properties ruleID);

	/**
	 * The "Contained" variants are listed separately from the plain getters.
	 */
	public TreeSet      getClasses();
	public TreeSet      getClassesContained();
  	public TreeSet      getDuplicates();
	public TreeSet      getCollectionForClass(String val);
	public TreeSet      getCollection(String collection);
	public TreeSet      getCollection(String collection, int order);
	public TreeSet      getCollection(String collection, int order, Map options);
	public TreeSet      getKeys();
	public TreeSet      getLibraries();
	/**
	 * This lists the prerequisites the inventory needs that are not present.
	 */
	public List         getMissingPrerequisites() 	throws InvalidStreamError;
	/**
	 * When ignoreCollisions is set, collisions do not count as missing. alternateRuleSets supplies
	 * extra rule sets to check against.
	 */
	public List         getMissingPrerequisites(final boolean ignoreCollisions,
			final ClipboardProperty alternateRuleSets)
	throws  PegaArchiveException;
	public TreeSet      getOverrides();
	public ClipboardPage getPropertyParams() 	throws InvalidStreamError;
	public TreeSet      getRuleSets();
	public TreeSet      getRuleSetsContained();
	public TreeSet      getRuleSetVersions() 		throws InvalidStreamError;
	public TreeSet      getRuleSetVersionsContained()
	throws InvalidStreamError;
	public List         getRuleSetVersionPreRequisites();
	public List         getRuleSetVersionPreRequisites(final boolean ignoreCollisions,
			final ClipboardProperty alternateRuleSets);
	public TreeSet      getVersionsOfRuleSet(String val) 	throws InvalidStreamError;
	public TreeSet      getVersionsOfRuleSetContained(String val) throws InvalidStreamError; 
	public TreeSet      getPxRuleSetNames();
	public TreeSet      getPxRuleSets();
	public TreeSet      getPxReferencingRuleSetNames();

	public boolean      hasOverrides();

	/**
	 * This reports whether any entry has the given InventoryInstance save mode.
	 */
	public boolean      hasSaveMode(int mode);
	public Iterator     iterator();

	/**
	 * These flags control how existing instances are treated: whether they are updated, updated
	 * even when equal, or duplicated when unrelated.
	 */
	public void            setOverwrite(
			boolean  isUpdate,
			boolean  updateIfEqual,
			boolean  duplicateUnrelated);

	public void		setSaveMode(int sm);
	/**
	 * This selects or deselects every entry that belongs to ruleSet.
	 */
	public void		setSelected(String ruleSet, boolean val);
	public void		setSelectedAll(final boolean val);
	public int		size();

	/**
	 * This is a representation of an instance in a PegaArchive.
	 *
	 */
	public static interface InventoryInstance extends ImportableInventoryInstance
	{
		/**
		 * These are the save modes. AGED and LOCKED use 21 and 22 as sub-states of UPDATE (2).
		 */
		static final int NOCHANGE     = 0;
		static final int INSERT       = 1;
		static final int UPDATE       = 2;
		static final int AGED         = 21;
		static final int LOCKED		  = 22;
		static final int DELETE       = 3;
		static final int INDB_NOACTION= 4;  //Exporting-active rule
		static final int BYPASS_UPDATE= 5;
		static final int BYPASS_DELETE= 6;

		/**
		 * DEFAULT has the same value as INSERT.
		 */
		static final int DEFAULT   = 1;

		/**
		 * These are the codes that getRuleAvailable returns.
		 */
		static final int IS_RULEAVAIL_NULL         = 0;
		static final int IS_RULEAVAIL_FINAL        = 1;
		static final int IS_RULEAVAIL_BLOCKED      = 2;
		static final int IS_RULEAVAIL_DELETED      = 3;
		static final int IS_RULEAVAIL_NODRAFTMODE  = 4;
		static final int IS_RULEAVAIL_YES          = 5;
		static final int IS_RULEAVAIL_NO           = 6;
		static final int IS_RULEAVAIL_WITHDRAWN    = 7;

		/**
		 * This is the result of validating an instance for a multi-tenant import.
		 */
		static enum MTValidationMode {
			CONFLICITING_ASSOCIATED_RULESET, //Next actions: Nothing, duplicate ruleset/ duplicate ruleset name in the archive
			CONFLICTING_WORKOBJECT, //Next actions: Nothing, import as archive and delete, it has to be fixed
			CONFLICTING_DUPLICATE_IN_OTHER_CONTEXT, //Next actions: The rule exists in another context(ruleset)
			ALLOWED_IN_MT; //Next actions:none

		};

		/**
		 * Gets the appliesTo information of the item.
		 * @return appliesTo.
		 * @exception none.
		 */

		public String          getAppliesTo();

		/**
		 * Gets the defining interface for the item.
		 * @return item as page.
		 * @exception none.
		 */

		public ClipboardPage  getAsPage();

		/**
		 * Gets the category (e.g., "property") of the item.
		 * @return category.
		 * @exception none.
		 */

		public String	     getCategory();

		/**
		 * Gets the comparisonCircumstance date (e.g. BusinessUnit.1234)
		 * of the item.
		 * @return circumstance date.
		 * @exception none.
		 */

		public long           getCircumstanceDate();

		/**
		 * Gets the circumstance date as a date.
		 * @return circumstance date as a date.
		 * @exception none.
		 */

		public Date           getCircumstanceAsDate();

		/**
		 * Gets the comparisonCircumstance date property name
		 * (e.g. pyEffectiveDate)
		 * of the item.
		 * @return circumstance date property.
		 * @exception none.
		 */

		public String  getCircumstanceDateProp();

		/**
		 * Gets the comparisonCircumstance property name
		 * (e.g. DataCircumstance)
		 * of the item.
		 * @return circumstance property.
		 * @exception none.
		 */

		public String getCircumstanceProp();

		/**
		 * Get circumstance defining field id (comparisonCircumstance)
		 * @return circumstance defining field id (comparisonCircumstance) of the item
		 */

		public String 	getCircumstanceType();

		/**
		 * Gets the comparisonCircumstance value (e.g. "Texas")
		 * of the item.
		 * @return circumstance value.
		 * @exception none.
		 */

		public String getCircumstanceVal();

		/**
		 * Gets the pxObjClass value for this item.
		 * @return class name.
		 * @exception none.
		 */

		public String getClassName();

		/**
		 * Gets the create date time of the item.
		 * @return Date of the item.
		 * @exception none.
		 */

		public Date getDateTime();

		/**
		 * Gets the update date time of the item
		 * @return Date of the item at the time of the update.
		 * @exception none.
		 */

		public Date	getSaveDateTime();



		/**
		 *  Gets the Name of the Embedded Jar associated with the item.
		 *
		 *  @return Jar Name
		 */
		public String	getEmbeddedJarName();

		/**
		 * This is the entry name of the instance inside the archive.
		 */
		public String 	getEntryName();

		/**
		 * Gets the instance name of the item.
		 * InsName in the database, which may be null for
		 * rules loaded from final archive
		 * @return Instance Name of the item.
		 */

		public String	getInsName();

		/**
		 * Gets the key of the item.
		 * @return key.
		 * @exception none.
		 */

	 	public String	getKey();



		/**
		 * Gets the override ruleSet to be used with an importable.
		 * @return the override ruleSet, or null if none set.
		 * @exception none.
		 */

		public String	getOverrideRuleSet();

		/**
		 * Returns the params string set by user.
		 */
		public String getParams();

		public ClipboardPage getPropertyParameters() throws InvalidStreamError;


		/**
		 * This returns a raw List of the rule set versions this instance requires.
		 */
		List getRequiresRuleSetVersions();

		/**
		 * Return whether this instance has SQL validations
		 * @return true if it has SQL validations
		 */
		boolean isAppBasedValidation();
		/**
		 * Gets the rule availability of the instance.
		 * @return one of the IS_RULEAVAIL_ values.
		 * @exception none.
		 */
		public int getRuleAvailable();

		/**
		 * This returns the text form of getRuleAvailable.
		 */
		public String getRuleAvailableString();

		/**
		 * This returns the start or end of the rule's availability window as a long, with a Date
		 * form alongside.
		 */
		public long  getRuleEnds();
		public Date  getRuleEndsAsDate();

		/**
		 * Gets the rule name of the item.
		 * @return rule.
		 * @exception none.
		 */

		public String	getRuleName();
		public String	getPyRuleName();
		public String   getPxRuleObjClass();
		public String   getPxInsIndexedClass();

		public String   getPxRuleSet();


		/**
		 * Gets the rule set name qualified for the item.
		 * @return ruleSet.
		 * @exception none.
		 */

		public String	getRuleSet();

		public String 	getRuleSetName();

		public String	getRuleSetVersion();

		public long getRuleStarts();

		public Date getRuleStartsAsDate();

		/**
		 * Gets the indx_RuleSetName of the item.
		 * @return ruleSet.
		 * @exception none.
		 */

		public String getPxRuleSetName();

		/**
		 * Gets the referencing ruleSet name of the item.
		 * @return ruleSet.
		 * @exception none.
		 */

		public String getPxReferencingRuleSetName();

		/**
		 * Gets the index count of the item.
		 * @return index count.
		 * @exception none.
		 */
		public int getPxIndexCount();

		/**
		 * Gets the indx_RuleSetVersion of the item.
		 * @return version.
		 * @exception none.
		 */

		public String getPxReferencingRuleSetVersion();

		/**
		 * Gets the item description.
		 * @return description.
		 * @exception none.
		 */

		public String getPxReferencingDescription();

		/**
		 * Gets the rule class name of the item.
		 * @return ruleClassName.
		 * @exception none.
		 */

		public String getPxRuleClassName();


		/**
		 * Gets the label of the item.
		 * @return label.
		 * @exception none.
		 */

		public String getPyLabel();


		/**
		 * This returns one of the NOCHANGE through BYPASS_DELETE codes.
		 */
		public int getSaveMode();

		/**
		 * Returns character representing the current save mode of the item.
		 * @return 'N' NOCHANGE, 'I' INSERT, 'U' UPDATE, 'D' DELETE,
		 * 'W' BYPASS_UPDATE, 'X' BYPASS_DELETE, or 'E' none.
		 * @exception none.
		 */

		public String	getSaveModeString();
		/**
		 * This returns the single-letter form of the save mode described for getSaveModeString.
		 */
		public char getSaveModeChar();

         /**
         * returns the Export Version status of the item
         * @returns status
         **/
		public int getStatus();

		/**
		 * Simple accessor to retreive the string representation of an item's status.
		 * @return formatted string version of status
		 */
		public String status();

		/**
		 * Gets updated operator name of this item.
		 * @return updated user.
		 * @exception none.
		 */
		public String	getUpdateOperator();

		/**
		 * Determines whether an rule has overrides.
		 * @return - whether an item has overrides.
		 */

		public boolean  hasOverride();



		/**
		 * Checks if the item is aged.
		 * @return true if the item is aged.
		 * @exception none.
		 */

		public boolean	isAged();

		/**
		 * Gets whether this item is based on another inventory item.
		 * @return true if based. false if a base item.
		 * @exception none.
		 */

		public boolean	isBasePage();

		/**
		 * Gets the attribute for bypassing deletion of this item.
		 * @return true if hit should be ignored.
		 * @exception none.
		 */

		public boolean	isBypassDelete();

		/**
		 * Gets the attribute for bypassing updates of this item.
		 * @return true if hit should be ignored.
		 * @exception none.
		 */

		public boolean	isBypassUpdate();

		/**
		 * This is true when the save mode is DELETE.
		 */
		public boolean 	isDelete();

		/**
		 * This is true for the first index item of its class in a sorted index collection.
		 */
		public boolean  IsFirstIndexForClass();
		/*
		 * Returns true for rules from final archive (unkey BLOB Inventory)
		 */
		public boolean isFinalRule();

		/**
		 * Checks if the item is locked.
		 * @return true if the item is locked.
		 * @exception none.
		 */

		public boolean	isLocked();

		/**
		 * Checks if the item is at indb noaction.
		 * @return true if the item is at indb noaction.
		 * @exception none.
		 */

		public boolean	isInDbNoAction();

		/**
		 * Checks if the item is at the insert state.
		 * @return true if the item is at insert state.
		 * @exception none.
		 */

		public boolean 	isInsert();

		/**
		 * Checks if the item is at no action state.
		 * @return true if the item is at noaction state.
		 * @exception none.
		 */

		public boolean 	isNoAction();

		/**
		 * Checks if the item's state is no change.
		 * @return true if the item's operation is no change.
		 * @exception none.
		 */

		public boolean isNoChange();

		/**
		 * Is it a template?
		 */

		public boolean isTemplate();

		/**
		 * Gets whether this item is an rule.
		 * @return true if an rule, false if not
		 * @exception none.
		 */

		public boolean isRule();

		/**
		 * Gets whether this item is Available.
		 * @return true if the rule is resolved.
		 * @exception none.
		 */

		public boolean isRuleResolved();



		/**
		 * Checks to see whether this item has been selected for processing.
		 * @return true if selected.
		 */

		public boolean	isSelected();

		/**
		 * Checks there is an update operation.
		 * @return true if isUpdate.
		 */

		public boolean isUpdate();

		/**
		 * Sets the override ruleSet to be used with an import.
		 * @param override ruleSet.
		 * @exception none.
		 */

		public void	setOverride(String override);

		/**
		 * @param sm - saveMode.
		 */

		public void	setSaveMode(int sm);

		/**
		 * Selects an item for processing.
		 * @param val true selects the item for import, false to not import
		 * @exception none.
		 */

		public void	setSelected(boolean val);

		/**
		 * Set status
		 * @param status rules's export version status
		 */
		public void setStatus(int status);

		/**
		 * This records the result of multi-tenant validation for the instance.
		 */
		void setMTValidationMode(MTValidationMode validationMode);

		MTValidationMode getMTValidationMode();

		/**
		 * This is the name of the database that holds the instance.
		 */
		String getDBName();

		/*
		 * @return true for last index item from sorted index collection
		 */
		boolean IsLastIndexForClass();







	}
}
