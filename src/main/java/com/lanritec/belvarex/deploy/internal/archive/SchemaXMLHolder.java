/*
 * Pairs a schema table definition with its XML text and builds whichever of the two the caller
 * does not supply. The XML is the serialized state and the string form, while the table object is
 * transient.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.table.Table;

import java.io.Serializable;

/**
 * A table definition of a schema archive together with its XML form: made from the XML (parsed
 * by the schema generation's table factory; an empty XML gives the empty table, "Corrupt XML"
 * the corrupt one) or from the table (its XML written by the table).
 */
public class SchemaXMLHolder implements Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    /**
     * This field is transient, so after deserialization getTableDef returns null while getTableXml
     * still holds the XML.
     */
    private final transient Table mTableDef;
    private final String mTableXml;

    public SchemaXMLHolder(Table aTable, String aTableXml)
    {
        mTableDef = aTable;
        mTableXml = aTableXml;
    }

    public SchemaXMLHolder(String aTableXml) throws SchemaGenerationException
    {
        // The XML is parsed through the platform's schema generation table factory, and a
        // SchemaGenerationException from it reaches the caller unchanged.
        this(PRModulesProvider.get().getSchemaGeneration().getTableFactory().fromXML(aTableXml), aTableXml);
    }

    public SchemaXMLHolder(Table aTable)
    {
        this(aTable, toXML(aTable));
    }

    /**
     * The checked exception is wrapped in the runtime variant so the SchemaXMLHolder(Table)
     * constructor can call this inside its this(...) arguments without declaring a checked
     * exception.
     */
    private static String toXML(Table aTable)
    {
        try
        {
            return aTable.toXML();
        }
        catch (SchemaGenerationException e)
        {
            throw new SchemaGenerationRuntimeException(e);
        }
    }

    public Table getTableDef()
    {
        return mTableDef;
    }

    public String getTableXml()
    {
        return mTableXml;
    }

    @Override
    public String toString()
    {
        return mTableXml;
    }
}
