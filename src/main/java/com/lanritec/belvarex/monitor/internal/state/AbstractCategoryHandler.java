package com.lanritec.belvarex.monitor.internal.state;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public abstract class AbstractCategoryHandler implements SystemState.ICategoryHandler {
    private static final String VERSION = ModuleVersion.register("$Id: AbstractCategoryHandler.java 158443 2015-10-14 09:00:34Z rpatel $");
    
    private static final LogHelper oLog = new LogHelper(AbstractCategoryHandler.class);
    private final SystemState.ComponentCategory category;

    private String createDateTime;
    private String nodeID;
    private String operatorID;
    
    private CategoryAction doNothingAction;
    private CategoryAction saveToDBAction;

    public AbstractCategoryHandler(SystemState.ComponentCategory category) {
        this.category = category;
    }

    /**
     * Computes checksum for the keys.
     * 
     * @param state
     * @return the CRC32 checksum as a string, or an empty string when no keys are supplied
     */
    protected final String getChecksum(ClipboardPage state) {
        // Subclasses return null to opt out of a checksum, and the result is then an empty string.
        List<String> keysForCheckSum = getChecksumKeys(state);
        if (keysForCheckSum == null) {
            return "";
        }

        Checksum checksum = new CRC32();
        for (String str : keysForCheckSum) {
            // Uses the platform default charset, so the same values give the same checksum only on
            // nodes with the same default encoding.
            byte[] valueBytes = str.getBytes();
            checksum.update(valueBytes, 0, valueBytes.length);
        }
        // The CRC32 value is unsigned and fits in 32 bits, so it is written as a non-negative
        // decimal string.
        return checksum.getValue() + "";
    }

    @Override
    public final void persistData(PRThread thread, String createDateTime) {
        // The node, operator and time are captured before the fetch because the save action reads
        // these fields for every page it saves.
        ClipboardPage pxProcess = thread.getPage("pxProcess");
        nodeID = pxProcess.getString("pxSystemNodeID");
        operatorID = thread.getRequestorPage().getString("pxUserIdentifier");
        this.createDateTime = createDateTime;
        fetchAndPerformAction(thread, getSaveToDatabaseAction());
    }

    @Override
    public ClipboardPage fetchData(PRThread thread) {
        return fetchAndPerformAction(thread, getDoNothingAction());
    }

    /**
     * Populates common data for all categories and save to database.
     * 
     * @param thread
     * @param state
     */
    public void populateCommonDataAndPersistToDatabase(PRThread thread, ClipboardPage state) {
        // createDateTime is set only by persistData, so this method expects persistData to have
        // run first.
        state.getProperty("pxCreateDateTime").setValue(createDateTime);
        // The checksum is computed before the create fields are added, so it depends only on the
        // category keys.
        state.putString("pyCheckSum", getChecksum(state));

        state.putString("pxCreateOperator", operatorID);
        // Cluster-wide categories leave out the node ID, so every node stores the same record.
        if (!category.isClusterSpecific()) {
            state.putString("pxCreateSystemID", nodeID);
        }
        // save to database
        try {
            thread.getDatabase().save(state, false, false);
        } catch (DatabaseException e) {
            oLog.error("Unable to save component [" + state.getString("pxObjClass") + ":" + state.getString("pyName") + "] due to exception ", e);
        }
    }

    /**
     * Perform query execution.
     * 
     * @param thread
     * @param sqlQuery
     *            the query to execute
     * @param resultList
     *            the destination clipboard page to store the result
     * @return true if execution is success
     */
    protected final boolean executeQuery(PRThread thread, String sqlQuery, ClipboardPage resultList) {
        boolean querySuccessful = true;
        // An empty maximum places no row limit on the query.
        resultList.putString("pyMaxRecords", ""); // number of rows is variable
        try {
            thread.getDatabase().executeRDB(sqlQuery, resultList);
        } catch (DatabaseException e) {
            querySuccessful = false;
            oLog.error("Execution of query [" + sqlQuery + "] failed due to exception ", e);
        }

        return querySuccessful;
    }
    
    /**
     * @return the category
     */
    @Override
    public SystemState.ComponentCategory getCategory() {
        return category;
    }

    /**
     * Fetches the category details and performs the supplied action on them.
     * 
     * @param thread
     * @param action
     * @return the page holding the fetched category details
     */
    protected abstract ClipboardPage fetchAndPerformAction(PRThread thread, CategoryAction action);

    /**
     * The framework will use this method to obtain the keys for computing checksum.
     * 
     * @param state
     * @return list of keys to be used for computing checksum, null to avoid using checksum
     */
    protected abstract List<String> getChecksumKeys(ClipboardPage state);
    
    /**
     * Created lazily and reused, so every persist call on this handler shares one action instance.
     */
    protected CategoryAction getSaveToDatabaseAction()
     {
        if(saveToDBAction == null)
        {
        	saveToDBAction = new AbstractCategoryHandlerClosure(this);
        }
        
        return saveToDBAction;
    }
    
    /**
     * A no-op action lets fetchData share the fetch logic without persisting anything.
     */
    protected CategoryAction getDoNothingAction()
     {
    	if(doNothingAction==null)
    	{		
    		doNothingAction = new CategoryAction() {
    			@Override
    			public void execute(PRThread aThread, ClipboardPage aPage) {}
    		};
    	}
    	
    	return doNothingAction;
    }
}
