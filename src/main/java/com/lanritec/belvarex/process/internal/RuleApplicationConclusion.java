/*
 * Builds a cached conclusion that holds, for one application name and version, the flows that can
 * start new work and the class groups (work pools) they belong to. initialize splits the
 * conclusion name, fetches the application's ruleset list and calls computeStartingFlows. That
 * method finds class groups descending from Work-, asks each member class's case type rule for its
 * starting flows, and queries flow rules that can create work objects for classes where the case
 * type gave none. The results fill mStartingFlows and mWorkPoolsForFlush, and the work pools then
 * size and fill the dependency key array. Static helpers fetch instances from the conclusion cache
 * by type id, name and sVersion, and custom serialization writes a fixed field sequence.
 */
package com.lanritec.belvarex.process.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.desktop.reporting.ContentBuilder;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.context.IRuleApplicationConclusion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are created through newInstance and filled by initialize. Equality depends only on the
 * conclusion name and the tenant name.
 */
public class RuleApplicationConclusion extends ConclusionBase implements Conclusion, IRuleApplicationConclusion

{
	private static final String VERSION = ModuleVersion.register("$Id: RuleApplicationConclusion.java 151016 2015-08-28 08:46:16Z jsample $");
	private static final LogHelper oLog = new LogHelper(RuleApplicationConclusion.class);

    /** Log category used for better finding key messages related to starting flows */
    private static final LogHelper oLogStartingFlows = new LogHelper("com.lanritec.belvarex.bpm.startingflows");

	private static final long serialVersionUID = 3208573459760000117L;

	/**
	 * Registered once when the class loads, by handing the cache a fresh instance. Every cache
	 * lookup in this class passes this id together with a name and sVersion.
	 */
	static final int sTypeID = PREngineProvider.getExec().getConclusionCache()
        .registerConclusionType(new RuleApplicationConclusion());

	private static final String sType = "Application";

	/**
	 * Passed as the version to every conclusion cache get and getOrCreate call here, and returned
	 * by getVersion and StaticHelper.
	 */
	static final String sVersion = "37";

	public static String getVERSION() { 
        return VERSION; 
    }

	
	
	/** Name of the tenant for which this included conclusion has been built. **/
	private String mTenantName;

	/** True if the application conclusion could not be built. **/
	private boolean mIsNullObject = false;
	
	
	@Override
	public String getTypeName()
	{
		return sType;
	}

	@Override
	public int getTypeID()
	{
		return sTypeID;
	}
	
	@Override
	public int getAbsoluteMinSize() {return(100);}

	@Override
	public boolean mustCheckPropertyInfoLookupEnabled() {
		return false;
	}
	
	/**
	 * Returns an empty instance. Its name, flows and dependency keys stay unset until initialize
	 * runs on it.
	 */
	public Conclusion newInstance() {
		return(new RuleApplicationConclusion());
	}
	
	public String getName() {
		return(mName);
	}
	
	public String getVersion() {
		return(sVersion);
	}
	
	public String[] getDependencies() {
		return(mDependencyKeyList);
	}
	
	public boolean isCustomLockTimeoutSet() {
		return mIsCustomLockTimeoutSet;
	}
	
	public boolean isCustomLockingModeSet() {
		return mIsCustomLockingModeSet;
	}
	
	
	 /**
     * Dump the contents of the conclusion
     **/
    public void dump(PrintWriter aWriter)
    {
        // Writes a header row and then one data row. Every field is preceded by a comma, so the
        // first column is empty. mStartingFlows is printed through its toString, and a null map is
        // reported with size 0.
        aWriter.print(",Name,Version,Label,Startingflows size,Starting Flows,\n");
        aWriter.print(",");
        aWriter.print(mApplicationName);
        aWriter.print(",");

        aWriter.print(mApplicationVersion);
        aWriter.print(",");

        aWriter.print(mStartingFlows != null ? mStartingFlows.size() : 0);
        aWriter.print(",");
        aWriter.print(mStartingFlows);
        aWriter.print("\n");
       
    }
	
	/**
	 * Full conclusion name in the form application!version. mApplicationName and
	 * mApplicationVersion hold its two halves, split at the first '!'.
	 */
	public String mName;
	public String mApplicationName;
	public String mApplicationVersion;

	/**
	 * Filled at the end of initialize. Slot 0 is this conclusion's own key, slot 1 is the wildcard
	 * work-pool key, and each entry of mWorkPoolsForFlush gets one slot after that.
	 */
	private String[] mDependencyKeyList = null;
	
	/**
     * Custom flag to indicate whether custom lock timeout is set on any starting flow.
     */
	private boolean mIsCustomLockTimeoutSet = false;
	
	/**
     *  Custom flag to indicate whether locking mode discovered to be optimistic while computing starting flows
     */	
	private boolean mIsCustomLockingModeSet = false;

	/**
     * Set of work pools of the starting flows available to this application.
     */
    public Set<String> mWorkPoolsForFlush = new HashSet<String>();
	
	/**
	 * Stays -1 until initialize stores the current wall-clock milliseconds. It is not part of the
	 * serialized stream.
	 */
	private long mCreationTime = -1;

	public long getCreationTime() {
		return mCreationTime;
	}
	
