/*
 * Keeps almost every field of a rule archive's information as strings in one ordered map, so
 * getters, setters, dumpInfo and serialization all work through the same entries. Only the ABV
 * ruleset context and the export metadata are separate fields. Getters go through get, which turns
 * a missing entry into an empty string, and setters go through put, where null removes the entry.
 * Custom writeObject and readObject carry the map, create date and synchronizable flag across
 * serialization, because those fields sit in the superclass.
 */
package com.lanritec.belvarex.deploy.internal.archive.info;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.IExportMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information of a rule archive (PAR): the product, ruleset and creator fields kept in the info
 * map (the entries an archive's manifest shows), the instance count, the ABV ruleset context and
 * the export metadata. The archive stores it as META-INF/info.ser (Java serialization).
 */
public class ParInfo extends ImportableInfoAbstract implements ArchiveInfo, Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Fixed at 1, so stored entries stay readable while this class's serial form stays compatible;
     * readParInfo treats an InvalidClassException as an older form.
     */
    private static final long serialVersionUID = 1L;

    static final String INSTANCE_COUNT = "Instance Count";
    static final String FILE_LABEL = "Label";
    static final String INSTALL_ACTIVITY = "Install Activity";
    static final String PRODUCT_KEY = "Product Key";
    static final String PRODUCT_NAME = "Product Name";
    static final String PRODUCT_VERSION = "Product Version";
    static final String PRODUCT_TYPE = "Product Type";
    static final String PRPC_VERSION = "PRPC Version";
    static final String READ_ME = "ReadMe";
    static final String SYNCHRONIZABLE = "Synchronizable";
    static final String EXPORT_TIME = "Export-Time";

    private Map mABVRulesetContext;
    private IExportMetadata mExportMetadata;

    public ParInfo()
    {
        super();
        // Insertion-ordered, so dumpInfo lists entries in the order they were first set; the
        // instance count set below comes first.
        mArchiveProperties = new LinkedHashMap<String, String>();
        mImportableType = ARCHIVE_TYPE_PAR;
        // A new info starts at 0, while a missing or unparsable count reads as -1.
        setInstanceCount(0);
    }

    private String get(String aKey)
    {
        String value = mArchiveProperties.get(aKey);
        // Getters therefore never return null; for example, getProductName on an info without that
        // entry gives "".
        return value == null ? "" : value;
    }

    private void put(String aKey, String aValue)
    {
        // Setting null removes the key instead of storing it, so dumpInfo never prints a null
        // value.
        if (aValue == null)
            mArchiveProperties.remove(aKey);
        else
            mArchiveProperties.put(aKey, aValue);
    }

    @Override
    public String getProductCreateDate()
    {
        // The superclass value wins when non-empty; otherwise the value comes from the map, for
        // example one restored with the serialized entries.
        String date = super.getProductCreateDate();
        return date.isEmpty() ? get(MANIFEST_ENTRY_CREATE_DATE) : date;
    }

    @Override
    public void setProductCreateDate(String createDate)
    {
        super.setProductCreateDate(createDate);
        // Copies the value as the superclass stored it, so the map and the superclass field agree.
        put(MANIFEST_ENTRY_CREATE_DATE, super.getProductCreateDate());
    }

    @Override public String getFileLabel() { return get(FILE_LABEL); }
    @Override public String getInstallActivity() { return get(INSTALL_ACTIVITY); }
    @Override public String getOperatorName() { return get(MANIFEST_ENTRY_OPERATOR); }
    @Override public String getProductKey() { return get(PRODUCT_KEY); }
    @Override public String getProductName() { return get(PRODUCT_NAME); }
    @Override public String getProductPatchVersion() { return get(PATCH); }
    @Override public String getProductType() { return get(PRODUCT_TYPE); }
    @Override public String getProductVersion() { return get(PRODUCT_VERSION); }
    /**
     * Unlike the named getters, this returns null for a missing field.
     */
    @Override public String getProperty(String field) { return mArchiveProperties.get(field); }
    @Override public String getPRPCVersion() { return get(PRPC_VERSION); }
    @Override public String getReadMe() { return get(READ_ME); }
    @Override public String getRuleSet() { return get(RULESET); }
    @Override public String getRuleSetVersion() { return get(RULESET_VERSION); }
    /**
     * Reads the map entry, which setSynchronizable keeps in step with the field; a missing entry
     * reads as false.
     */
    @Override public boolean isSynchronizable() { return Boolean.parseBoolean(get(SYNCHRONIZABLE)); }

    @Override public void setFileLabel(String fileLabel) { put(FILE_LABEL, fileLabel); }
    @Override public void setInstallActivity(String installActivity) { put(INSTALL_ACTIVITY, installActivity); }
    @Override public void setOperatorName(String operatorName) { put(MANIFEST_ENTRY_OPERATOR, operatorName); }
    @Override public void setProductKey(String productKey) { put(PRODUCT_KEY, productKey); }
    @Override public void setProductName(String productName) { put(PRODUCT_NAME, productName); }
    @Override public void setProductPatchVersion(String productPatchVersion) { put(PATCH, productPatchVersion); }
    @Override public void setProductType(String productType) { put(PRODUCT_TYPE, productType); }
    @Override public void setProductVersion(String productVersion) { put(PRODUCT_VERSION, productVersion); }
    @Override public void setProperty(String field, String value) { put(field, value); }
    @Override public void setPRPCVersion(String version) { put(PRPC_VERSION, version); }
    @Override public void setReadMe(String readMe) { put(READ_ME, readMe); }
    @Override public void setRuleSet(String ruleSet) { put(RULESET, ruleSet); }
    @Override public void setRuleSetVersion(String version) { put(RULESET_VERSION, version); }

    @Override
    public void setSynchronizable(boolean isSynchronizable)
    {
        mIsSynchronizable = isSynchronizable;
        // Both the field and the map entry are set, so the flag shows in dumpInfo and travels with
        // the serialized map.
        put(SYNCHRONIZABLE, String.valueOf(isSynchronizable));
    }

    /** Writes the info map as "key: value" lines. */
    @Override
    public void dumpInfo(OutputStream out)
    {
        // An autoflushing PrintStream over the caller's stream; the stream is flushed but not
        // closed.
        PrintStream ps = new PrintStream(out, true);
        for (Map.Entry<String, String> entry : mArchiveProperties.entrySet())
            ps.println(entry.getKey() + ": " + entry.getValue());
        ps.flush();
    }

    @Override
    public int getInstanceCount()
    {
        try
        {
            // A missing entry (read as "") or one that is not a number gives -1.
            return Integer.parseInt(get(INSTANCE_COUNT));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    @Override public void setInstanceCount(int count) { put(INSTANCE_COUNT, String.valueOf(count)); }

    @Override
    public int incrementInstanceCount()
    {
        // A negative or unknown count restarts from 0; for example, -1 becomes 1 and 5 becomes 6.
        int count = Math.max(getInstanceCount(), 0) + 1;
        setInstanceCount(count);
        return count;
    }

    @Override public Map getABVRulesetContext() { return mABVRulesetContext; }
    @Override public void setABVRulesetContext(Map contextMap) { mABVRulesetContext = contextMap; }
    @Override public IExportMetadata getExportMetadata() { return mExportMetadata; }
    @Override public void setExportMetadata(IExportMetadata exportMetadata) { mExportMetadata = exportMetadata; }

    @Override
    public void setExportTime(Date exportDate)
    {
        // A null date removes the entry; otherwise the date's epoch milliseconds are stored as the
        // superclass's formatted text.
        put(EXPORT_TIME, exportDate == null ? null : formatDate(exportDate.getTime()));
    }

    // The info map and create date live in the (not serializable) superclass: written here.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Writes this class's own fields (ABV ruleset context and export metadata) first;
        // readObject must read in the same order.
        out.defaultWriteObject();
        // Written as a HashMap copy, so after a read the entry order follows that map's iteration,
        // not the original insertion order.
        out.writeObject(new HashMap<String, String>(mArchiveProperties));
        out.writeObject(mCreateDate);
        out.writeBoolean(mIsSynchronizable);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mArchiveProperties = new LinkedHashMap<String, String>((Map<String, String>) in.readObject());
        // The three values are read in the order writeObject wrote them: map, create date, flag.
        mCreateDate = (String) in.readObject();
        mIsSynchronizable = in.readBoolean();
        // Set explicitly because superclass fields are not restored from the stream.
        mImportableType = ARCHIVE_TYPE_PAR;
    }
}
