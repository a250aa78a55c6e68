/*
 * Holds the table metadata of a schema archive, a jar file that pairs classes with database
 * tables. It loads the archive from an existing file, or, when the file does not exist yet,
 * collects entries and writes them out on close. In read mode the constructor scans every jar
 * entry and routes each one into in-memory maps keyed by a schema key built from database, schema
 * and table names: the class-to-table properties, the external column mappings, the per-table XML,
 * the view ordering and the core class list. In write mode callers add entries through addSchema,
 * which fills the same inventory and maps, and close hands them to an inner builder that produces
 * one table definition per key plus class metadata. Lookups by class go through the inventory to
 * find the key, then to the metadata map.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.info.SarInfo;
import com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryImpl;
import com.lanritec.belvarex.deploy.internal.inventory.SchemaInventoryInstanceImpl;
import com.lanritec.belvarex.deploy.internal.util.NativeFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.deploy.internal.util.TableRemapUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.SchemaInventoryInstance;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.schemabuilder.AbstractSchemaBuilder;
import com.lanritec.belvarex.schemabuilder.StringBasedSchemaBuilder;
import com.lanritec.belvarex.schemabuilder.classmetadata.ExternalMapping;
import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.table.CorruptTableXmlException;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Reads and writes a schema archive.
 * 
 */
public class SchemaArchiveImpl extends ImportableAbstract implements ISchemaArchive
{
    private static final String VERSION = ModuleVersion.register("$Id: SchemaArchiveImpl.java 178003 2016-02-24 12:14:18Z exampleuser $");
    private static final long serialVersionUID = -6068149257709460835L;
    private static final LogHelper oLog = new LogHelper(SchemaArchiveImpl.class);
    /**
     * Classname to table map file name.
     */
    public static final String CLASS_TABLE_MAP = "META-INF/ClassTableMap.properties";

    /**
     * External class-to-table mapping information.
     */
    static final String CLASS_TABLE_EXT_MAPPING = "META-INF/ExternalMapping.properties";
    
    /**
     * Entry holding one view name per line; read into mViewOrdering, which is also handed to the
     * builder when writing.
     */
    private static final String VIEW_ORDERING_INFO_FILE = "META-INF/ViewOrdering.txt";
    /**
     * Entry listing core class names, one per line; merged into mCoreClasses on read.
     */
    private static final String CORE_CLASS_LIST_FILE = "META-INF/CoreClasses.txt";

    // These are where the properties exist in the map file
    private static final int DATABASE_NAME = 0;
    /**
     * Zero-based positions in the comma-separated value of each class-to-table map entry;
     * readInformation does not read position 1, and the view flag at position 4 is optional.
     */
    private static final int SCHEMA_NAME = 2;
    private static final int TABLE_NAME = 3;
    private static final int IS_VIEW = 4;

    /**
     * The archive file.
     */
    private IFileHolder mFile = null;
    /**
     * Inventory of the schema entries in the archive.
     */
    private transient SchemaInventoryImpl mSchemaInventory = new SchemaInventoryImpl();

    /**
     * Flag to keep track of whether this object has been closed or not. See {@link SchemaArchiveImpl#close()}.
     */
    private boolean mIsClosed = false;

    /**
     * Map of Database+TableName where is a superset of class names that are in table. This has nothing to do with the
     * actual filenames of data included in the archive.
     */
    private Map<String, Set<String>> mTableToClassesMap = new HashMap<>();

    /**
     * Map of schema key to its SchemaXMLHolder.
     */
    private Map<String, SchemaXMLHolder> mTableMetadata = new HashMap<>();

    /**
     * External mapping information read from the archive.
     */
    // Data Structure - Outer map is keyed off of class name, inner map is col name (key), and new table name (value).
    private Map<String, Map<String, String>> mExternalMappings = new HashMap<>();

    /**
     * This flag refers to if we want to write out the zip file or read it from an existing file.
     */
    private boolean mWrite = false;

    /**
     * Flag to keep track of whether the archive is corrupt.
     */
    private boolean mCorruptArchive = false;

    /**
     * Used for remapping table names to new names.
     */
    private TableRemapUtil mRemapUtil;

    /**
     * Names set by setViewOrdering, either from the view ordering entry on read or by a caller;
     * the builder created in close receives this list.
     */
    private List<String> mViewOrdering = new ArrayList<>();

    /**
     * Class names flagged as core, filled from the core class entry on read or by
     * checkForCoreClass on each add in write mode; each written class metadata records whether its
     * class is in this set.
     */
    private Set<String> mCoreClasses = new HashSet<>();