	/**
	 * Delegates to writeApplicationConclusion, so subclasses can reuse the same field sequence.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		writeApplicationConclusion(out);
	}

	/**
	 * Writes nine objects in a fixed order, and readApplicationConclusion reads them back one for
	 * one. Adding, removing or reordering a field must be mirrored there, or reads will cast the
	 * wrong objects. The two flags are boxed because writeObject takes objects. mCreationTime,
	 * mIsNullObject and iIndexForStartingFlowsMap are not written.
	 */
	protected void writeApplicationConclusion(ObjectOutputStream out) throws IOException {
		out.writeObject(mName);
		out.writeObject(mApplicationName);
		out.writeObject(mApplicationVersion);
		out.writeObject(mStartingFlows);
		out.writeObject(mDependencyKeyList);
		out.writeObject(mWorkPoolsForFlush);
		out.writeObject( new Boolean(mIsCustomLockTimeoutSet) );
		out.writeObject( new Boolean(mIsCustomLockingModeSet) );
		out.writeObject( mTenantName );
	}

	/* Reads application conclusion from stream */
	@SuppressWarnings("unchecked")
	protected void readApplicationConclusion(ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
		// Must follow exactly the order writeApplicationConclusion uses. Any change in sequence on
		// either side makes these casts fail or assigns values to the wrong fields.
		this.mName = (String)in.readObject();
		this.mApplicationName = (String)in.readObject();
		this.mApplicationVersion = (String)in.readObject();
		this.mStartingFlows = (HashMap<String,Map<String,String>>)in.readObject();
		this.mDependencyKeyList = (String[])in.readObject();
		this.mWorkPoolsForFlush = (Set<String>)in.readObject();	
	    this.mIsCustomLockTimeoutSet = ( (Boolean)in.readObject() ).booleanValue();
	    this.mIsCustomLockingModeSet = ( (Boolean)in.readObject() ).booleanValue();
	    this.mTenantName = (String)in.readObject() ;	
	    
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		readApplicationConclusion(in);
	}
	
	public boolean validate(PRThread aThread,PrintWriter aWriter) {
		return(true);
	}

	@Override
	public void initialize(String aName,TenantIdentifier tenant) {
		// Both public overloads delegate with the fixed class name Rule-Application.
		initialize("Rule-Application", aName, null,tenant);
	}

	@Override
	public void initialize(String aName, Map aInitParams,TenantIdentifier tenant) {
		initialize("Rule-Application", aName, aInitParams,tenant);
	}
	
	/**
	 * Order matters here. Name, tenant and creation time are set first, then the thread is
	 * checked, then the rulesets are looked up, then computeStartingFlows runs. The dependency
	 * keys come last because the array's length depends on the work pools that
	 * computeStartingFlows collects.
	 */
	protected void initialize(String aClassName,
		String aName,Map aInitParams,TenantIdentifier aTenant)
	{
		if (oLogStartingFlows.isDebugEnabled())
        {
            oLogStartingFlows.debug(
                "initialize(): Creating Application Conclusion for " + aName);
        }

        mName = aName;

		// A null tenant falls back to the name of the default shared tenant.
		if (null != aTenant) {
			mTenantName = aTenant.getTenantName();
		} else {
			mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
		}
        
		mCreationTime = System.currentTimeMillis();
		// The ruleset lookup and every query in computeStartingFlows run on the current thread, so
		// construction fails at once with PRRuntimeException when no thread is bound.
		PRThread thread = ThreadContainer.get();
		if (thread == null)
		{
			throw new PRRuntimeException("no active thread during RuleApplicationConclusion construction");
		}

		Set sRuleSet = new HashSet();

		// the conclusion name has the form <application>!<version>
		int nIdx = aName.indexOf("!");
		mApplicationName = aName.substring(0,nIdx);
		mApplicationVersion = aName.substring(nIdx+1,aName.length());
    	try {
	        // Each entry is an unlocalized ruleset string. getWhereClause later uses only the
	        // entries that have the form name:version.
	        List rsl =  PREngineProvider.getSession().static_ContextUtils().getRuleSetListForApplication(thread,mApplicationName,mApplicationVersion, null, null, false, false, true).toListOfUnlocalizedStrings();
            sRuleSet.addAll(rsl);
    	} catch (InvalidConfigurationException e) { 
            // The flag is set before the exception is thrown, so isNullObject reports true for
            // this instance.
            mIsNullObject = true;
    	    throw new PRRuntimeException("Error building application conclusion for " + aName, e);
    	} 
    	
    	// compute the set of starting flows available to this application based on the rule set list
        computeStartingFlows(aName, sRuleSet);
        sRuleSet = null;
		
		// One key map is reused for every dependency key. Only pyConclusionName changes between
		// derivations, so the derived keys differ by that value alone.
		StringMap keys = new HashStringMap();
		
		keys.putString("pxObjClass","System-CachedConclusion");
		keys.putString("pyConclusionType","Application");
		keys.putString("pyConclusionName",aName);
		        
		mDependencyKeyList = new String[ 2 + mWorkPoolsForFlush.size()  ];                 
		mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(keys, false);
		// Slot 1 names the work pool '*', built from '@PZWORKPOOL', the instance-name delimiter
		// and '*'.
		keys.putString("pyConclusionName",StringUtils.concat( 1, "@PZWORKPOOL", PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter(), "*" ) );		
		mDependencyKeyList[1] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(keys, false);
		
		int curIdx = 2 ;   
		// Each collected work pool adds one key in HashSet iteration order. This fills slots 2
		// onward exactly, because the array was sized to 2 plus the set size.
		for( String workPool : mWorkPoolsForFlush ){
			keys.putString("pyConclusionName",StringUtils.concat(1, "@PZWORKPOOL", PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter(), workPool ));
			mDependencyKeyList[curIdx++] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromInstanceKeys(keys, false);
		}
		
	}
	
