/*
 * Declares the contract for the collection that PegaArchive.getInventory returns. Callers add
 * clipboard pages, look entries up by a string key with optional Properties, select or deselect
 * entries, and read sorted summaries as raw TreeSets and Lists. Each entry is reached through the
 * nested InventoryInstance interface, which carries its own int codes. The outer int and String
 * constants give named values for map orders, set names, sort orders and a page size, but no
 * signature here ties a parameter to any of them. Several methods declare the checked
 * InvalidStreamError or PegaArchiveException, which callers must catch or declare.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Extends ImportableInventory, so an implementation must also provide that interface's members.
 * Every method here is implicitly public and abstract, and every field is implicitly public,
 * static and final.
 */
public interface Inventory extends ImportableInventory
{

    /**
     * Not a compile-time constant, because its value comes from ModuleVersion.register. That call
     * runs when the interface is initialized, for example on the first read of this field.
     */
    public static final String VERSION = ModuleVersion.register("$Id: Inventory.java 0 2019-10-10 14:59:48Z - $");

    /**
     * The checked InvalidStreamError is part of the signature, so every caller that adds a page
     * must catch or declare it.
     */
    public abstract void add(ClipboardPage clipboardpage)
        throws InvalidStreamError;

    public abstract void clear();

    /**
     * Looks an entry up by string key alone; the overload below takes an extra Properties
     * argument, and how it is used is left to the implementation.
     */
    public abstract boolean contains(String s);

    public abstract boolean contains(String s, Properties properties);

    public abstract void dumpInstances(OutputStream outputstream, boolean flag);

    /**
     * Returns the nested InventoryInstance type, through which callers reach per-entry data,
     * selection and save mode; what comes back for an unknown key is not fixed here.
     */
    public abstract InventoryInstance get(String s);

    public abstract InventoryInstance get(String s, Properties properties);

    /**
     * TreeSet is used raw here and in the getters below, so elements arrive as Object and need a
     * cast. The TreeSet type keeps them ordered and drops any element that compares equal to one
     * already held.
     */
    public abstract TreeSet getClasses();

    public abstract TreeSet getClassesContained();

    public abstract TreeSet getDuplicates();

    public abstract TreeSet getCollectionForClass(String s);

    public abstract TreeSet getCollection(String s);

    /**
     * The getCollection overloads add an int, and then a Map; no signature states which constants
     * the int accepts.
     */
    public abstract TreeSet getCollection(String s, int i);

    public abstract TreeSet getCollection(String s, int i, Map map);

    public abstract TreeSet getKeys();

    public abstract TreeSet getLibraries();

    /**
     * The two getMissingPrerequisites overloads declare different checked exceptions:
     * InvalidStreamError here, and PegaArchiveException for the flag-and-property form. Switching
     * from one to the other changes what a caller must catch.
     */
    public abstract List getMissingPrerequisites()
        throws InvalidStreamError;

    public abstract List getMissingPrerequisites(boolean flag, ClipboardProperty clipboardproperty)
        throws PegaArchiveException;

    public abstract TreeSet getOverrides();

    public abstract ClipboardPage getPropertyParams()
        throws InvalidStreamError;

    public abstract TreeSet getRuleSets();

    public abstract TreeSet getRuleSetsContained();

    public abstract TreeSet getRuleSetVersions()
        throws InvalidStreamError;

    public abstract TreeSet getRuleSetVersionsContained()
        throws InvalidStreamError;

    /**
     * Unlike getMissingPrerequisites, neither overload of getRuleSetVersionPreRequisites declares
     * a checked exception.
     */
    public abstract List getRuleSetVersionPreRequisites();

    public abstract List getRuleSetVersionPreRequisites(boolean flag, ClipboardProperty clipboardproperty);

    public abstract TreeSet getVersionsOfRuleSet(String s)
        throws InvalidStreamError;

    public abstract TreeSet getVersionsOfRuleSetContained(String s)
        throws InvalidStreamError;

    public abstract TreeSet getPxRuleSetNames();

    public abstract TreeSet getPxRuleSets();

    public abstract TreeSet getPxReferencingRuleSetNames();

    public abstract boolean hasOverrides();

    public abstract boolean hasSaveMode(int i);