    /**
     * Keys of view definitions whose select element is empty. The list is non-null only while
     * initialize scans the jar, so validateXMLAndAddToMap records nothing at other times.
     */
    private List<String> mInvalidEntries = null;

    /**
     * Constructor that takes the file to be created or read.
     * 
     * @param aFile The file to create or read.
     */
    public SchemaArchiveImpl(File aFile)
    {
        // Wraps a local file; whether that file exists decides read or write mode in initialize.
        this(new NativeFileHolder(aFile));
    }

    /**
     * Constructor that takes a PRFile.
     * 
     * @param aFile File to create or read.
     */
    public SchemaArchiveImpl(PRFile aFile)
    {
        // Wraps a platform file handle in the same holder abstraction, so every constructor shares
        // initialize.
        this(new PRFileHolder(aFile));
    }

    /**
     * Constructor that takes a IFileHolder
     * 
     * @param file
     */
    public SchemaArchiveImpl(IFileHolder file)
    {
        // All constructors end here, so an existing archive is read in full during construction.
        initialize(file);
    }

    /**
     * Sets the mode from whether the file exists: a missing file means a new archive to be written
     * on close, and an existing one is read at once. openResourcesAfterActivation calls this
     * again, which is why it resets mIsClosed.
     */
    private void initialize(IFileHolder aFile)
    {
        mIsClosed = false;
        mFile = aFile;
        mWrite = !mFile.exists();

        if (!mWrite)
        {
            JarFile jarFile = null;

            // Created before the scan so validateXMLAndAddToMap can collect empty view keys. Their
            // removal waits until every entry is read, because a key's map line and its XML file
            // can come in either order.
            mInvalidEntries = new ArrayList<String>();
            try
            {
                // ** Read each entry of the archive into its respective data structure.
                try
                {
                    // Failing to open the jar aborts construction, whereas read failures for a
                    // single entry below are only logged.
                    jarFile = mFile.getJarFile();

                }
                catch (IOException e)
                {
                    oLog.error("Unable to read the schema archive.", e);
                    throw new PRRuntimeException("Unable to read the schema archive.", e);
                }

                Enumeration<JarEntry> jarEntries = jarFile.entries();

                while (jarEntries.hasMoreElements())
                {
                    JarEntry entry = jarEntries.nextElement();

                    try (InputStream in = jarFile.getInputStream(entry);)
                    {
                        // Entry names are compared exactly, so only the META-INF paths in the
                        // constants are recognised; any other name ending in .xml is treated as
                        // one table's schema.
                        if (entry.getName().equals(CLASS_TABLE_MAP))
                        {
                            readInformation(in);
                        }
                        else if (entry.getName().equals(CLASS_TABLE_EXT_MAPPING))
                        {
                            readExternalMappingInfo(in);
                        }
                        else if (entry.getName().endsWith(".xml"))
                        {
                            readSchema(in, entry.getName());
                        }
                        else if (entry.getName().equals(VIEW_ORDERING_INFO_FILE))
                        {
                            setViewOrdering(readStringListFile(in));
                        }
                        else if (entry.getName().equals(CORE_CLASS_LIST_FILE))
                        {
                            mCoreClasses.addAll(readStringListFile(in));
                        }
                        else
                        {
                            oLog.warn("Ignoring " + entry.getName());
                        }
                    }
                    catch (IOException e)
                    {
                        // An unreadable entry is skipped, and the rest of the archive still loads.
                        oLog.error("Unable to read file.", e);
                    }
                }
                // Removes every trace of a view that had no metadata, including the inventory
                // entry that the class map may have created before or after its XML was read.
                for (String key : mInvalidEntries)
                {
                    mSchemaInventory.remove(key);
                    mTableToClassesMap.remove(key);
                    mTableMetadata.remove(key);
                }
                // Nulled so later XML validation does not queue invalid keys outside this scan.
                mInvalidEntries = null;
            }
            finally
            {
                // Closed even when entry handling throws, for example when validateXMLAndAddToMap
                // raises a runtime exception for XML it cannot read.
                if (jarFile != null)
                {
                    try
                    {
                        jarFile.close();
                    }
                    catch (IOException e)
                    {
                        oLog.error("Unable to close file.", e);
                    }
                }
            }
        }
    }

    @Override
    public boolean isImportInProgress()
    {
        // Returns false for every call; this archive does not report an import as running.
        return false;
    }