	@Override
	public String getNameFromDependency(StringMap aPotentialDependencyKeys) {
		// Always null, so no conclusion name is recovered from potential dependency keys.
		return(null);
	}
	
	// Builds the conclusion name; only the application name is used, the tenant just sizes the buffer
	public static String getRuleAppConclusionName(TenantIdentifier aForTenant, String aName) {
		// aForTenant must not be null, because the length of its hash is read. The returned string
		// is always equal to aName.
		StringBuilder sbCombined = new StringBuilder(aForTenant.getTenantHash().length() + aName.length() + 1);
		sbCombined.append(aName); 
		return sbCombined.toString();
	}
	
	//get RuleApplicationConclusion for a given application, creating it if needed
	public static IRuleApplicationConclusion getConclusion(TenantIdentifier aForTenant, String aName) {
		
		String sApplicationName = aName;
		// Uses getOrCreate, while getConclusionFromMemory uses get and so returns only what the
		// cache already holds. The name is passed through unchanged.
		return((IRuleApplicationConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID,sApplicationName,sVersion));
	}
	
	//get RuleApplicationConclusion for a given application if it is already in memory
	public static IRuleApplicationConclusion getConclusionFromMemory(TenantIdentifier aForTenant, String aName) {
		
		String sApplicationName = aName;
		return((IRuleApplicationConclusion)PREngineProvider.getExec().getConclusionCache().get(sTypeID,sApplicationName,sVersion));
	}
	
	@Override
	public HashMap getStartingFlowsFromConclusion(TenantIdentifier aForTenant, String aName) {
		
		if (oLogStartingFlows.isDebugEnabled())
        {
            oLogStartingFlows.debug(
                "getStartingFlowsFromConclusion(): " +  aName);
        }		

		// Looks the conclusion up by aName instead of using this instance's own map. The copy is a
		// new outer HashMap, so callers can add or remove entries without touching the cached map;
		// the inner per-flow maps are the same objects. The method returns null when either the
		// conclusion or its map is missing.
		RuleApplicationConclusion raConclusion = (RuleApplicationConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID,aName,sVersion);
		if (raConclusion != null && raConclusion.mStartingFlows != null) {
		    if (oLogStartingFlows.isDebugEnabled())
	        {
	            oLogStartingFlows.debug(
                    "getStartingFlowsFromConclusion(): found " + raConclusion.mStartingFlows.toString());
	        }             
			return new HashMap(raConclusion.mStartingFlows);
		} else {
		    if (oLogStartingFlows.isDebugEnabled())
	        {
	            oLogStartingFlows.debug(
                    "getStartingFlowsFromConclusion(): none found");
	        }             
			return null;
		}
	
	}
		
	/**
	 * Keys have the form '<index>:<class group>', for example '0:MyOrg-Work' and then
	 * '1:MyOrg-Work'. The index prefix stops flows from the same class group from overwriting each
	 * other. Each value maps pxObjClass, pxInsHandle, pyClassName, pyFlowType, pyLabel and
	 * pxInsName to strings.
	 */
	private HashMap<String, Map<String, String>> mStartingFlows;
	/**
	 * Shared counter for those key prefixes. Both checkCaseTypeForStartingFlows and
	 * legacyQueryForStartingFlows advance it, and computeStartingFlows resets it once per run, so
	 * the indexes continue across all class groups.
	 */
	private int iIndexForStartingFlowsMap = 0;