    /**
     * Raw Iterator, so the caller must cast each element.
     */
    public abstract Iterator iterator();

    /**
     * Takes three unnamed booleans that the types cannot tell apart, so callers must keep the
     * argument order in step with the implementation.
     */
    public abstract void setOverwrite(boolean flag, boolean flag1, boolean flag2);

    public abstract void setSaveMode(int i);

    public abstract void setSelected(String s, boolean flag);

    public abstract void setSelectedAll(boolean flag);

    public abstract int size();

    /**
     * These are compile-time constants, so the compiler copies their values into classes that use
     * them; changing a value here means recompiling those classes. That holds for every int and
     * String constant in this file.
     */
    public static final int MAPORDER_NATURAL = 100;

    public static final int MAPORDER_DBUTIL = 200;

    public static final int MAPORDER_RULESMOVE = 300;

    public static final int MAPORDER_RULESETMAINT = 400;

    /**
     * The set names are plain Strings, so nothing in the type system stops an arbitrary String
     * being used where one of them is expected.
     */
    public static final String SET_REPURPOSED = "REPURPOSED";

    public static final String SET_DUPLICATED = "DUPLICATED";

    public static final String SET_AGED_DUPLICATED = "AGED_DUPLICATED";

    public static final String SET_LOCKED_UPDATES = "LOCKED";

    public static final String SET_AGED_UPDATES = "AGED";

    public static final String SET_UPDATES = "UPDATES";

    public static final String SET_INSERTS = "INSERTS";

    public static final String SET_NO_CHANGE = "NOCHANGE";

    public static final String SET_INTEGRATION_RESOURCE = "INTEGRATION_RESOURCE";

    public static final String SET_DATA_INSTANCE = "DATA_INSTANCE";

    public static final String SET_ALL = "ALL";

    public static final String SET_LIBRARIES = "LIBRARIES";

    public static final String SET_OPERATORS = "OPERATORS";

    /**
     * Sort orders come in pairs: each ascending value is even and its descending partner is one
     * higher, from RULESET at 2 and 3 up to CATEGORY at 12 and 13. The value 1 is unused.
     */
    public static final int ORDER_DEFAULT = 0;

    public static final int ORDER_RULESET_ASC = 2;

    public static final int ORDER_RULESET_DSC = 3;

    public static final int ORDER_VERSION_ASC = 4;

    public static final int ORDER_VERSION_DSC = 5;

    public static final int ORDER_CLASS_ASC = 6;

    public static final int ORDER_CLASS_DSC = 7;

    public static final int ORDER_KEY_ASC = 8;

    public static final int ORDER_KEY_DSC = 9;

    public static final int ORDER_SELECTED_ASC = 10;

    public static final int ORDER_SELECTED_DSC = 11;

    public static final int ORDER_CATEGORY_ASC = 12;

    public static final int ORDER_CATEGORY_DSC = 13;

    public static final int PAGE_SIZE = 20;

    /**
     * Per-entry contract returned by both get overloads. It extends ImportableInventoryInstance
     * and adds read accessors, state flags, setters for selection, save mode, status and override,
     * and the int codes at its end.
     */
    public static interface InventoryInstance extends ImportableInventoryInstance
    {

        /**
         * A nested enum is implicitly static, so it needs no enclosing instance.
         */
        public static enum MTValidationMode
        {
            CONFLICITING_ASSOCIATED_RULESET,
            CONFLICTING_WORKOBJECT,
            CONFLICTING_DUPLICATE_IN_OTHER_CONTEXT,
            ALLOWED_IN_MT;

            /**
             * Enum constructors are always private, so this explicit empty constructor changes
             * nothing.
             */
            private MTValidationMode()
            {
            }
        }


        public abstract String getAppliesTo();

        public abstract ClipboardPage getAsPage();

        public abstract String getCategory();

        /**
         * Returns a long, while getCircumstanceAsDate returns a Date; nothing in this interface
         * requires the two to agree.
         */
        public abstract long getCircumstanceDate();

        public abstract Date getCircumstanceAsDate();

        public abstract String getCircumstanceDateProp();

        public abstract String getCircumstanceProp();

        public abstract String getCircumstanceType();

        public abstract String getCircumstanceVal();

        public abstract String getClassName();

        public abstract Date getDateTime();

