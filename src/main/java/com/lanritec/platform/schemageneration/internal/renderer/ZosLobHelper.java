package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.internal.table.Column;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * LOB(LARGE OBJECT) Helper class for the DdlRenderer in a ZOS platform.
 * It detects the columns that are rendered as a LOB type, and collects the table space information
 * needed for building the aux tables for LOB columns.
 */
public class ZosLobHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private Map<String, String> auxTableSpaceNames = new HashMap<>();

    private Column blobCol;

    private List<Column> clobList = new ArrayList<>();

    private String tsName;

    private List<Column> lobColumns;
    
    /**
     * Appends to the existing CLOB list, so calling this twice for the same columns adds each CLOB
     * twice.
     */
    public void collectLargeObjectColumns(Collection<Column> columns, DBInfo targetDBInfo, ColumnRenderer columnRenderer) throws SchemaGenerationException {

        // collect the BlobColumn or ClobColumn if present
        for (Column col : columns) {
            // Only one BLOB is kept: if several columns render as BLOB, each later one replaces
            // the earlier, so only the last survives.
            if (col.isBlob(columnRenderer, targetDBInfo)) {
                blobCol = col;
            } else if (col.isClob(columnRenderer, targetDBInfo)) {
                clobList.add(col);
            }
        }
    }

    /**
     * Computed once and cached, so columns collected after the first call never show up here. The
     * BLOB, when present, goes first and the CLOBs follow in input order.
     */
    public List<Column> getLargeObjectColumns() {
        if (lobColumns == null) {
            lobColumns = new ArrayList<>(clobList);
            if (blobCol != null) {
                lobColumns.add(0, blobCol);
            }
        }
        return lobColumns;
    }

    public void setTableSpaceName(String tsName) {
        this.tsName = tsName;
    }

    public String getTableSpaceName() {
        return tsName;
    }

    /**
     * Keyed by column name exactly as given, so lookups must use the same case.
     */
    public void setAuxTableSpaceName(String columnName, String tsName) {
        auxTableSpaceNames.put(columnName, tsName);
    }

    public Optional<Column> getBlobCol() {
        return Optional.ofNullable(blobCol);
    }

    public List<Column> getClobList() {
        return clobList;
    }

    public String getAuxTableSpaceName(String lobColumnName) {
        return auxTableSpaceNames.get(lobColumnName);
    }
}