    /**
     * aInsName is the full conclusion name. It is looked up in the application's ruleset map to
     * choose the rulesets for the class group query. aRuleSet, which comes from initialize, shapes
     * only the version filter for the legacy flow query. mStartingFlows is replaced with an empty
     * map before any query runs, so it is never null afterwards, even when nothing is found.
     */
    protected void computeStartingFlows(String aInsName, Set aRuleSet)
    {
        if (oLogStartingFlows.isDebugEnabled())
        {
            oLogStartingFlows.debug(
                "computeStartingFlows(): " + aInsName + " in " + aRuleSet.toString());
        }
        
		PRThread thread = ThreadContainer.get();

        Set aSet = new HashSet();
        
        HashMap<String, Set> theApplicationList = PREngineProvider.getProcess().getAppRuleSetList(mApplicationName, mApplicationVersion);	
        
        // If the map has no entry for aInsName, aSet stays empty. getWhereClause then leaves
        // strWhereRS empty, and the class group query below is skipped.
        if (theApplicationList.keySet().contains(aInsName)) {
        	aSet = theApplicationList.get(aInsName);
        }	        	          
        
        
        StringBuilder strWhereRS = new StringBuilder("");
		StringBuilder strWhereRSV = new StringBuilder("");
		this.getWhereClause(aSet, strWhereRS, strWhereRSV);
		
		mStartingFlows = new HashMap<String, Map<String, String>>();
			
		StringBuilder sql = new StringBuilder();
		
		//===-- step1: find out all Class Groups will be used 
		sql.append("SELECT pyClassGroup AS \"pyClassGroup\", pxObjClass AS \"pxObjClass\" ");
		// Selects class groups marked ISCLASSGROUP whose class descends from Work-, limited
		// through strWhereRS to the application's rulesets.
		sql.append(" FROM {CLASS:Rule-Obj-Class} ");
		sql.append(" WHERE pxObjClass = 'Rule-Obj-Class' ");
		sql.append(" AND pyClassGroupIndicator = 'ISCLASSGROUP' ");
		sql.append(" and pyClassName in (select pxLeafClassName from {Class:Data-Rule-ClassAncestor} where pxClassName = 'Work-') ");
		
		// An empty ruleset filter empties the SQL and the query is not run, because without the
		// filter it would match class groups from every ruleset.
		if (strWhereRS.length() > 0) { 
			sql.append(" AND " + strWhereRS);
		} else { 
			sql = new StringBuilder();
		}		
		
		//step2: generate the resultset
		int resultCount = 0;				
		ClipboardPage resultPage = null;
		try {
			// resultCount stays 0 when the SQL is empty or when the query throws. A query failure
			// is only logged, and the conclusion then ends up with no starting flows.
			resultPage = thread.createPage("Code-Pega-List", "");
			resultPage.putString("pyMaxRecords", "0");	
			if (sql.length() > 0) {
                if (oLogStartingFlows.isDebugEnabled())
                {
                    oLogStartingFlows.debug("computeStartingFlows(): querying for all work pools: " +sql.toString());
                }        
				resultCount = thread.getDatabase().executeRDB(sql.toString(), resultPage);
			}
			
		} catch (DatabaseException ex) {
			oLog.error(ex.getMessage());
		}
		
		if (oLogStartingFlows.isDebugEnabled())
        {
            oLogStartingFlows.debug("computeStartingFlows(): found " + resultCount + " work pools");
        }        

		
		// Holds every flow handle already recorded, across all class groups. The legacy query uses
		// it to skip flows already taken from a case type rule or from an earlier group.
		List tempList = new ArrayList(); // to remove duplicates in the startingflows list	

		if (resultCount > 0) {
			// The counter restarts at 0 only when at least one class group was found.
			iIndexForStartingFlowsMap = 0;
    
		ClipboardProperty listProp = resultPage.getProperty("pxResults");
		Iterator iter = listProp.iterator();
		StringBuilder sWhereRS = new StringBuilder("");
		StringBuilder sWhereRSV = new StringBuilder("");
		// Built once, outside the loop, from the full application ruleset set. Only sWhereRSV is
		// used, and only by the legacy query.
		this.getWhereClause(aRuleSet, sWhereRS, sWhereRSV);
		//let's loop all Class Groups will be used
		while (iter.hasNext()) {
			ClipboardProperty propElem = (ClipboardProperty) iter.next();
			ClipboardPage propDef = propElem.getPageValue();
			String sClassGrpName = propDef.getString("pyClassGroup");
			// The class group is added before its members are listed. This keeps the work pool
			// registered for invalidation even if listing fails and the group is skipped.
			this.mWorkPoolsForFlush.add(sClassGrpName);
			
			boolean needToExecuteLegacyQuery = false;
			// Collects an OR list of class-name conditions for classes whose case type yielded no
			// flows, for example (pyClassName = 'A-Work-X' or pyClassName = 'A-Work-Y'). Single
			// quotes inside names are doubled.
			StringBuilder strInheritedWhere = new StringBuilder(); // stored all valid class names from a specific class group for  legacy query
			strInheritedWhere.append("("); // START strInheritedWhere	
			int i = 0; // to store class counts
			try {
				ClipboardPage lp = this.listCaseTypesForClassGroupMembers(sClassGrpName, thread);
				i = lp.getInteger("pxResultCount");
				
				Set processedClasses = new HashSet(); // to remove duplicates in the case of case groups includes same class twice.
				if (i > 0) {
					Iterator<ClipboardProperty> iterListProp = lp.getProperty("pxResults").iterator();
					while (iterListProp.hasNext()) {
						ClipboardPage p = iterListProp.next().getPageValue();
						String className = p.getString(".pyClassName");
						// Blank names and classes listed twice are skipped, so each class is
						// checked once per group.
						if (className.length() > 0 && !processedClasses.contains(className)) {
							processedClasses.add(className);
							try {
								List startingFlowsInClass = new ArrayList();
							    boolean foundFlowsInCaseType = false; 
							    // A non-empty pyPurpose means the outer join found a case type row
							    // for this class. Without one, the class goes straight to the
							    // legacy list.
							    if (p.getString("pyPurpose").length() > 0) {
									foundFlowsInCaseType = this.checkCaseTypeForStartingFlows(thread, startingFlowsInClass, sClassGrpName, className, foundFlowsInCaseType);
							    }
							    if (!foundFlowsInCaseType) { 
							    	if (needToExecuteLegacyQuery) { strInheritedWhere.append(" or "); }
							    	strInheritedWhere.append("pyClassName = '"+ className.replace("'", "''") + "'");   	
									needToExecuteLegacyQuery = true;									    										    			
							    }
							    // Flows found for this class join the shared handle list here, so
							    // the legacy query will skip them.
							    tempList.addAll(startingFlowsInClass);
							} catch (InvalidParameterException ipEx) {
								// A parameter problem skips only this class; it is logged and the
								// loop moves on to the next member.
								oLog.warn(String.format("Problem occurred while computing starting flows in class : <%s>.\n%s", className, ipEx.getMessage()));
							}
						}			
					}
				}

			} catch (DatabaseException e) {
				oLog.error(e.getMessage(),e);
				// A listing failure skips the whole class group, including its legacy query.
				continue;
			}
			strInheritedWhere.append(")"); //END 		
			// Class names are appended only inside the i > 0 branch. The legacy query runs at most
			// once per group and covers all of its classes that had no case type flows.
			if (needToExecuteLegacyQuery && i > 0) {
				legacyQueryForStartingFlows(aInsName, thread, tempList, sWhereRSV, sClassGrpName, strInheritedWhere);		
				needToExecuteLegacyQuery = false;
			}   

		}
		}
		
		
    }
    