    /**
     * Reads the class-to-table map and adds a schema entry for each class, trimming each value.
     * 
     * @param aIn
     *            - The input stream of the file to read information out of.
     * @throws IOException
     *             - If reading stops.
     */
    private void readInformation(InputStream aIn) throws IOException
    {
        Properties properties = new Properties();
        // Decoded as UTF-8, unlike the external mapping entry, which uses the byte-stream form of
        // Properties.load.
        properties.load(new InputStreamReader(aIn, StandardCharsets.UTF_8));
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            final String value = (String) entry.getValue();
            // Each value needs at least four comma-separated fields, or the indexing below throws.
            // For example, 'db1, x, sales, orders' yields database db1, schema sales, table
            // orders, and no view flag.
            String[] values = value.split(",");
            // The page describes one class-to-table pairing and is what addSchema records in the
            // inventory.
            ClipboardPage page = ClipboardPageFactory.acquire();
            page.putString("pxObjClass", "Data-Admin-DB-Table");
            page.putString("pyClassName", (String)entry.getKey());
            page.putString("pyDatabaseName", values[DATABASE_NAME].trim());
            page.putString("pyTableName", values[TABLE_NAME].trim());
            page.putString("pySchemaName", values[SCHEMA_NAME].trim());
            boolean isView = false;
            if (values.length > 4)
            {
                isView = Boolean.parseBoolean(values[IS_VIEW].trim());
            }
            // No XML is supplied here. The null metadata makes addSchema store an empty holder
            // only if the table's XML entry has not been read yet, and a later XML entry
            // overwrites that holder.
            addSchema(page, null, isView);
        }
        return;
    }

    private void readExternalMappingInfo(InputStream aIn)
    {
        try
        {
            final Properties properties = new Properties();
            // The byte-stream form of Properties.load reads ISO-8859-1.
            properties.load(aIn);

            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                final String key = (String) entry.getKey();
                final String val = (String) entry.getValue();
                // Keys are split at the first dot into class and column; for example,
                // 'Order.items=order_items' stores value order_items for column items of class
                // Order. Keys without a dot are skipped.
                int pos = key.indexOf('.');
                if (pos < 0)
                {
                    continue;
                }

                final String className = key.substring(0, pos);
                final String colName = key.substring(pos + 1);

                Map<String, String> mapClass = mExternalMappings.computeIfAbsent(className, __ -> new HashMap<>());

                mapClass.put(colName, val);
            }
        }
        catch (Exception e)
        {
            // Any failure only produces a warning; mappings stored before the failure stay in
            // mExternalMappings.
            oLog.warn(StringUtils.concat(0, "This schema archive contained an invalid '", CLASS_TABLE_EXT_MAPPING,
                    "' file -- if this application contains any embedded properties mapped from ",
                    "the class form, these properties will not be automatically resaved by the ",
                    "import process.  Instances of the affected top level classes should be resaved."), e);
        }
    }

    private void readSchema(final InputStream aIn, String aFileName) throws IOException
    {
        // With no stream, the entry is skipped and an error is logged.
        if (aIn == null)
        {
            oLog.error("A stream wasn't provided!");
            return;
        }
        try
        {
            // Read the whole stream into a buffer
            try (ByteArrayOutputStream byteArray = new ByteArrayOutputStream())
            {
                byte[] buffer = new byte[1024];

                int length;
                // Buffers the whole entry in 1 KB reads until the end of the stream.
                while ((length = aIn.read(buffer)) >= 0)
                {
                    byteArray.write(buffer, 0, length);
                }

                // Empty entries are skipped, so no key or metadata is recorded for them.
                if (byteArray.size() > 0)
                {
                    String schemaMetaData = byteArray.toString("UTF-8");
                    validateXMLAndAddToMap(schemaMetaData, aFileName);
                }
            }
        }
        finally
        {
            aIn.close();
        }
    }

    private List<String> readStringListFile(InputStream aIn) throws IOException
    {
        InputStreamReader isr = null;
        try
        {
            isr = new InputStreamReader(aIn);

            // Uses the platform default charset and returns one list element per line, with line
            // terminators removed.
            return CharStreams.readLines(isr);
        }
        finally
        {
            PRIOUtils.close(isr);
            PRIOUtils.close(aIn);
        }
    }

    private void validateXMLAndAddToMap(String aSchemaMetaDataXML, String fileName)
    {
        oLog.debug("Validating Schema XML: " + aSchemaMetaDataXML);
        // Parsing goes through the platform's table factory, and the Table it returns supplies the
        // schema key.
        TableFactory tableFactory = PRModulesProvider.get().getSchemaGeneration().getTableFactory();
        try
        {
            Table table = tableFactory.fromXML(aSchemaMetaDataXML);
            String schemaKey = getKeyFromTable(table);
            // A view whose XML has an empty select element carries no usable metadata. During
            // initialize its key is queued for removal, and nothing is stored for it.
            if (aSchemaMetaDataXML != null && (aSchemaMetaDataXML.contains("<select/>") || aSchemaMetaDataXML.contains("<select></select>")))
            {
                if (mInvalidEntries != null && !mInvalidEntries.contains(schemaKey)) {
                    mInvalidEntries.add(schemaKey);
                }

                oLog.warnForced("The VIEW definition for '" + schemaKey + "' will be ignored because it has no metadata.  Review the metadata permissions of this database object on the source system if this is not intentional.");

                return;
            }
            // Keeps both the parsed table and its source XML under the key, replacing any empty
            // holder added from the class map.
            mTableMetadata.put(schemaKey, new SchemaXMLHolder(table, aSchemaMetaDataXML));
        }
        catch (CorruptTableXmlException e)
        {
            oLog.error("Encountered Corrupt XML in archive", e);
            // The XML could not be parsed, so the key is recovered by scanning attribute text or
            // the file name. A placeholder holder then stands under that key, so lookups still
            // find it.
            String schemaKey = getKeyFromXMLWithoutParsing(aSchemaMetaDataXML, fileName);
            try
            {
                mTableMetadata.put(schemaKey, new SchemaXMLHolder("Corrupt XML"));
            }
            catch (SchemaGenerationException ex)
            {
                //This should never happen, but to be certain we catch the error in case it occurs.
                throw new IllegalStateException("TableFactory did not respond correctly to the Corrupt XML constant.", ex);
            }
            // Marks the archive corrupt, and logs the fatal message only for the first corrupt
            // entry.
            if (!mCorruptArchive)
            {
                mCorruptArchive = true;
                oLog.fatal("Invalid XML found in the import archive."
                        + "  Please install HotFix-3981 on the source system, and attempt to export the Product again.");
            }

        }
        catch (SchemaGenerationException e)
        {
            // Any other generation error aborts reading the whole archive.
            throw new PRRuntimeException("Failed to read archive XML", e);
        }
    }

    private String getKeyFromTable(Table table)
    {
        // A table without an override schema contributes an empty schema part to the key.
        return SchemaInventoryInstanceImpl.generateKey(table.getDatabaseName(), table.getOverrideSchema().orElse(""), table.getName());
    }

    private String getKeyFromXMLWithoutParsing(String xml, String fileName)
    {
        String dbName = attemptToReadXMLAttrWithoutParsing(xml, "databaseName");
        String schemaName = attemptToReadXMLAttrWithoutParsing(xml, "schemaName");
        String tableName = attemptToReadXMLAttrWithoutParsing(xml, "name");
        // When called from readSchema the name ends in .xml, so this strips the extension and
        // lowercases the rest.
        String fileNameWithoutExtension = fileName.toLowerCase().substring(0,fileName.lastIndexOf('.'));

        // Attribute values are used when both the database and table names are present; the schema
        // part may be empty.
        if (!dbName.isEmpty() && !tableName.isEmpty())
        {
            return SchemaInventoryInstanceImpl.generateKey(dbName, schemaName, tableName);
        }
        else if(Pattern.matches("\\A[a-z]*\\.[a-z]*\\.[a-z]*\\.[a-z]*\\z", fileNameWithoutExtension))
        {
           // Fallback for names made of exactly four dot-separated runs of the letters a-z. For
           // example, 'main.any.sales.orders.xml' gives database main, schema sales and table
           // orders, and the second part is ignored.
           String[] keyParts = fileNameWithoutExtension.split("\\.");
            return SchemaInventoryInstanceImpl.generateKey(keyParts[0], keyParts[2], keyParts[3]);
        }
        else
        {
            // When neither the attributes nor the file name yield a key, reading the archive
            // fails.
            throw new PRRuntimeException("Failed to determine schema key for " + fileName);
        }
    }

    private String attemptToReadXMLAttrWithoutParsing(String xml, String attributeName)
    {
        // Takes the text after the first attr=" and up to the next double quote, matching
        // case-sensitively; it returns an empty string when that text is absent.
        String formattedAttribute = attributeName + "=\"";
        if (!xml.contains(formattedAttribute))
        {
            return "";
        }
        int beginIndex = xml.indexOf(formattedAttribute) + formattedAttribute.length();
        int endIndex = xml.indexOf('\"', beginIndex);
        return xml.substring(beginIndex, endIndex);
    }

    /**
     * True once any XML entry failed to parse while reading; the keys of such entries hold
     * placeholder metadata.
     */
    public boolean isCorrupt()
    {
        return mCorruptArchive;
    }

    /**
     * Exports the current database definition of the page's table and adds it. A class already
     * listed under the page's key is ignored, and a failed or empty export adds nothing.
     */
    @Override
    public void addSchema(ClipboardPage aPage) throws PegaArchiveException
    {
        String tableName = aPage.getString("pyTableName");
        String schemaName = aPage.getString("pySchemaName");
        String databaseName = aPage.getString("pyDatabaseName");

        // Get the model table name from the page, falling back to the table name.
        String modelTableName = aPage.getString("pzModelTableName");
        // When a model table is given, it is passed to the export alongside the real table;
        // otherwise the table name itself is used.
        if (Strings.isNullOrEmpty(modelTableName))
        {
            modelTableName = tableName;
        }

        // In a multi-tenant system a trailing _tenantId is stripped, so the name passed to the
        // export carries no tenant suffix.
        modelTableName = removeTenantIDIfNeeded(modelTableName);

        String key = SchemaInventoryInstanceImpl.generateKey(aPage);
        Set<String> classList = mTableToClassesMap.get(key);
        if (classList == null)
        {
            // A new set is not put into the map here; the private addSchema stores the class under
            // the key.
            classList = new HashSet<>();
        }
        String className = aPage.getString("pyClassName");

        // The class is already recorded for this key, so there is nothing to do.
        if (!classList.add(className))
        {
            return;
        }

        String schemaXML = null;
        try
        {
            @SuppressWarnings("deprecation")
            SchemaChangeUtility scu = PRModulesProvider.get().getSchemaManagement().getSchemaChangeUtility();
            // Any export failure is only logged; schemaXML stays null, and the else branch below
            // reports the class as not exported.
            schemaXML = scu.exportTableToXML(databaseName, schemaName, tableName, modelTableName, true);
        }
        catch (Exception e)
        {
            oLog.error("Unable generate schema for " + className, e);
        }

        // A view whose definition came back without a select body is skipped entirely.
        if (schemaXML != null && (schemaXML.contains("<select/>") || schemaXML.contains("<select></select>")))
        {
            oLog.warnForced("Unable to extract VIEW definition for '" + tableName + "' in Database '" + databaseName
                    + "' -- possibly due to permissions.  The database metadata will not be "
                    + "exported -- review the database object permissions and modify if needed.");

            return;
        }

        if (!Strings.isNullOrEmpty(schemaXML))
        {
            try
            {
                addSchema(aPage, new SchemaXMLHolder(schemaXML), false);
            }
            catch (SchemaGenerationException e)
            {
                throw new PegaArchiveException(e);
            }
        }
        else
        {
            // Undoes the add above; this matters only when the set was already stored in the map.
            classList.remove(className);
            oLog.warnForced("Unable to export table metadata for class " + className);
        }
    }

    /**
     * Adds a schema entry to the archive.
     *
     * @param aPage          - The page that holds on to the class which connects to the table.
     * @param aSchemaMetadata - The table and schema information associated with the table in the repository.
     * @throws PegaArchiveException when something else goes wrong.
     */
    @Override
    public void addSchema(ClipboardPage aPage, String aSchemaMetadata) throws PegaArchiveException
    {
        try
        {
            // Wrapping the XML in a holder may fail with a generation error, which is passed to
            // the caller as an archive exception.
            addSchema(aPage, new SchemaXMLHolder(aSchemaMetadata), false);
        }
        catch (SchemaGenerationException e)
        {
            throw new PegaArchiveException(e);
        }
    }

    /**
     * Adds a schema entry to the archive.
     *
     * @param page
     * @param tableDef
     */
    public void addSchema(ClipboardPage page, Table tableDef)
    {
        // The view flag is taken from the table definition itself.
        addSchema(page, new SchemaXMLHolder(tableDef), tableDef.isView());
    }

    /**
     * Common path for every add, both from callers and from reading the class map. Null metadata
     * means the XML is expected from a separate archive entry.
     */
    private void addSchema(ClipboardPage aPage, SchemaXMLHolder aSchemaMetadata, boolean aIsView)
    {
        SchemaXMLHolder schemaHolder;
        if (aSchemaMetadata == null)
        {
            //In the case where you are importing and it is already in the archive, we don't need to have this data.
            try
            {
                schemaHolder = new SchemaXMLHolder("");
            }
            catch (SchemaGenerationException e)
            {
                // This path should never happen if there isn't something really wrong.
                throw new PRRuntimeException("Something went wrong trying to get an empty schema holder", e);
            }
        }
        else
        {
            schemaHolder = aSchemaMetadata;
        }
        // Once the archive is closed, adds are dropped with a warning; in write mode the file has
        // already been built by then.
        if (mIsClosed)
        {
            oLog.warnForced("Attempting to add to a schema archive that has already been closed.");

            return;
        }

        // Track the entry in the schema inventory.
        boolean isView = aIsView || schemaHolder.getTableDef().isView();
        // The key of the returned instance indexes both maps below.
        SchemaInventoryInstance instance = mSchemaInventory.add(aPage, isView);

        Set<String> classesSet = mTableToClassesMap.get(instance.getKey());
        if (classesSet == null)
        {
            classesSet = new HashSet<>();
        }

        classesSet.add(instance.getClassName());
        mTableToClassesMap.put(instance.getKey(), classesSet);

        checkForCoreClass(aPage);

        // The first metadata stored for a key wins. A different later XML for the same key is
        // logged and discarded, and a null one from the class map leaves the existing XML in
        // place.
        SchemaXMLHolder existingSchema = mTableMetadata.get(instance.getKey());
        if (existingSchema == null)
        {
            mTableMetadata.put(instance.getKey(), schemaHolder);
        }
        else
        {
            if (aSchemaMetadata != null && !Objects.equals(aSchemaMetadata.getTableXml(), existingSchema.getTableXml()))
            {
                oLog.warnForced("Ignoring Schema:\n" + aSchemaMetadata + "\nUsing Schema:\n" + existingSchema.getTableXml());
            }
        }
    }

    private void checkForCoreClass(ClipboardPage aClipboardPage)
    {
        // Applies only when writing: core status is looked up from the live class definitions,
        // whereas reading takes it from the core class entry.
        if (mWrite)
        {
            PRThread thread = ThreadContainer.get();
            Database database = thread.getDatabase();
            String className = aClipboardPage.getString("pyClassName");
            ClassDefinition cd = database.getClassDef(className);
            if (cd != null && cd.isCoreClass() && !mCoreClasses.contains(className))
            {
                mCoreClasses.add(className);
            }
        }
    }

    public IFileHolder getFile()
    {
        return mFile;
    }

    @Override
    public String getFileName()
    {
        String sFileName = "";

        if (mFile != null)
        {
            sFileName = mFile.getName();
        }

        return sFileName;
    }

    @Override
    public long getLength()
    {
        long length = 0;

        if (mFile != null)
        {
            length = mFile.length();
        }

        return length;
    }

    @Override
    public ImportableInfo getImportableInfo()
    {
        return new SarInfo();
    }

    @Override
    public SchemaInventoryImpl getImportableInventory()
    {
        return mSchemaInventory;
    }

    /**
     * Scans the inventory in order and returns the key of the first instance with this class name,
     * or null if the name is null or not found.
     */
    private String getKeyForClass(String aClassName)
    {
        if (aClassName != null)
        {
            Iterator iter = mSchemaInventory.iterator();
            SchemaInventoryInstanceImpl instance = null;
            while (iter.hasNext())
            {
                instance = (SchemaInventoryInstanceImpl) iter.next();
                if (instance.getClassName().equals(aClassName))
                {
                    return instance.getKey();
                }
            }
        }
        return null;
    }

    private Optional<SchemaXMLHolder> getSchemaMetadata(String aKey)
    {
        if (aKey != null)
        {
            // Both the inventory check and the map lookup use the lowercased key.
            final String key = aKey.toLowerCase();
            if (mSchemaInventory.contains(key))
            {
                return Optional.of(mTableMetadata.get(key));
            }
            else
            {
                // Unknown or null keys yield an empty Optional, so getSchemaForKey returns null
                // and getTableDefForKey returns an empty result.
                oLog.warnForced(aKey + " was not the the schema inventory!");
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<Table> getTableDefForKey(final String key)
    {
        return getSchemaMetadata(key).map(SchemaXMLHolder::getTableDef);
    }

    @Override
    public String getSchemaForKey(String aKey) throws PegaArchiveException
    {
        return getSchemaMetadata(aKey).map(SchemaXMLHolder::getTableXml).orElse(null);
    }

    @Override
    public String getSchemaForClass(String aClassName) throws PegaArchiveException
    {
        return getSchemaForKey(getKeyForClass(aClassName));
    }

    @Override
    public Optional<Table> getTableDefForClass(String className)
    {
        return getTableDefForKey(getKeyForClass(className));
    }

    @Override
    public Map<String, String> getExternalMappingInfo(String aClassName)
    {
        // Returns null for classes with no external mapping entries.
        return mExternalMappings.get(aClassName);
    }

    @VisibleForTesting
    public void setSchemaMetadataForInstance(SchemaInventoryInstanceImpl aInstanceToUpdate, Table aMetadata)
    {
        setSchemaMetadataForInstance(aInstanceToUpdate, new SchemaXMLHolder(aMetadata));
    }

    @VisibleForTesting
    public void setSchemaMetadataForInstance(SchemaInventoryInstanceImpl aInstanceToUpdate, String aMetadata) throws SchemaGenerationException
    {
        setSchemaMetadataForInstance(aInstanceToUpdate, new SchemaXMLHolder(aMetadata));
    }

    private void setSchemaMetadataForInstance(SchemaInventoryInstanceImpl aInstanceToUpdate, SchemaXMLHolder aMetadata)
    {
        // Only replaces metadata for keys already in the inventory; any other key is only logged.
        if (aInstanceToUpdate != null)
        {
            if (mSchemaInventory.contains(aInstanceToUpdate.getKey()))
            {
                mTableMetadata.put(aInstanceToUpdate.getKey(), aMetadata);
            }
            else
            {
                oLog.warnForced(aInstanceToUpdate.getKey() + " was not the the schema inventory!");
            }
        }
    }

    /**
     * This knows what to do with regards to updating the instance of the class.
     * 
     * @param aInstanceToUpdate
     * @param aNewDatabaseName
     */
    @VisibleForTesting
    public void updateInstance(SchemaInventoryInstanceImpl aInstanceToUpdate, String aNewDatabaseName)
    {
        // Rules:
        // 1) The instance gets the new database name.
        // 2) TableToClassesMap needs to have the appropriate lists of classes for the existing database being removed,
        // as well as the new key.
        // 3) SchemaMetadata - You have to add the metadata to the new key and remove the old key once no class uses it.

        if (aInstanceToUpdate.getDatabaseName().equals(aNewDatabaseName))
        {
            // Nothing is changing!
            return;
        }

        // The old key must be read before the database name changes, because getKey reflects the
        // instance's current database name, as newKey below shows.
        final String existingKey = aInstanceToUpdate.getKey();

        aInstanceToUpdate.setDatabaseName(aNewDatabaseName);

        final String newKey = aInstanceToUpdate.getKey();
        // Table to Classes Map
        // if necessary, add the instance class to the map
        boolean exists = true;
        // If the new key already has classes, its set and metadata are reused; otherwise the class
        // starts a new set, and the metadata is copied below.
        Set<String> set = mTableToClassesMap.get(newKey);
        if (set == null)
        {
            set = new HashSet<>();
            exists = false;
        }

        set.add(aInstanceToUpdate.getClassName());

        if (!exists)
        {
            mTableToClassesMap.put(newKey, set);
        }

        // remove from the existing db key

        boolean remove = false;
        // The old key must be present in the map. The class leaves its set, and the key is dropped
        // once no class remains. For example, with classes A and B on db1, moving A to db2 keeps
        // db1 with B and its metadata; moving B afterwards removes the db1 key and its metadata.
        set = mTableToClassesMap.get(existingKey);
        set.remove(aInstanceToUpdate.getClassName());

        if (set.isEmpty())
        {
            mTableToClassesMap.remove(existingKey);
            remove = true;
        }

        // Schema Metadata
        // at the end, if the table is not already in the new DB, then we need to copy the metadata

        if (!exists)
        {
            // Copying must happen before the removal below, which may delete the source entry. The
            // copy is remapped to the new database name.
            SchemaXMLHolder schemaInst = mTableMetadata.get(existingKey);
            Table newTableDef = schemaInst.getTableDef().remap(aNewDatabaseName);
            mTableMetadata.put(newKey, new SchemaXMLHolder(newTableDef));
        }

        if (remove)
        {
            mTableMetadata.remove(existingKey);
        }
    }

    @Override
    protected void openResourcesAfterActivation() throws IOException
    {
        // Re-runs initialize against the same file holder, so a read-mode archive is scanned
        // again.
        initialize(mFile);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        // Custom serialization delegates to writeArchive and is paired with readObject below.
        writeArchive(out);
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // The inventory field is transient, so it is recreated before readArchive runs.
        mSchemaInventory = new SchemaInventoryImpl();
        readArchive(in);
    }

    public void setRemapUtil(TableRemapUtil util)
    {
        mRemapUtil = util;
    }

    public TableRemapUtil getTableRemapUtil()
    {
        return mRemapUtil;
    }

    @Override
    public void setViewOrdering(List<String> viewOrdering)
    {
        // Stores the given list itself rather than a copy, and also registers it with the
        // inventory.
        mViewOrdering = viewOrdering;
        mSchemaInventory.addViewOrdering(viewOrdering);
    }

    @Override
    public List<String> getViewOrdering()
    {
        return mViewOrdering;
    }

    @Override
    public Set<String> getCoreClasses()
    {
        return mCoreClasses;
    }

    /**
     * For example, with tenant id ab12 in a multi-tenant system, 'orders_ab12' becomes 'orders'
     * (11 - 4 - 1 = 6 characters kept); any other identifier is returned unchanged.
     */
    private String removeTenantIDIfNeeded(String identifier)
    {
        String formattedIdentifier = identifier;
        boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
        String tenantUniqueId = PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
        if (isMT && !StringUtils.isBlank(tenantUniqueId))
        {
            if (identifier.endsWith("_" + tenantUniqueId))
            {
                formattedIdentifier = identifier.substring(0, identifier.length() - tenantUniqueId.length() - 1);
            }
        }
        return formattedIdentifier;
    }

    @Override
    public Map<String, String> getClassToObjectMapping()
    {
        // Inverts the key-to-classes map. If a class appears under more than one key, which key it
        // ends up with depends on HashMap iteration order.
        Map<String, String> classToObjectMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : mTableToClassesMap.entrySet())
        {
            for (String className : entry.getValue())
            {
                classToObjectMap.put(className, entry.getKey());
            }
        }
        return classToObjectMap;
    }

    @Override
    public void close() throws IOException
    {
        if (mIsClosed)
        {
            oLog.debug("Attempting to close a schema archive that has already been closed.");
            return;
        }
        // Only a new archive is written; closing a read-mode archive just marks it closed.
        if(mWrite)
        {
            PlatformSchemaBuilder builder = new PlatformSchemaBuilder();
            if (builder.build() == null)
            {
                // On failure mIsClosed stays false, so close can be called again.
                throw new IllegalStateException("Failed to build archive");
            }
        }
        mIsClosed = true;
    }

    /**
     * Writes the collected state of the enclosing archive to its file holder: one table definition
     * per metadata key, plus one class metadata record per inventory instance, with the archive's
     * view ordering.
     */
    private class PlatformSchemaBuilder extends StringBasedSchemaBuilder<IFileHolder>
    {

        /**
         * Constructs a builder that writes to this archive's file using its view ordering.
         *
         */
        public PlatformSchemaBuilder()
        {
            // Captures the current file holder and view ordering list at construction, which
            // happens inside close.
            super(mFile, mViewOrdering);
        }

        @Override
        protected OutputStream createOutputStream(final IFileHolder file) throws IOException
        {
            return file.getOutputStreamToFile();
        }

        @Override
        protected AbstractSchemaBuilder.SchemaArchiveContents<TableDefinition> collectArchiveContents()
        {
            final List<PegaClassMetadata> metadata = collectClassMetadata();
            // Each file name is the metadata key with any tenant suffix removed, plus .xml, the
            // same suffix initialize uses to pick up table entries on read.
            final Set<TableDefinition> tables = mTableMetadata.entrySet().stream()
                    .map(entry -> {
                        String entryKeyWithoutTenantUniqueID = removeTenantIDIfNeeded(entry.getKey());
                        String jFileName = entryKeyWithoutTenantUniqueID + ".xml";
                        return new TableDefinition(jFileName, entry.getValue().getTableXml());
                    })
                    .collect(Collectors.toSet());
            return new SchemaArchiveContents<>(tables, metadata);
        }

        private List<PegaClassMetadata> collectClassMetadata()
        {
            // External mappings need a database from the current thread context; without one,
            // every class gets an empty mapping array.
            PRThread thread = ThreadContainer.get();
            final Database db;
            if (thread == null)
            {
                //special exception -- only if acquired outside of a PRThread
                oLog.warn("Unable to external class mapping information during schema export.");
                db = null;
            }
            else
            {
                db = thread.getDatabase();
            }
            return mSchemaInventory.stream().map(
                    inst -> {

                        String className = inst.getClassName();
                        // Table names are written without the tenant suffix, matching the file
                        // names built above.
                        String tableName = removeTenantIDIfNeeded(inst.getDBObjectName());
                        String dbName = inst.getDatabaseName();
                        String schemaName = inst.getSchemaName();
                        boolean isView = inst.isView();
                        ExternalMapping[] externalMappings = new ExternalMapping[] {};
                        if (db != null)
                        {
                            // A class unknown to the database keeps the empty mapping array, and
                            // only a warning is logged.
                            ClassDefinition cd = db.getClassDef(className);
                            if (cd == null)
                            {
                                oLog.warn("Unable to find class definition for '" + className
                                        + "' -- embedded mapping information for this class will not be included in schema archive.");
                            }
                            else
                            {
                                externalMappings = PRModulesProvider.get().getSchemaManagement().getExportUtils()
                                        .readExternalMappingsForClass(cd);
                            }
                        }

                        // The core flag comes from mCoreClasses, which is filled on read or by
                        // checkForCoreClass in write mode.
                        return new PegaClassMetadata(className, dbName, schemaName, tableName, isView,
                                mCoreClasses.contains(className), externalMappings);
                    }).collect(Collectors.toList());
        }
    }
}