        public abstract Date getSaveDateTime();

        public abstract String getEmbeddedJarName();

        public abstract String getEntryName();

        public abstract String getInsName();

        public abstract String getKey();

        public abstract String getOverrideRuleSet();

        public abstract String getParams();

        /**
         * The only accessor in InventoryInstance that declares a checked exception.
         */
        public abstract ClipboardPage getPropertyParameters()
            throws InvalidStreamError;

        /**
         * Raw List, so each element needs a cast.
         */
        public abstract List getRequiresRuleSetVersions();

        public abstract boolean isAppBasedValidation();

        public abstract int getRuleAvailable();

        public abstract String getRuleAvailableString();

        public abstract long getRuleEnds();

        public abstract Date getRuleEndsAsDate();

        public abstract String getRuleName();

        public abstract String getRuleSet();

        public abstract String getRuleSetName();

        public abstract String getPxRuleObjClass();

        public abstract String getPxInsIndexedClass();

        public abstract String getRuleSetVersion();

        public abstract long getRuleStarts();

        public abstract Date getRuleStartsAsDate();

        public abstract String getPxRuleSetName();

        public abstract String getPxReferencingRuleSetName();

        public abstract int getPxIndexCount();

        public abstract String getPxReferencingRuleSetVersion();

        public abstract String getPxReferencingDescription();

        public abstract String getPxRuleClassName();

        public abstract String getPyLabel();

        public abstract String getPyRuleName();

        public abstract String getPxRuleSet();

        /**
         * Save mode can be read three ways, as an int, a String and a char; the interface does not
         * fix how they correspond.
         */
        public abstract int getSaveMode();

        public abstract String getSaveModeString();

        public abstract char getSaveModeChar();

        public abstract int getStatus();

        public abstract String getUpdateOperator();

        public abstract boolean hasOverride();

        public abstract boolean isAged();

        public abstract boolean isBasePage();

        public abstract boolean isBypassDelete();

        public abstract boolean isBypassUpdate();

        public abstract boolean isDelete();

        public abstract boolean isFinalRule();

        public abstract boolean isInDbNoAction();

        public abstract boolean isInsert();

        public abstract boolean isLocked();

        public abstract boolean isNoAction();

        public abstract boolean isNoChange();

        public abstract boolean isRule();

        public abstract boolean isRuleResolved();

        public abstract boolean isSelected();

        public abstract boolean isTemplate();

        public abstract boolean isUpdate();

        public abstract void setOverride(String s);

        public abstract void setSaveMode(int i);

        public abstract void setSelected(boolean flag);

        public abstract void setStatus(int i);

        public abstract String status();

        public abstract void setMTValidationMode(MTValidationMode mtvalidationmode);

        public abstract MTValidationMode getMTValidationMode();

        public abstract String getDBName();

        /**
         * These two names start with a capital letter; an implementation must match that spelling
         * exactly to override them.
         */
        public abstract boolean IsLastIndexForClass();

        public abstract boolean IsFirstIndexForClass();

        /**
         * Values 0 to 6 run consecutively, while AGED and LOCKED sit apart at 21 and 22. DEFAULT
         * below shares the value 1 with INSERT, so an int equal to 1 cannot show which of the two
         * was meant.
         */
        public static final int NOCHANGE = 0;

        public static final int INSERT = 1;

        public static final int UPDATE = 2;

        public static final int AGED = 21;

        public static final int LOCKED = 22;

        public static final int DELETE = 3;

        public static final int INDB_NOACTION = 4;

        public static final int BYPASS_UPDATE = 5;

        public static final int BYPASS_DELETE = 6;

        public static final int DEFAULT = 1;

        /**
         * The rule-availability codes run without gaps from 0 to 7.
         */
        public static final int IS_RULEAVAIL_NULL = 0;

        public static final int IS_RULEAVAIL_FINAL = 1;

        public static final int IS_RULEAVAIL_BLOCKED = 2;

        public static final int IS_RULEAVAIL_DELETED = 3;

        public static final int IS_RULEAVAIL_NODRAFTMODE = 4;

        public static final int IS_RULEAVAIL_YES = 5;

        public static final int IS_RULEAVAIL_NO = 6;

        public static final int IS_RULEAVAIL_WITHDRAWN = 7;
    }


}