	/**
	 * Lists the members of one class group together with any case type purpose. Rule-Obj-Class
	 * rows (alias roc) are left-joined to Rule-Obj-CaseType rows (alias ct) on equal class name.
	 * Because the join is outer, classes without a case type still appear, with an empty
	 * pyPurpose. The where clause keeps rows whose class group matches and whose indicator marks
	 * the class either as a class group or as a member of one.
	 */
	private ClipboardPage listCaseTypesForClassGroupMembers(String aClassGroupName, PRThread aThread) throws DatabaseException
	{
		SQLSelectQueryCreator classesOfClassGroupQuery = (SQLSelectQueryCreator) (new SQLSelectQueryFactory()).createSQLSelectQuery();
		// fields
		classesOfClassGroupQuery.addField("pyClassName", "pyClassName", "roc");
		classesOfClassGroupQuery.addField("pyPurpose", "pyPurpose", "ct");
		// class name or alias name in SQL generator
		classesOfClassGroupQuery.addClass("Rule-Obj-Class", "roc");
		// join clause
		JoinClauseImpl joinClause = JoinClauseImpl.getInstance();
		JoinInfoImpl joinInfo = new JoinInfoImpl("Rule-Obj-CaseType", "ct", "LEFT OUTER JOIN");
		joinInfo.addJoinCondition(new FilterImpl("ClassName", new FieldInfoImpl("pyClassName", null, "roc"), new FieldInfoImpl("pyClassName", null, "ct"), SQLConstants.FILTEROPERATORS.EQUAL));
		joinInfo.addJoinCondition(new FilterImpl("Class", new FieldInfoImpl("pxObjClass", null, "ct"), new FieldInfoImpl("'Rule-Obj-CaseType'", true), SQLConstants.FILTEROPERATORS.EQUAL));
		joinInfo.setFilterLogic("ClassName AND Class");
		joinClause.addJoinInfo(joinInfo);
		classesOfClassGroupQuery.setJoinClause(joinClause);
		//where clause
		WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
        whereClause.addFilter(new FilterImpl("ClassGroup",        new FieldInfoImpl("pyClassGroup",           null, "roc"), new FieldInfoImpl("{pyClassQueryPage.pyClassName}",true), 	SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl("HasClassGroup",     new FieldInfoImpl("pyClassGroupIndicator",  null, "roc"), new FieldInfoImpl("'HASCLASSGROUP'",   true), 		SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.addFilter(new FilterImpl("IsClassGroup",      new FieldInfoImpl("pyClassGroupIndicator",  null, "roc"), new FieldInfoImpl("'ISCLASSGROUP'",    true), 		SQLConstants.FILTEROPERATORS.EQUAL));
        whereClause.setFilterLogic("ClassGroup AND (HasClassGroup OR IsClassGroup)");
        classesOfClassGroupQuery.setWhereClause(whereClause);
		// page referenced by the class group filter above
		ClipboardPage queryPage = aThread.createPage("Rule-Obj-Class", "pyClassQueryPage");		
		try{
	        queryPage.putString("pyClassName", aClassGroupName);
	        ClipboardPage listPage = aThread.createPage("Code-Pega-List",null);
	        listPage.putString("pyObjClass", "Rule-Obj-Class");
	        listPage.putString("pyMaxRecords", "0");					
			aThread.getDatabase().executeRDB(classesOfClassGroupQuery, listPage);
			// The rows land in pxResults and their count in pxResultCount, which
			// computeStartingFlows reads.
			return listPage;
		}finally{
		 	queryPage.removeFromClipboard();
		}
	}
	

    /* Check a case type to see if there are any starting flows for a certain class. Returns true if there are flows */
    private boolean checkCaseTypeForStartingFlows(PRThread thread,
			List tempList, String sClassGrpName, String className, boolean foundFlowsInCaseType) throws DatabaseException {
		//find starting flows in Rule-CaseType
		StringMap keys = new HashStringMap();
		// Identifies the case type rule to run by class Rule-Obj-CaseType and purpose pyDefault.
		// doAction below runs it with a new page of className and the parameter page.
		keys.putString("pxObjClass","Rule-Obj-CaseType");
		keys.putString("pyPurpose","pyDefault");
		//create input parameters 
		ParameterPage pp = new ParameterPage();
		/** create temp clipboard page*/
		ClipboardPage cp = thread.createPage(className, "");

		//Rule Run Time parameter for CaseType 
		pp.putString("pyCaseTypePurpose", "GETAPPCONCLUSIONDATA");
		// The rule works through parameters. pyCaseTypePurpose and pyPageName go in. Afterwards
		// ErrorMessage, LockTimeOut and LockingMode are read back from pp, and the flows are read
		// from the page named StartingFlowPage.
		pp.putString("pyPageName", "StartingFlowPage");
        try
        {
            if (oLogStartingFlows.isDebugEnabled())
            {
                oLogStartingFlows.debug(
                    "computeStartingFlows(): Executing case type rule to find starting flows for: " + className);
            }
            // A missing rule, an unresolved assembly or a runtime error is absorbed. Each backs
            // out the worst step status, and processing continues to the ErrorMessage check.
            thread.getPublicAPI().doAction(keys,cp,pp);
        }
        catch (RuleNotFoundException ex)
        {
        	//ignore exception as its totally ok that the rule was not found
            thread.getPublicAPI().getStepStatus().backoutWorst();
        }
        catch (UnresolvedAssemblyError ex)
        {
        	//ignore exception as its totally ok if the rule has unresolved records
            thread.getPublicAPI().getStepStatus().backoutWorst();
        }
        catch (PRRuntimeError er)
        {
			thread.getPublicAPI().getStepStatus().backoutWorst();
		}

		String errorMessage = pp.getString("ErrorMessage");
		// Only a null ErrorMessage counts as success. Any message, even an empty one, skips flow
		// collection and returns the incoming foundFlowsInCaseType.
		if(errorMessage == null){
			// Both lock flags are sticky: once any case type sets one, it stays true for the whole
			// conclusion. A blank timeout does not count, and the locking mode must equal
			// Optimistic, ignoring case.
			if(!mIsCustomLockTimeoutSet){				
				String sTimeout =  pp.getString("LockTimeOut");
				if(sTimeout != null && sTimeout.trim().length() > 0){
					mIsCustomLockTimeoutSet = true;
				}				
			}
			
			if(!mIsCustomLockingModeSet){
				String sLockMode = pp.getString("LockingMode");
				if( sLockMode != null && sLockMode.equalsIgnoreCase("Optimistic") ){
					mIsCustomLockingModeSet = true;
				}
			}

			ClipboardPage pgStartingFlows = thread.getPublicAPI().findPage("StartingFlowPage");
			if (pgStartingFlows != null && pgStartingFlows.getProperty("pxResults").size() > 0) {
				try {
					ClipboardProperty cpStartingFlows = pgStartingFlows.getProperty("pxResults");
					Iterator it = cpStartingFlows.iterator();
					
					PegaDatabase db = (PegaDatabase)thread.getDatabase();
					// Each result row supplies a pyFlowType. The matching flow rule is then read
					// by class and flow type to get its handle, label and instance name.
					while(it.hasNext()) {
						HashMap map = new HashMap();
						ClipboardProperty cpCurrentFlow =(ClipboardProperty) it.next();
						ClipboardPage pgCurrentFlow = cpCurrentFlow.getPageValue();
						String sFlowType = pgCurrentFlow.getString("pyFlowType");	            	 

						//retrieve remaining properties of flow rule
						StringMap flowKeys = new HashStringMap();
						flowKeys.put("pxObjClass", "Rule-Obj-Flow");
						flowKeys.put("pyClassName", className);
						flowKeys.put("pyFlowType", sFlowType);
						String[] columns = {"pzInsKey", "pyLabel", "pxInsName"};
						ClipboardPage pgReturnedColumns = db.openSelectedColumns(flowKeys, columns);

						// A null result means no flow rule matches this class and flow type. The
						// row then adds nothing and does not set foundFlowsInCaseType.
						if (pgReturnedColumns != null) {
							foundFlowsInCaseType = true;
							String sInsHandle = pgReturnedColumns.getString("pzInsKey");
							String sLabel = pgReturnedColumns.getString("pyLabel");
							String sInsName = pgReturnedColumns.getString("pxInsName");

							if (oLogStartingFlows.isDebugEnabled())
				            {
				                oLogStartingFlows.debug(
			                        "computeStartingFlows(): Adding starting flow " + sInsHandle + " from case type rule");
				            }
							// Goes into the caller's per-class list. Duplicate handles are not
							// checked on this path, only in the legacy query.
							tempList.add(sInsHandle);
							 // Add key array to HashMap as values
							map.put("pxObjClass", "Rule-Obj-Flow");
							map.put("pxInsHandle", sInsHandle);
							map.put("pyClassName", className);
							map.put("pyFlowType", sFlowType);
							map.put("pyLabel", sLabel);
							map.put("pxInsName", sInsName);

							// Put to startingFlowsMap. sClassGrpName is defined in outer loop: WorkPool name
							mStartingFlows.put( iIndexForStartingFlowsMap +":"+ sClassGrpName, map );
							iIndexForStartingFlowsMap++;
						}
					}            	          	 	        	 
				} finally {
					if (pgStartingFlows != null) {
						pgStartingFlows.removeFromClipboard();
            		}            			
				}            		
			} else {
	            if (oLogStartingFlows.isDebugEnabled())
	            {
	                oLogStartingFlows.debug(
                        "computeStartingFlows(): No starting flows specified in Case Type rule for " + className);
	            }
			}
		} else {
            if (oLogStartingFlows.isDebugEnabled())
            {
                oLogStartingFlows.debug(
                    "computeStartingFlows(): No starting flows returned by Case Type rule for " + className + "; reason: " + errorMessage);
            }
		}
		// Returns the incoming value unless a flow rule was found. computeStartingFlows always
		// passes false.
		return foundFlowsInCaseType;
	}

    /**
	 * Queries the flow rules that can create work objects in the given classes and
	 * adds those not yet found to the starting flows.
	 */
	private void legacyQueryForStartingFlows(String aInsName,
			PRThread thread, List tempList, StringBuilder sWhereRSV,
			String sClassGrpName, StringBuilder strInheritedWhere) {

		// Selects flow rules that can create work objects. They are optionally limited by the
		// ruleset version filter and always limited to the class list in strInheritedWhere.
		StringBuilder strSQL = new StringBuilder();
		strSQL.append("SELECT pxObjClass AS \"pxObjClass\",pzInsKey as \"pxInsHandle\",  pyClassName AS \"pyClassName\"  ,  pyFlowType AS \"pyFlowType\"  ,  pyLabel AS \"pyLabel\",pxInsName AS \"pxInsName\" ");
		strSQL.append(" FROM {CLASS:Rule-Obj-Flow} ");
		strSQL.append(" WHERE pxObjClass = 'Rule-Obj-Flow' ");
		strSQL.append(" AND pyCanCreateWorkObject = 'true' ");
		// When no ruleset had a colon, sWhereRSV may hold only the internal-status filter, or
		// nothing at all.
		if (sWhereRSV.length() > 0) {
			strSQL.append(" AND ").append(sWhereRSV);
		}
		strSQL.append(" AND " + strInheritedWhere);

		ClipboardPage browsePage = thread.createPage("Code-Pega-List", "");
		browsePage.putString("pyMaxRecords", "0");
		try {
            if (oLogStartingFlows.isDebugEnabled())
            {
                oLogStartingFlows.debug(
                    "computeStartingFlows(): Executing legacy query for starting flows in classes with no case type rule: " + strSQL.toString());
            }
			thread.getDatabase().executeRDB(strSQL.toString(), browsePage);
		} catch (DatabaseException e) {
			oLog.error("Error finding starting flows for application " + aInsName, e);
			// Setting browsePage to null skips result handling. A failed query therefore adds no
			// flows but does not stop the caller's loop.
			browsePage = null;
		}
		if(browsePage != null) {
			ClipboardProperty pProp = browsePage.getProperty("pxResults");
			int count = browsePage.getInteger("pxResultCount");
            if (oLogStartingFlows.isDebugEnabled())
            {
                oLogStartingFlows.debug(
                    "computeStartingFlows(): Found: " + count + " starting flows");
            }
			Iterator iterator = pProp.iterator();
			
			String sObjClass;
			String sInsHandle;
			String sClassname;
			String sFlowType;
			String sLabel;
			String sInsName;

			while(iterator.hasNext()) {
				HashMap map = new HashMap();            		
				ClipboardProperty pElem = (ClipboardProperty)iterator.next();
				ClipboardPage pDef = pElem.getPageValue();
				sObjClass = pDef.getString("pxObjClass");
				sInsHandle = pDef.getString("pxInsHandle");
				sClassname = pDef.getString("pyClassName");
				sFlowType = pDef.getString("pyFlowType");
				sLabel = pDef.getString("pyLabel");	
				sInsName = pDef.getString("pxInsName");
				// Handles already taken, whether from case type rules or from earlier class
				// groups, are skipped. New handles are recorded in tempList so that later groups
				// skip them too.
				if (!tempList.contains(sInsHandle)) {
		            if (oLogStartingFlows.isDebugEnabled())
		            {
		                oLogStartingFlows.debug(
	                        "computeStartingFlows(): Adding starting flow " + sInsHandle + " from legacy query");
		            }
					tempList.add(sInsHandle);
					map.put("pxObjClass", sObjClass);
					map.put("pxInsHandle", sInsHandle);
					map.put("pyClassName", sClassname);
					map.put("pyFlowType", sFlowType);
					map.put("pyLabel", sLabel);
					map.put("pxInsName", sInsName);
					mStartingFlows.put( iIndexForStartingFlowsMap+":"+sClassGrpName, map );
		            iIndexForStartingFlowsMap++;
				}
			}
		}

	}
	
	
	public boolean requiresInvalidation(String aWorkPoolName) {
	
		// '*' matches every conclusion. Any other name matches only if it is one of this
		// application's collected work pools, compared exactly and case-sensitively.
		if( aWorkPoolName.equals("*") )
			return true;
		
        return mWorkPoolsForFlush.contains( aWorkPoolName );
	}

	
	private ArrayList getChildrenClasses(String aClassName) {
		PRThread thread = ThreadContainer.get();
		ClassDefinition cd_thisClass = thread.getDatabase().getClassDef(aClassName);
		// In case its an external class, just return null;
		if (cd_thisClass == null){
			return null;
		}
		String strChildClassName = null;
		ArrayList al_ChildClasses = new ArrayList();
		// Walks the descendant iterator and collects each class's name in the order the iterator
		// returns them.
		for(Iterator<ClassDefinition> i = cd_thisClass.getDescendantIter(); i.hasNext(); ) {
			ClassDefinition thisClassDef = i.next();
			strChildClassName = thisClassDef.getName();
			al_ChildClasses.add(strChildClassName);
		}
		return al_ChildClasses;
	}
	
	/**
	 * Builds two OR-joined filters from ruleset entries of the form name:version. strWhereRS
	 * filters by ruleset name only, while strWhereRSV also bounds pyRuleSetVersion. Example: for
	 * the entry RS1:01-02, strWhereRS gets pyRuleSet = 'RS1', and strWhereRSV gets pyRuleSet =
	 * 'RS1' AND pyRuleSetVersion <= '01-02-99' AND pyRuleSetVersion >= '01', each wrapped in
	 * parentheses. Both builders are only appended to, so callers pass empty ones.
	 */
	private void getWhereClause(Set aSet, StringBuilder strWhereRS, StringBuilder strWhereRSV) 
    {
		String strRuleSet = "";
		String strRuleSetVersion = ""; 
	    int nIdx = -1;
	    int nRSVLength = 0;
	    boolean bFirstWhere = true;
	    
	    strWhereRS.append(" ( ");
	    strWhereRSV.append(" ( ");
	    Iterator iterator = aSet.iterator();
        while (iterator.hasNext())
        {
            String strRS = (String)iterator.next();
            if (strRS.indexOf(":") > -1)
            {
				// The OR separator goes before every colon entry except the first. Entries without
				// a colon add no text and do not clear bFirstWhere.
				if (!bFirstWhere) {
					strWhereRS.append(" OR ");
					strWhereRSV.append(" OR ");					
				}
				
				strRuleSet = ""; 
				strRuleSetVersion = "";
    			nIdx = strRS.indexOf(":");
    			if (nIdx > -1) {
    				strRuleSet = strRS.substring(0,nIdx);
					strRuleSetVersion =  strRS.substring(nIdx+1);
    							
					// pad partial versions to the highest matching version
					nRSVLength = strRuleSetVersion.length();
					switch (nRSVLength)
					{
						case 1: strRuleSetVersion = strRuleSetVersion + "9-99-99"; break;
						case 2: strRuleSetVersion = strRuleSetVersion + "-99-99"; break;
						case 3: strRuleSetVersion = strRuleSetVersion + "99-99"; break;
						case 4: strRuleSetVersion = strRuleSetVersion + "9-99"; break;
						case 5: strRuleSetVersion = strRuleSetVersion + "-99"; break;
						case 6: strRuleSetVersion = strRuleSetVersion + "99"; break;
						case 7: strRuleSetVersion = strRuleSetVersion + "9"; break;
					}
		           
    	            
					// A ruleset entry with a colon but no version text limits by ruleset name
					// only. Entries with no colon are skipped and add no filter text.
					if (nRSVLength == 0) {
						strWhereRS.append(" (pyRuleSet = '"+strRuleSet.replace("'", "''")+"') ");
						strWhereRSV.append(" (pyRuleSet = '"+strRuleSet.replace("'", "''")+"') ");
					} else {
			           strWhereRS.append(" (pyRuleSet = '"+strRuleSet.replace("'", "''")+"') ");
			           strWhereRSV.append(" (pyRuleSet = '"+strRuleSet.replace("'", "''")+"' AND pyRuleSetVersion <= '"+strRuleSetVersion.replace("'", "''")+"' ");
			           // The lower bound is the first two characters of the padded version, for
			           // example '01' for '01-02-99'. A one-character version such as '1' gets no
			           // lower bound, only the bound <= '19-99-99'.
			           if (nRSVLength >= 2) {
							strWhereRSV.append(" AND pyRuleSetVersion >= '" + strRuleSetVersion.substring(0,2).replace("'", "''") + "' ");
			           }
			           strWhereRSV.append(" )");
					}
    			}
    			bFirstWhere = false;
            }
        }
        // When no entry contains a colon, both builders are cleared instead of being left as an
        // unclosed " ( ". The caller in computeStartingFlows then treats an empty strWhereRS as
        // "skip the class group query".
        if (bFirstWhere) {
        	strWhereRSV.setLength(0);
        	strWhereRS.setLength(0);
        } else {
        	strWhereRSV.append(" ) ");
        	strWhereRS.append(" ) ");
        }
        
        // Unless ContentBuilder.when reports the developer condition as true, internal rules are
        // excluded. The exclusion goes into strWhereRSV only, joined with AND when a ruleset
        // filter is already present.
        if (!ContentBuilder.when("IsAPegaDeveloper")) {
        	if (strWhereRSV.length() == 0) {
        		strWhereRSV.append(" (pyMethodStatus <> 'Internal' or pyMethodStatus is null)");
        	} else {        		
        		strWhereRSV.append(" AND (pyMethodStatus <> 'Internal' or pyMethodStatus is null)");
        	}
        }

	}
	
	
	// returns a copy of the work pools of this application
	public Set getWorkPoolsForFlush() {
		// Because this is a copy, callers can change the returned set without affecting
		// requiresInvalidation.
		Set s = new HashSet();
		s.addAll(this.mWorkPoolsForFlush);
		return s;
	}	
	
	/**
	 * Gives access to a fresh instance and to the type name and version constants without needing
	 * a conclusion in hand.
	 */
	public  static class StaticHelper
	{
		public RuleApplicationConclusion get()
		{
			return(new RuleApplicationConclusion());
		}
		
		public String getType()
		{
			return(sType);
		}
		
		public String getVersion()
		{
			return(sVersion);
		}
	}

	@Override
	public boolean checkIfDependentRule(String aClassName) {
		// Only System-CachedConclusion counts as a dependent rule. This is the same pxObjClass
		// used when the dependency keys are derived in initialize.
		return "System-CachedConclusion".equals(aClassName);
	}
	
	
	@Override
	public String getTenantName() {
		return mTenantName;
	}
	
	@Override
	public boolean isNullObject() {
		// True only after the ruleset lookup in initialize failed with
		// InvalidConfigurationException. The flag is not serialized.
		return mIsNullObject;
	}
	
	@Override
	public ConclusionSearchOrder getSearchOrder() {
		return ConclusionSearchOrder.TENANT_USING_SHARED;
	}
	
	@Override
	public boolean canResolveKeyFromDependentRule() {
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two conclusions are equal when both conclusion name and tenant name match, with null
		// treated as the empty string on either side. Flows, work pools and dependency keys are
		// not compared.
		if (obj == this) 
			return true;
		
		if (!(obj instanceof RuleApplicationConclusion)) 
			return false;
		
		String thisName = (mName != null ? mName : "");	    
		String thisTenantName = (mTenantName != null ? mTenantName : "");
		
		
		String objName = ((RuleApplicationConclusion)obj).mName;		
		objName = (objName != null ? objName : "");
		String objTenantName = ((RuleApplicationConclusion)obj).mTenantName;
		objTenantName = (objTenantName != null ? objTenantName : "");
		
		if (thisName.equals(objName) && thisTenantName.equals(objTenantName))
			return true;
		
		return false;
	}
	
	@Override
	public int hashCode() {		
		String name = (mName != null ? mName : "");	    
				
		// Hashes the name followed by the tenant name, the same two fields that equals compares.
		return (name.concat(mTenantName)).hashCode();		
	}
	
}
