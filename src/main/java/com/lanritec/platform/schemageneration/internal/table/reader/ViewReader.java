/*
 * Reads a view definition. It picks the platform's MetadataUtils and asks it for the stored SELECT
 * text, using the casing-normalized view name within schemaToSearch on the caller's connection. It
 * then wraps that text in a View together with the database name, override schema and platform.
 */
package com.lanritec.platform.schemageneration.internal.table.reader;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.table.View;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetaDataUtilsFactory;
import com.lanritec.platform.schemageneration.internal.table.metadata.MetadataUtils;

import java.sql.Connection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewReader {

    private static final String VERSION = ModuleVersion.register( "$Id:$" );

    private final MetaDataUtilsFactory metaDataUtilsFactory;

    @Inject
    public ViewReader( MetaDataUtilsFactory metaDataUtilsFactory ) {
        this.metaDataUtilsFactory = metaDataUtilsFactory;
    }

    public View read( Connection connection, String view, final String schema, final String schemaToSearch, DBInfo dbInfo ) throws SchemaGenerationException {

        MetadataUtils metadataUtils = metaDataUtilsFactory.getMetaDataUtilsForPlatform( dbInfo.getPlatform() );

        final String storedSelectQuery = metadataUtils.getViewSourceStatement( connection, schemaToSearch, dbInfo.normalizeIdentifierCasing( view ) );

        // The View keeps the view name as passed, not the normalized form used for the lookup.
        return new View( view, dbInfo.getName(), schema, dbInfo.getPlatform(), storedSelectQuery );
    }
}
