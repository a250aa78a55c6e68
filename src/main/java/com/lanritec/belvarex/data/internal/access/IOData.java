package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Writer;
import java.util.List;

public class IOData {
    
    private static final String VERSION = ModuleVersion.register("$Id: IOData.java 111929 2014-11-06 06:57:11Z DevUserA $"); 
    
    /**
     * One output target: the matching insert and update statements, connection and writer are kept
     * together here so repeated writes skip setup.
     */
    public String mName;
    public String mTable;
    public String mFile;
        
    /* Store the properties list directly - this makes
     writing the ouput quicker later because less processing
     of the abstract page, or class meta data */
    public List mProperties;    
    /* IOStream to allow further writes to the IO resource */
    public Writer mIOStream;   
    /* Prepared insert stmt */
    public DatabasePreparedStatement mInsertStmt;
    public DatabasePreparedStatement mUpdateStmt;
    /* Cache the nodes list directly - this makes
     writing the ouput quicker later because less processing
     of the abstract page, or class meta data */     
    public List mNodes;
    public DatabaseConnection mConnection;
    /**
     * Running counts, by their names for batching and committing; this class does not update them.
     */
    public int mBatchCount;
    public int mCommitCount;
    /* if set, this indicates that we have a pzRunId field */
    public boolean bHasRunId;
    /* if set, this indicates that we have a pzOldRunId field */
    public boolean bHasOldRunId;
    /* if set, this indicates that we have a pzLastExtractTimestamp field */
    public boolean bHasExtractTimeStamp;
        
    /* Whether a tenant name is added to the file */
    public boolean mIsTenantNameAdded = false;
    
}
