package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.PropertyReferencePoolImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.IndexDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.PropertyMapping;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.NoSuchReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/** Contains methods which do the actual work of calculating, deleting, and writing Indexes */
public final class Indexer
{

  /** Version. 
   */
  private static final String VERSION = ModuleVersion.register("$Id: Indexer.java 191442 2016-05-06 13:18:56Z devuser $");

  /** Instantiate logger.
   */
  protected static final LogHelper oLog = new LogHelper(Indexer.class);

  /**
   * This is read once when the class loads, so changing the setting has no effect until restart.
   */
  private static final boolean oForceIndex = PREngineProvider.getExec().getSettings().getAsBoolean("/declarative/AlwaysForceIndex", false);  
  
  /**
   * When true, any change outside the context page rewrites the whole purpose instead of trying
   * the narrower checks against the context page.
   */
  private static final boolean gUpdateEntirePurposeInChangeBasedImplementation = PREngineProvider.getExec().getSettings().getAsBoolean("/Compatibility/UpdateEntirePurposeInChangeBasedImplementation", false);

  /** Inferred Property, Action Name, used for logging */
  private static final String ACTION_INDEX_REWRITE = "Index-Rewrite";
  
  /** Inferred Property, Action Name, used for logging */
  private static final String ACTION_INDEX = "Index";
  
  /** Inferred Property, Action Name, used for logging */
  private static final String ACTION_INDEX_WRITE = "Index-Write";
  
  /** Inferred Property, Action Name, used for logging */
  private static final String ACTION_INDEX_EVALUATE_WHEN = "Index-EvaluateWhen";
  
  /** Inferred Property, Action Name, used for logging */
  private static final String ACTION_INDEX_DELETE = "Index-Delete";
  
  static
  { 
    if (oForceIndex)
    {
      oLog.infoForced("All saves will have force index applied.");      
    }
    
  }
  /**
   * The default is 100. The static block below replaces it with the
   * alerts/database/indexesperinstance setting when that setting is present.
   */
  public static int gIndexCountAlertThreshold = 100;      
  static
  {
    gIndexCountAlertThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/database/indexesperinstance", gIndexCountAlertThreshold);
  }

  /** Updates all indexes for a particular instance page.  aInstancePage is assumed to be an instance that is subject to indexing.
   *
   * @param aInstancePage The instance page for whom indexes will be calculated and written.
   * @param aOps the caller's stored operations - generally, the updateIndexes methods create indexes by doing inserts and updates in the database
   * @param aDB The database being used
   *
   * @throws DatabaseException                    if any index rule cannot be processed for any reason
   */
  static void updateIndexes( ClipboardPage aInstancePage,
                             DeferredOperationsImpl aOps,
                             EngineDatabase aDB ) throws DatabaseException
  {
    // A "true" value in pzReindex, or the AlwaysForceIndex setting, asks for a full rebuild. The
    // flag is removed once that rebuild has been queued, so the next save goes back to incremental
    // processing unless the setting forces it.
    boolean forceReindex = oForceIndex;
    
    ClipboardProperty forceReindexProperty = aInstancePage.getIfPresent("pzReindex");
    if( forceReindexProperty != null && forceReindexProperty.getStringValue().equals("true") )
    {
      forceReindex = true;
    }
    
    int indexCount = 0;
    if( forceReindex )
    {
      // A full rebuild reads index definitions through the database's thread, so a database
      // without a thread is rejected before any work starts.
      if( aDB.getThread() == null )
      {
        throw new IllegalStateException("Attempting to re-index an instance from scratch when using a database interface that is not associated with a thread");
      }
      if( oLog.isDebugEnabled() )
      {
    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "Rebuilding indexes from scratch as forceReindex is true", ACTION_INDEX);
        oLog.debug(message);
      }
      indexCount = writeAllIndexesForInstance( aInstancePage, aOps, aDB, false );
      aInstancePage.remove("pzReindex");
    }
    else
    {
      if( oLog.isDebugEnabled() )
      {
    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "Updating Indexes for instance using tracked change information", ACTION_INDEX);
      	oLog.debug(message);
      }
      indexCount = calulateIndexesIncrementallyForInstance(aInstancePage, aOps, aDB) ;
    }
    
    // PEGA0034 is raised when one save writes at least gIndexCountAlertThreshold index rows. With
    // the default of 100, a save writing 100 rows raises the alert.
    if( oLog.isAlertEnabled() && indexCount >= gIndexCountAlertThreshold )
    {
      oLog.alert("PEGA0034", StringUtils.concat(0, "Number of indexes written for instance ", aInstancePage.getString("pzInsKey"),
                 " exceeded threshold of ", String.valueOf(gIndexCountAlertThreshold), " : ", String.valueOf(indexCount)),
                 indexCount, gIndexCountAlertThreshold, null, null);
    }
  }

  /**
   * This method is based on Change Based determining of indexes rather than brute-force resaves of indexes.
   * @return the number of indexes written
   * @throws DatabaseException
   */
  private static int calulateIndexesIncrementallyForInstance( ClipboardPage aInstancePage,
                                                  DeferredOperationsImpl aOps,
                                                  EngineDatabase aDB ) throws DatabaseException
  {
    Updates updates = new Updates( aInstancePage ,aDB) ;

    // Change list 2 holds the changes tracked for indexing, and clearCommitScopeChanges empties
    // the same list.
    Map changeList = ((ClipboardPageAPI)aInstancePage).getChangeLists().get(2);
    if( !changeList.isEmpty() )
    {
      // iterate over a copy of the change list
      changeList = (Map) ((HashMap) changeList).clone();
      Iterator updateIter = changeList.values().iterator();
      while( updateIter.hasNext() )
      {
        VariableChange var = (VariableChange)updateIter.next();
        if( oLog.isDebugEnabled() )
        {
          JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Examining change %s", var.getProperty().getReference()), ACTION_INDEX);
          oLog.debug(message);
        }
        // If the changed page has indexes that are not owned by this instance, recalculate all indexes from scratch.
        ClipboardProperty idxProp = var.getProperty();
        // Only a page-mode property that has not been deleted is checked for foreign index
        // ownership. A deleted property has no parent page to inspect.
        if( idxProp.getMode() == 'S' && !isChangeADelete(var) )
        {
          // get owner page index property
          ClipboardProperty pzIndexOwnerOfChangedProp = idxProp.getPageValue().getIfPresent( "pzIndexOwnerKey" );
          // get pzindex page
          ClipboardProperty pzIndexesOfChangedProp = idxProp.getPageValue().getIfPresent( "pzIndexes" );

          // When the changed page carries pzIndexes but its owner key is missing or names a
          // different instance, the index numbers on it cannot be trusted for incremental updates.
          // The counter is dropped and every index of this instance is rebuilt, which also ends
          // the loop over the remaining changes.
          if( pzIndexesOfChangedProp != null &&
              (pzIndexOwnerOfChangedProp == null ||
              !pzIndexOwnerOfChangedProp.getStringValue().equalsIgnoreCase(aInstancePage.getString("pzInsKey"))))
          {
          	/* This page has indexes but the instance is not the owner of the indexes,
          	 * so the indexes are recalculated from scratch */ 
            aInstancePage.remove( "pzIndexCount" );
            return writeAllIndexesForInstance(aInstancePage, aOps, aDB, true);
          }
        }
        calculateIndexUpdatesForChangedProperty( aDB.getThread(), var, aInstancePage, updates );
      }
    }
    else if( oLog.isInfoEnabled() )
    {
    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "No tracked changes associated with this page", ACTION_INDEX);
      oLog.info(message, oLog.isDebugEnabled() ? new Throwable() : null);
    }
    // Write the entire purposes first, then the changed context pages
    return updates.write( aOps ) ;
  }

  /**
   * For a particular changed Property, look at the Index definitions and determine the best way to go about updating indexes.
   */
  private static void calculateIndexUpdatesForChangedProperty( IPRThread aThread, VariableChange aChange, ClipboardPage aTopLevelPage, Updates aUpdates )
  { 
	boolean bFoundAtLeastOne = false;
    Iterator indexDefIter = null;
    List lstIndexRules = PREngineProvider.getExec().getProcessingSupport().getIndexDefinitionsForChange(aThread, aTopLevelPage.getClassName(), aChange );
    if( lstIndexRules != null )
    {
      indexDefIter = lstIndexRules.iterator();
    }
    if( indexDefIter != null )
    {
      while( indexDefIter.hasNext() )
      {	  
    	bFoundAtLeastOne = true;
        IndexDefinition indexDef = (IndexDefinition)indexDefIter.next();
        calculateIndexUpdatesForChangedPropertyAndSinglePurpose(aChange, indexDef, aTopLevelPage, aUpdates);
        if( oLog.isDebugEnabled() )
        {
        	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, String.format("Calculating Index Updates using Index Def %s", indexDef), ACTION_INDEX);
          oLog.debug(message);
        }
      }
    }
    if (!bFoundAtLeastOne && oLog.isWarnEnabled()){
    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, String.format("No index definitions were prepared from the change on %s", aChange.getProperty().getReference()), ACTION_INDEX);
    	oLog.warn(message);
    }
  }
  /**
   * A change counts as a delete when its property no longer has a parent page.
   */
  private static boolean isChangeADelete( VariableChange aChange )
  {
    ClipboardProperty changedProperty = aChange.getProperty();
    ClipboardPage parentPage = changedProperty.getParentPage();
    return (parentPage == null);
  }
  /**
   * Decides whether a change lies at or below the context page of the definition, so that only
   * that context page needs rewriting. With no context path, any change at depth 0 or deeper
   * matches. A change to the context page reference itself returns false so the caller can handle
   * it separately.
   */
  private static boolean isChangeWithinContextPage( IndexDefinition aIndexDef, ClipboardPage aTopLevelPage, VariableChange aChange )
  {
    String pageContext = aIndexDef.getPageContextPath();
    boolean indexHasPageContext = false;
    PropertyReference.I pageContextReference = null ;
    int pageContextRefSize;
    if( pageContext.length() > 0 )
    {
      pageContextReference = PropertyReferencePoolImpl.get( pageContext, true ) ;
      pageContextRefSize = pageContextReference.size(); 
      indexHasPageContext = true;
    }
    else
    {
      pageContextRefSize = 0;
    }
    ClipboardProperty parentOfChangedProperty = null;
    if( isChangeADelete( aChange ) )
    {
    	// For a deleted property the parent property has to be reached through the change's
    	// recorded parent page, because the property itself no longer has one.
    	parentOfChangedProperty = aChange.getParentPage().getParentProperty();
    }
    else
    {
	    ClipboardProperty changedProp = aChange.getProperty();
	    parentOfChangedProperty = changedProp.getParentProperty();
    }
    PropertyReference.I parentOfChangedPropertyRef = null ;
    int parentPropertyRefSize = 0;
    if( parentOfChangedProperty != null )
    {
        parentOfChangedPropertyRef = ((ClipboardPropertyAPI) parentOfChangedProperty).getReferenceObject(aTopLevelPage) ;
        parentPropertyRefSize = parentOfChangedPropertyRef.size();
    }
    // further optimization for changes underneath context page 
    // only if the change is at the level of the context page or deeper.
    boolean possibleMatchByLength = parentPropertyRefSize >= pageContextRefSize;
    if( possibleMatchByLength && indexHasPageContext )
    {
      // If the change is the context page it self and not a property on it then return false
      if( aChange.getPropertyPathReference().equals( pageContextReference ) )
      {
        return false;
      }
      
      boolean changedPropStartsWithPageContext = aChange.getPropertyPathReference().startsWith(pageContextReference);
      
      // A context path that ends in a fixed subscript, such as .Items(2), also requires the
      // changed property's parent reference to carry a subscript at that depth. A trailing "*"
      // subscript matches any element, so a prefix match is enough.
      if( pageContextReference.hasSubscript( pageContextRefSize-1 ) && ! pageContextReference.getSubscript( pageContextRefSize-1 ).equals("*") )
      {        
        return changedPropStartsWithPageContext && parentOfChangedPropertyRef.hasSubscript( pageContextRefSize-1 );
      }
      else
      {
        return changedPropStartsWithPageContext;
      }
    }
    return possibleMatchByLength;
  }
  
  /**
   * @return true if the Change is a parent of the Context page
   */
  public static boolean isChangeParentOfContext( IndexDefinition aIndexDef, VariableChange aChange )
  {
    PropertyReference.I pageContextReference = PropertyReferencePoolImpl.get( aIndexDef.getPageContextPath(), true ) ;
    if( aChange.getPropertyPathReference().equals( pageContextReference ) )
    {
        return false;
    }
    int changePropRefSize = aChange.getPropertyPathReference().size();
    int pageContextRefSize = pageContextReference.size();

    // A change path longer than the context path can never be its parent.
    return pageContextRefSize >= changePropRefSize ? pageContextReference.startsWith(aChange.getPropertyPathReference()) : false;
  }

  /**
   * @return true if the Change is the Context page itself
   */
  public static boolean isContextPageTheChange( IndexDefinition aIndexDef, VariableChange aChange )
  {
    PropertyReference.I pageContextReference = PropertyReferencePoolImpl.get( aIndexDef.getPageContextPath(), true ) ;
    if( aChange.getPropertyPathReference().equals( pageContextReference ) )
    {
        return true;
    }
    return false;
  }

  /**
   * Resolves the concrete context page reached through the changed property. It may return null,
   * and updateContextPage ignores a null page.
   */
  private static ClipboardPage getContextPageForChange( IndexDefinition aIndexDef, VariableChange aChange )
  {
    String pageContext = aIndexDef.getPageContextPath();
    return aChange.getLeafPage(pageContext);
  }

  /**
   * Chooses, for one definition, between rewriting the whole purpose, rewriting specific context
   * pages, or doing nothing. The branches are checked in order: a string group, then no context
   * path, then a delete, then a change inside the context page, the compatibility switch, a change
   * equal to the context page, and a change that is a parent of the context page.
   */
  private static void calculateIndexUpdatesForChangedPropertyAndSinglePurpose(
		  VariableChange aChange, IndexDefinition aIndexDef, ClipboardPage aTopLevelPage, Updates aUpdates )
  {
    final boolean isLogEnabled = oLog.isDebugEnabled();
  	StringBuilder message = null;    
    if( isLogEnabled)
    {
      message = StringBuilderFactory.acquire();
      message.append("Calculating Index Updates For Changed Property : [" + aChange + "] for the Index: [" + aIndexDef + "]. ");
    }

    //datapage page and page lists are not allowed in property indexes on the context page; only a warning is logged here.
    logWhenReferenceTypeAutoPopulatePropertiesAreInvolved(aIndexDef, aTopLevelPage);
    
    // Rows for a string group come from every member of the group, so a single changed member
    // cannot be mapped to one context page and the whole purpose is rewritten.
    if( aIndexDef.hasStringGroup() )
    {
        if( isLogEnabled)
        {
          message.append("Index has string group. Updating entire purpose");
        }
        aUpdates.updateEntirePurpose( aIndexDef );
    }
    else if( StringUtils.isBlank( aIndexDef.getPageContextPath()))
    {
        if( isLogEnabled)
        {
          message.append("No context defined. Updating the context page.");
        }
      aUpdates.updateContextPage( getContextPageForChange( aIndexDef,aChange ), aIndexDef );
    }
    else if( isChangeADelete( aChange ) )
    {
      if( isLogEnabled)
      { 
        message.append("Change is a Delete. ");
      }
      if( isChangeWithinContextPage( aIndexDef, aTopLevelPage, aChange ) )
      {
        if( isLogEnabled)
        {
          message.append("Change is within context page. Updating the context page.");
        }
        aUpdates.updateContextPage( getContextPageForChange ( aIndexDef, aChange ), aIndexDef ); 
      }
      else
      {
        if( isLogEnabled)
        { 
          message.append("Change is NOT within context page. Updating entire purpose.");
        }
        aUpdates.updateEntirePurpose( aIndexDef ); 
      }
    }
    // Change is not a delete. An add/modify or localchange
    else
    {      
      if( isLogEnabled)
      {
        message.append("Change is NOT a Delete. ");
      }
      if( isChangeWithinContextPage( aIndexDef, aTopLevelPage, aChange ) )
      {
        if( isLogEnabled)
        {         
          message.append("Change is within context page. Updating the context page.");
        }
        aUpdates.updateContextPage( getContextPageForChange ( aIndexDef, aChange ), aIndexDef );
      }
      else if (gUpdateEntirePurposeInChangeBasedImplementation)
      {
        if( isLogEnabled)
        { 
          message.append("Change is NOT within context page. Updating entire purpose becuase '/Compatibility/UpdateEntirePurposeInChangeBasedImplementation' is true");
        }
        aUpdates.updateEntirePurpose( aIndexDef ); 
      }
      else  if (isContextPageTheChange( aIndexDef, aChange ))
      {
        if( isLogEnabled)
        {
          message.append("Change is EQUAL to context page.");
        }
    	// A change to the context page itself may stand for several pages, for example list
    	// elements, and each one that actually changed is rewritten. A null list queues nothing.
    	List<ClipboardPage> list = aChange.getActualChangedContextPages( aIndexDef.getPageContextPath() );
		if (list != null)
		{
	        if( isLogEnabled)
	        {
	          message.append(" Updating the context page(s)");
	        }
			for (ClipboardPage page : list)
			{
		        aUpdates.updateContextPage( page, aIndexDef );
			}
		}
      }
      else if( isChangeParentOfContext( aIndexDef, aChange ) )
      {
        if( isLogEnabled)
        { 
          message.append("Change is NOT within context page. Updating entire purpose regardless");
        }
        aUpdates.updateEntirePurpose( aIndexDef );
      }
      else
      {
        if( oLog.isInfoEnabled() )
        {
        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, String.format("No index updates calculated for change %s with given index def %s", aChange.getProperty().getReference(), aIndexDef), ACTION_INDEX);
          oLog.info(messageObj, isLogEnabled ? new Throwable() : null);
        }
      }
    }
    
    // The pooled builder is returned to the factory only through exchangeForString on this path.
    // It is acquired only when debug logging is enabled.
    if( isLogEnabled && message != null )
    {
        JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, StringBuilderFactory.exchangeForString(message), ACTION_INDEX);
        oLog.debug(messageObj);
    }
  }

  /**
   * Logs a warning when the page context or an indexed property of the index definition contains a Page or Page List
   * property that refers to a datapage (ReferenceType Auto-Populate property). No exception is thrown.
   *
   * @param aIndexDef
   * @param aTopLevelPage
   */
  private static void logWhenReferenceTypeAutoPopulatePropertiesAreInvolved(
		IndexDefinition aIndexDef, ClipboardPage aTopLevelPage) 
  {
	  Dictionary dictionary = DictionaryImpl.getDictionary();
      String contextPath = aIndexDef.getPageContextPath();
      String purpose = aIndexDef.getPurpose();
      
      StringBuilder message = StringBuilderFactory.acquire(2 * 1024);
      try
      {
        if( dictionary.isThereAnyAutopopulateInThisPropertyReference( aIndexDef.getObjectClass(), contextPath, true ) )
        {
          // Context page has datapage reference.
          message.append(String.format("Page Context: %s in Declare Index: %s shouldn't contain property of type Page or " +
                  "Page List that refers to datapage for data (ReferenceType Auto-Populate property).", contextPath, purpose ));
        }
        
        //Property being indexed
        Collection propertyMappings = aIndexDef.getPropertyMappings();
        for (Object propertyMapping : propertyMappings)
        {
          String fromProperty = ((PropertyMapping) propertyMapping).getFromProperty();
          //Check if the property being indexed has datapage reference.
          if( dictionary.isThereAnyAutopopulateInThisPropertyReference( aIndexDef.getPageContextClass(), fromProperty, true ) )
          {
            //there is an index defined on a property which has datapage reference.
            message.append(String.format("Property: %s which is being indexed in Declare Index rule: %s shouldn't contain property of type Page or " +
                    "Page List that refers to datapage for data (ReferenceType Auto-Populate property).", fromProperty, purpose ));
          }
        }
      
        //Only log a warning, don't throw.
        if( oLog.isWarnEnabled() && message.length() != 0 )
        {
        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, message.toString(), ACTION_INDEX);
            oLog.warn(messageObj);
        }
      }
      finally
      {
        StringBuilderFactory.release(message);
     }
	}

	/**
   * Deletes all indexes for a particular instance page.  aInstancePage is assumed to be an instance that is subject to indexing.
   *
   * @param aInstancePage The instance page for whom indexes will be deleted.
   * @param aOps          the caller's stored operations - generally, the updateIndexes methods create indexes by doing inserts and updates in the database
   * @param aDB           The database being used
   *
   * @throws DatabaseException                    if any index rule cannot be processed for any reason
   */
  static void deleteIndexes( ClipboardPage aInstancePage,
                             DeferredOperationsImpl aOps,
                             EngineDatabase aDB ) throws DatabaseException
  {
    // Remove pzIndexCount from the instance so we know its indexes have been deleted.
    aInstancePage.remove( "pzIndexCount" );
    String instanceClass = aInstancePage.getString( "pxObjClass" );

    DeclarativeReporterListener driLog = ((InfEngUtilsAPI)aDB.getThread().getInfEngUtils()).getDeclarativeReporterListener() ;

    List lstIndexesForClass = PREngineProvider.getExec().getProcessingSupport().getIndexDefinitionsForClass(aDB.getThread(), aInstancePage.getClassName());
    if(lstIndexesForClass == null || lstIndexesForClass.size()==0)
    {
      if (oLog.isInfoEnabled())
      {
    	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("No index entries found for class: %s", instanceClass), ACTION_INDEX_DELETE);
        oLog.info(messageObj, oLog.isDebugEnabled() ? new Throwable() : null);
      }
    }
    else
    {
      for (int i=0; i<lstIndexesForClass.size(); i++) 
      {
        IndexDefinition indexDef2 = (IndexDefinition) lstIndexesForClass.get(i);
	

        if (oLog.isDebugEnabled())
        {
        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Deleting instances for index def: %s", indexDef2), ACTION_INDEX_DELETE);
          oLog.debug(messageObj);
        }          
        // Delete all indexes of the index class for this instance
        aOps.add(aOps.new DeleteIndexesForInstance( aInstancePage.getString( "pzInsKey" ), indexDef2.getIndexClass() ));

        // Delete this index reference from the context page
        Collection contextPageProperties;
        // If no Context Page defined for Index then deleting Key on this page
        if (indexDef2.getPageContextPath().trim().length() == 0)
        {
          contextPageProperties = Collections.singleton( aInstancePage );
        }
        else
        { 
          PropertyReference.I ref = PropertyReferencePoolImpl.get(indexDef2.getPageContextPath(), true);
          contextPageProperties = ref.filter(aInstancePage);
        }

        if( contextPageProperties != null )
        {
          Iterator contextPageIter = contextPageProperties.iterator();
          while( contextPageIter.hasNext() )
          {
            ClipboardPage contextPage;
            Object next = contextPageIter.next();
            if( next instanceof ClipboardPage )
            {
              contextPage = ((ClipboardPage)next);
            }
            else
            {
              contextPage = ((ClipboardProperty)next).getPageValue();
            }
            ClipboardProperty indexCounts = contextPage.getProperty( "pzIndexes" );
            // The value is read and discarded before removal.
            indexCounts.getStringValue( indexDef2.getPurpose() );
            indexCounts.remove( indexDef2.getPurpose() );
            // The instance key is passed as a supplier, so it is only computed if the listener
            // uses it.
            driLog.noteIndexDelete(indexDef2, aInstancePage.getName(), aInstancePage.getClassName(), () -> aInstancePage!=null?aInstancePage.getString("pzInsKey", true):null, "Context Page : "+contextPage.getReference());
          }
        }
      }
    }
  }


  
  
  /**
   * Queues a delete-then-write for every index definition of the instance's class and returns the
   * number of rows queued. Returns 0 when the class has no definitions. The reset flag is not read
   * here.
   */
  static int writeAllIndexesForInstance( ClipboardPage aInstancePage,
                                         DeferredOperationsImpl aOps,
                                         EngineDatabase aDB,
                                         boolean reset) throws DatabaseException
  {
    String instanceClass = aInstancePage.getString("pxObjClass");

    int indexesWrittenCount = 0;
    // THIS SECTION OF THE CODE IS FOR UPDATING ALL INDEXES ON THE INSTANCE 

    List lstIndexesForClass = PREngineProvider.getExec().getProcessingSupport().getIndexDefinitionsForClass(aDB.getThread(), aInstancePage.getClassName());
    if( lstIndexesForClass == null ||
        lstIndexesForClass.size() == 0 )
    {
        if( oLog.isInfoEnabled() )
        {
        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("No index entries found for class: %s", instanceClass), ACTION_INDEX);
          oLog.info(messageObj, oLog.isDebugEnabled() ? new Throwable() : null);
        }
    }
    else
    {

      for( int i=0; i < lstIndexesForClass.size(); i++ )
      {
        IndexDefinition indexDef = (IndexDefinition)lstIndexesForClass.get(i);
        if( oLog.isDebugEnabled() )
        {
          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Writing indexes for definition : %s", indexDef), ACTION_INDEX);
          oLog.debug(messageObj);
        }
        indexesWrittenCount += writeIndexesForDef(indexDef, aInstancePage, aOps, aDB);
      }
    }
    return indexesWrittenCount;
  }


	/**
	 * Evaluates When rule for a particular index definition.
	 * @param aTools
	 * @param aIndexDef
	 * @param aInstancePage
	 * @return false when the When rule evaluates to false; true when it evaluates to true, when there is no When rule
	 * or when no PublicAPI is available.
	 */
  	protected static boolean evaluateWhen(PublicAPI aTools, IndexDefinition aIndexDef, ClipboardPage aInstancePage) 
	{
		if( aTools != null )
		{
            StringMap whenKeys = aIndexDef.getWhenRuleKeys();
            if( whenKeys != null )
            {
                if( oLog.isDebugEnabled() )
                {
                	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "writeIndexesForDef(): Evaluating when rule.", ACTION_INDEX_EVALUATE_WHEN);
                  oLog.debug(message);
                }
                // The final argument 3 is passed through to the chaining engine's when evaluation
                // unchanged.
                boolean result = PREngineProvider.getExec().getChainingEngineUtil().evaluateWhen(aTools, whenKeys, aInstancePage, 3 ) ;
                if( ! result )
                {
                	if( oLog.isDebugEnabled() )
                    {
                    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("When for index %s.%s evaluated to false", aIndexDef.getIndexClass(), aIndexDef.getPurpose()), ACTION_INDEX_EVALUATE_WHEN);
                      oLog.debug(message);
                    }
                  	return false;
                }
                
                if( oLog.isDebugEnabled() )
                {
                	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("When for index %s.%s evaluated to true", aIndexDef.getIndexClass(), aIndexDef.getPurpose()), ACTION_INDEX_EVALUATE_WHEN);
                  oLog.debug(message);
                }      
            }
		}
		else
		{
		      if( oLog.isDebugEnabled() )
		      {
		    	String message = "writeIndexesForDef(): Cannot get handle to current PublicAPI.";
		        JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, message, ACTION_INDEX_EVALUATE_WHEN);
		        oLog.debug(messageObj, new Throwable());
		      }
		}
		return true;
	}

	/**
	 * Get PublicAPI handle from the database's thread, or else the current thread. If there is no thread
	 * then return null.
	 * @param aDB
	 */
	protected static PublicAPI getPublicAPI(EngineDatabase aDB) {
        PRThread thread = aDB.getThread();
        if (thread == null)
        {
          thread = ThreadContainer.get();
        }
        if (thread != null) 
        {
        	return thread.getPublicAPI();
        }
        
        if( oLog.isDebugEnabled() )
        {
          oLog.debug( "Cannot get handle to current Thread when evaluating indexes");
        }
        return null;
	}

  /**
   * Queues removal of every existing row of this purpose for the instance, then builds and queues
   * new rows for each context page unless the When rule is false. Returns the number of rows
   * queued.
   */
  protected static int writeIndexesForDef( IndexDefinition aIndexDef, ClipboardPage aInstancePage, DeferredOperationsImpl aOps, EngineDatabase aDB ) throws DatabaseException
  {
	  DeferredOperationsImpl.DeletePurposeForInstance newOpToAdd = aOps.new DeletePurposeForInstance( aInstancePage.getString( "pzInsKey" ),aIndexDef.getIndexClass(), aIndexDef.getPurpose());
    
    // Check the purpose to make sure it will fit into the database table.
    int columnLength = aDB.getColumnLengthForProperty(newOpToAdd.getClassName(), "pxIndexPurpose");
    String aPurpose = newOpToAdd.getPurpose();
    if (aPurpose.length() > columnLength)
    {
      aInstancePage.getProperty("pxIndexPurpose").addMessage("Database-BadTableMapping-KeyPropertyTooBig" + '\t' + newOpToAdd.getClassStorageInfo().getDBTable().getDBName() + '\t' + newOpToAdd.getClassStorageInfo().getTableInfo().getKey().getTableName() + '\t' + columnLength + '\t' + aPurpose.length() + '\t' + aPurpose + '\t' + null );
      throw BadTableMappingException.createKeyPropertyTooBigException(
              newOpToAdd.getClassStorageInfo().getDBTable().getDBName(),
              newOpToAdd.getClassStorageInfo().getTableInfo().getKey().getTableName(),
              "pxIndexPurpose", 
              columnLength, 
              aPurpose.length(), 
              aPurpose, 
              newOpToAdd.getClassName(),
              "Purpose too large for index", 
              null, null );
    }
    
	  // Delete the existing indexes of this purpose for the instance.
	  aOps.add( newOpToAdd );
    
      //Call When before indexing it.
    	try
    	{
    		PublicAPI tools = getPublicAPI(aDB);
    		DeclarativeReporterListener driLog = tools!=null ? ((InfEngUtilsAPI)tools.getInfEngUtils()).getDeclarativeReporterListener() : null;
    		int indexesWrittenCount = 0;
    		boolean whenResult = evaluateWhen( tools, aIndexDef, aInstancePage );
			if( ! whenResult )
			{
		    	if( oLog.isInfoEnabled() )
		        {
		        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Previous index values may have been deleted, but no new indexes were written because When eval returned false for: %s", aIndexDef), ACTION_INDEX);
		          oLog.info(messageObj, oLog.isDebugEnabled() ? new Throwable() : null);
		        }
			    if( driLog != null )
			    	driLog.noteIndexWrite(aIndexDef, aInstancePage.getName(), aInstancePage.getClassName(), () -> aInstancePage!=null?aInstancePage.getString("pzInsKey"):null, "When Result : "+whenResult);
				return indexesWrittenCount;
			}
	        if( oLog.isDebugEnabled() )
	        {
	        	JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("When result returned true for: %s, proceeding with creating an index.", aIndexDef), ACTION_INDEX);
	          oLog.debug(messageObj);
	        }      
    		Collection contextPageProperties;
    		// If no Context Page defined then indexing this page into itself
    		if( aIndexDef.getPageContextPath().trim().length() == 0 )
    		{
    			contextPageProperties = Collections.singleton( aInstancePage );
    		}
    		else
    		{
    			PropertyReference.I ref = PropertyReferencePoolImpl.get( aIndexDef.getPageContextPath(), true ) ;
    			contextPageProperties = ref.filter( aInstancePage ); // all context pages matching the page context
    		}
    		
    		// Returns before touching the context pages when the path matches nothing, with the
    		// old rows already scheduled for deletion.
    		if (contextPageProperties == null)
    		{
    			return indexesWrittenCount;
    		}
    
    		Iterator contextPageIter = contextPageProperties.iterator();
    		if( contextPageIter.hasNext() )
    		{
    			while( contextPageIter.hasNext() )
    			{
    				// Context Page will either be a page or a property on a page
    				ClipboardPage contextPage = null;
    				Object next = contextPageIter.next();
    				if( next instanceof ClipboardPage )
    				{
    					contextPage = ((ClipboardPage)next);
    				}
    				else
    				{
    					contextPage = ((ClipboardProperty)next).getPageValue();
    				}
    				ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent( "pzIndexes" );
    				if (indexCountsForPageProperty == null)
    				{
    					if( oLog.isDebugEnabled() )
	    		        {
	    		          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("pzIndexes property is not available on context page %s. Creating it.", contextPage.getReference()), ACTION_INDEX);
	    		          oLog.debug(messageObj);
	    		        }
    					indexCountsForPageProperty = ((ClipboardPageAPI)contextPage).getProperty( "pzIndexes" );
    				}
    				    				
    				// Add/Update the index number to the index property. That's the crux of incremental processing
    				int indexCount = getNextIndexCount(aInstancePage);
    				indexCountsForPageProperty.add( aIndexDef.getPurpose(), String.valueOf(indexCount) );
    				
    				ClipboardProperty indexOwnerKey = contextPage.getIfPresent( "pzIndexOwnerKey" );
    				String insKey = aInstancePage.getString("pzInsKey");
    				//If property for Index Owner is not present or not this instance, create it and assign value. 
    				if( indexOwnerKey == null || 
    						! indexOwnerKey.getStringValue().equalsIgnoreCase(insKey))
    				{
    					//get the clipboard page API on this page
    					indexOwnerKey = ((ClipboardPageAPI)contextPage).getProperty( "pzIndexOwnerKey" );
    				    if( oLog.isDebugEnabled() )
    			        {
    			          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("pzIndexOwnerKey property is not available on context page %s. setting it with %s.", contextPage.getReference(), insKey), ACTION_INDEX);
    			          oLog.debug(messageObj);
    			        }
    					indexOwnerKey.setValue( insKey );
    				}
    				//There could be more than 1 index page for a context page.
    				List<ClipboardPage> indexPages = createIndexInstanceForContextPageAndPurpose(getPublicAPI(aDB),contextPage, indexCount, aIndexDef, aInstancePage);
    				if( oLog.isDebugEnabled() )
    		        {
    		          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Number of index pages created for context page %s is %s", contextPage.getReference(), indexPages.size()), ACTION_INDEX);
    		          oLog.debug(messageObj);
    		        }
    				for (ClipboardPage indexPage : indexPages)
    				{
						// THE INDEX INSTANCE PAGE HAS BEEN SET UP BY THE TIME WE ARRIVE HERE
						if( indexPage != null )
						{
						    if( driLog != null)
				            {
						    	final String fWhenResultInfo = String.format("When Result : %s", whenResult);
						    	final String fContextPageInfo = String.format("Context Page : %s", contextPage.getReference());
				            	driLog.noteIndexWrite(aIndexDef, aInstancePage.getName(), aInstancePage.getClassName(), () -> insKey, fWhenResultInfo, fContextPageInfo);
				            }
						    
							//Call atomic writeIndex to write all indexes.
							indexesWrittenCount += writeIndex( indexPage, false, aOps, aDB );
							if( oLog.isDebugEnabled() )
		    		        {
								final String fIndexPgInsKey = indexPage.getString("pzInsKey");
		    		          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Wrote index for context page %s with %s. Index Page insKey : %s", contextPage.getReference(), aIndexDef.getRuleKey(), fIndexPgInsKey), ACTION_INDEX_WRITE);
		    		          oLog.debug(messageObj);
		    		        }	
						    if (tools != null)
						    {
						    	PegaAPI pega = (PegaAPI) tools;
						    	String ruleSet = aIndexDef.getRuleSet();
						    	if (pega.isTraceEnabled("Declare Index", ruleSet) )
						    		pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, aIndexDef.getRuleKey(), null, false, aInstancePage, null, indexPage);
						    }
						}	
    				}
    			}
    		}
    		return indexesWrittenCount;
    	}
		catch(PRRuntimeException e)
    	{
			final String msg = String.format("An unexpected issue occurred while processing the declare index - %s on class - %s, pzInsKey - %s", aIndexDef.getPurpose(), aIndexDef.getIndexClass(), aIndexDef.getRuleKey());
			JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, msg, ACTION_INDEX_WRITE);
      		oLog.error(message);    		
      		//rethrow as is.
      		throw e;
    	}
  }


    /**
     * Builds the index pages for one context page. The row count is the size of the list or group
     * mappings: the largest size when blank properties are allowed, and otherwise the smallest, so
     * an empty list gives no rows. With two list mappings of sizes 3 and 5, blank-allowed gives 5
     * rows and disallowed gives 3. A row that has a blank value is dropped unless blank properties
     * are allowed. Forward chaining runs once after all pages are built.
     */
    public static List<ClipboardPage> createIndexInstanceForContextPageAndPurpose(PublicAPI aTools, ClipboardPage aContextPage, int aIndexCount,
                      IndexDefinition aIndexDef, ClipboardPage aInstancePage )
{
    int indexLimit = 1; // number of index rows to create

    Iterator indexPropertyIter = aIndexDef.getPropertyMappings().iterator ();
    String subscriptToProperty = null;
    while(indexPropertyIter.hasNext())
    {
        PropertyMapping mapping = (PropertyMapping)indexPropertyIter.next ();
        String from = mapping.getFromProperty();
        // A .pxSubscript mapping is not a value source. It names the target that receives the
        // subscript of each list or group element.
        if (from.equalsIgnoreCase(".pxSubscript"))
        {
        	subscriptToProperty = mapping.getToProperty();
        	continue;
        }
        
        // The shortest form is "X()", which is 3 characters. A mode that is still unknown is
        // resolved in getPropertyInfo before the group or list test.
        if (from.length () >= 3) //1 + "()" (quotes optional), so 3 minimum...
        {
            if (from.endsWith("()"))
            {
                // from is something like "Prop1()" so we need to figure out how many rows we need to do
                //   so we have a row for every elt in the list or group
                from = from.substring (0, from.length() - 2);
                ClipboardPropertyAPI fromProperty = (ClipboardPropertyAPI)aContextPage.getIfPresent( from );
                if ( fromProperty == null )
                {
                    // this property is not yet present, so we won't do anything for it
                }
                else 
                {
                    PropertyInfoImpl propInfo = getPropertyInfo(fromProperty);
                    if (propInfo.isModeStringGroup()
                        || propInfo.isModeStringList()) // ...(can't tell if it's a group or not if it's empty)
                    {
                        if (aIndexDef.indexWithBlankProperties())
                        {
                            // Use the largest size; missing values are indexed as blank.
                            indexLimit = (indexLimit < fromProperty.size() ? fromProperty.size() : indexLimit);
                        }                    
                        else // Use the smallest size; when 0 values are provided an index row is not created.
                        {
                                indexLimit = (indexLimit > fromProperty.size() ? fromProperty.size() : indexLimit);
                        }
                    }
                }
            }
        }
    } // end of while loop indexPropertyIter.hasNext() 

    List<ClipboardPage> indexPages = new ArrayList();
    Map<String,Iterator> listIterators = new HashMap();
    boolean haveAlreadySeenAValueListOrGroup = false;
    // The limit can be changed inside the loop while the first row is built, because on that pass
    // each list mapping sets or adjusts it and stores an iterator.
    for (int indexLimitIdx = 0; indexLimitIdx < indexLimit || indexLimit == -1; indexLimitIdx++)
    {
        indexPropertyIter = aIndexDef.getPropertyMappings().iterator ();
        int indexCount = indexLimitIdx > 0 ? getNextIndexCount(aInstancePage) : aIndexCount;
        // Create a page
        ClipboardPage indexPage = ClipboardPageFactoryImpl.acquire();
        indexPage.putString("pxObjClass", aIndexDef.getIndexClass());
        indexPage.putString("pxIndexCount", String.valueOf(indexCount));
        indexPage.putString("pxIndexPurpose", aIndexDef.getPurpose());
        indexPage.putString("pxInsIndexedKey", aInstancePage.getString("pzInsKey"));
        indexPage.putString("pxInsIndexedClass", aInstancePage.getString("pxObjClass"));  
        indexPages.add(indexPage);

        while(indexPropertyIter.hasNext())
        {
            PropertyMapping mapping = (PropertyMapping)indexPropertyIter.next ();
            String from = mapping.getFromProperty();
            String subscriptValue = null;
            String fromVal;
            // A mapping wrapped in double quotes is a literal and is copied without its quotes.
            // This charAt call requires from to be non-empty.
            if (from.charAt(0) == '\"' && from.charAt(from.length() - 1) == '\"')
            {
            // quoted literal value
            fromVal = from.substring(1, from.length() - 1);
            }
            else if (from.equalsIgnoreCase(".pxSubscript"))
            {
            	// special case property. 
            	ClipboardPropertyAPI fromProperty = (ClipboardPropertyAPI)aContextPage.getIfPresent( from );
	            if ( fromProperty == null )
	            {
	                continue;
	            }
	            else
	            {
	            	fromVal = fromProperty.getStringValue();            	
	            }
            }
            else
            {
              // get the value of the from property
              ClipboardPropertyAPI fromProperty = null;
              try
              {
	          	  if (from.endsWith("()"))
	          	  {
	          		// strip the trailing "()"
	           		fromProperty = (ClipboardPropertyAPI)aContextPage.getIfPresent( from.substring (0, from.length() - 2));
	          	  }
	          	  else
	          	  {
	          		fromProperty = (ClipboardPropertyAPI)aContextPage.getIfPresent( from );	          		
	          	  }
              }
              catch(NoSuchReferenceException nsrEx)
              {
            	  if( oLog.isDebugEnabled() )
				  {
					  JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Cannot determine source of %s", from), ACTION_INDEX);
					  oLog.debug(message, nsrEx );
				  }
            	  if (aTools != null)
            	  {
            		  // When a reference cannot be resolved the step status is backed out and the
            		  // value is treated as missing.
            		  aTools.getStepStatus().backoutWorst();
            	  }
              }

              if ( fromProperty == null )
              {
                fromVal = null; //in this case we will treat null as ""
              }
              else
              {
                PropertyInfoImpl propInfo = getPropertyInfo(fromProperty);
                if (propInfo.isModeStringGroup()
                    || propInfo.isModeStringList())
                {
                if (indexLimitIdx == 0)
                {
                  if (haveAlreadySeenAValueListOrGroup)
                  {
                      if (aIndexDef.indexWithBlankProperties())
                      {
                          indexLimit = (indexLimit < fromProperty.size() ? fromProperty.size() : indexLimit);
                      }                    
                      else
                      {
                        indexLimit = (indexLimit > fromProperty.size() ? fromProperty.size() : indexLimit);
                      }
                  }
                  else
                  {
                      // The first list or group seen replaces the default limit of 1 outright.
                      // Later ones widen or narrow it according to indexWithBlankProperties.
                      indexLimit = fromProperty.size();
                      haveAlreadySeenAValueListOrGroup = true;
                  }
                  listIterators.put(from, fromProperty.iterator());
                }

                  // A list shorter than the current row index has no element for this row, so its
                  // value is blank.
                  if ( fromProperty.size() <= indexLimitIdx )
                  {
                    fromVal = null;
                  }
                  else
                  {
                      // The iterator was stored on row 0 and advances one element per row, keeping
                      // the element order aligned with the row index.
                      ClipboardProperty valueProperty = (ClipboardProperty)listIterators.get(from).next();
                      fromVal = valueProperty.getStringValue();
                      if (subscriptToProperty != null)
                      {
                    	  subscriptValue  = valueProperty.getName();
                      }
                  }
                }
                else
                {
                  fromVal = fromProperty.getStringValue();
                }
              }
            }
            if (fromVal == null || fromVal.length() == 0)
            {
                if (aIndexDef.indexWithBlankProperties())
                {
                    indexPage.putString(mapping.getToProperty(), "");
                    continue;
                }

                if( oLog.isWarnEnabled() )
                {
                     JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, String.format("Not indexing due to a blank property (%s), which is disallowed by %s", from, aIndexDef), ACTION_INDEX);
                     oLog.warn(messageObj, oLog.isDebugEnabled() ? new Throwable() : null);
                }

                // A disallowed blank discards this whole row. The rest of its mappings are still
                // read so that the list iterators stay aligned with the row index.
                indexPages.remove(indexPage);
                continue;
            }
            indexPage.putString(mapping.getToProperty(), fromVal);
            
            if (subscriptValue != null)
            {
            	indexPage.putString(subscriptToProperty, subscriptValue);
            }
        }
    }
    
    // forward chain after building the index pages
    if(aTools != null ) aTools.getInfEngUtils().forwardChain( aTools ) ;       
    return indexPages;
  }

/**
 * A mode that is still unknown is resolved by calling getMode, and then the property info is read
 * again.
 */
private static PropertyInfoImpl getPropertyInfo(ClipboardPropertyAPI aProperty)
{
    PropertyInfoImpl propInfo = (PropertyInfoImpl) aProperty.getPropertyInfo();
    if (propInfo.isModeUnknown())
    {
        aProperty.getMode();
        propInfo = (PropertyInfoImpl) aProperty.getPropertyInfo();
    }
    return propInfo;
}

/**
 * Fills in the key, name and save time, then queues an insert, or an update when
 * aPreviousVersionExists is true. Always returns 1. A bad class definition is recorded on the step
 * status, or logged when there is none, and then rethrown.
 */
protected static int writeIndex( ClipboardPage aIndexPage, boolean aPreviousVersionExists, DeferredOperationsImpl aOps, EngineDatabase aDB ) throws DatabaseException
  {
    try
    {
      String indexClassName = aIndexPage.getString("pxObjClass");
      ClassDefinition indexClass = DataProviderBridge.get().getClassMap().getDef(indexClassName);

      String handle = aDB.getHandle(aIndexPage);
      aIndexPage.putString("pxInsName",  DataProviderBridge.get().getInstanceName().getInstanceName ( aIndexPage, indexClass ));
      aIndexPage.putString("pzInsKey", handle);
      aIndexPage.putString("pxSaveDateTime", aDB.getDateFormat().format(new Date()));

      // ok, the page is now full formed, so time to either insert or update it

      DeferredOperationsImpl.OperationImpl saveOp;
      if (aPreviousVersionExists)
      {
        saveOp = aOps.new UpdateIndex(aIndexPage);
      }
      else
      {
        saveOp = aOps.new InsertIndex(aIndexPage);
      }
      aOps.add(saveOp);
      return 1;
    }
    catch( BadClassDefinitionException ex )
    {
      ProcessingStatus psi = aDB.getThread().getStepStatus();
      if( psi != null )
      {
        psi.add(30, "Database-BadClassDef", ex.getBadClassName() );
      }
      else
      {
        oLog.error( "Problem creating indexes for instance " + aIndexPage.getString("pxInsIndexedKey"), ex );
      }
      throw ex;
    }
  }


  /** Returns the next available index number for an instance page and increments that number.  This method
   * does not actually save the instance page in question.  It is assumed the save is being done through
   * other means, at the time the method is called.
   *
   * @param aInstancePage the instance page whose index count we need to get.
   * @return the next number for the index, as meant for assignment to .pxIndexCount.
   */
  protected static int getNextIndexCount( ClipboardPage aInstancePage )
  {
    ClipboardProperty indexCountProperty = aInstancePage.getProperty( "pzIndexCount" );
    String currentIndexCountStr = indexCountProperty.getStringValue();

    int indexCount;
    if( currentIndexCountStr.length() == 0 )
    {
      if( oLog.isDebugEnabled() )
      {
        JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "Current top-level index count property for instance is unset", ACTION_INDEX);
        oLog.debug(messageObj);
      }
      indexCount = 0;
    }
    else
    {
      try
      {
        indexCount = Integer.parseInt(currentIndexCountStr);
      }
      catch( NumberFormatException nfEx )
      {
        Map<String, String> messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aInstancePage, "Unable to determine next index count, assuming 0", ACTION_INDEX);
        oLog.debug(messageObj, nfEx );
        indexCount = 0;
      }
    }

    indexCountProperty.setValue(indexCount + 1);
    return indexCount;
  }

  /** Clears the tracked index changes of a top-level page.
   * @param aTopLevelPage page whose tracked changes are cleared
   */
  public static void clearCommitScopeChanges( ClipboardPage aTopLevelPage )
  {
    Map changeList = ((ClipboardPageAPI)aTopLevelPage).getChangeLists().get(2);
    if( !changeList.isEmpty() )
    {
      // The entries are removed through getForUpdate, and each property has its tracking flag for
      // list 2 cleared as it goes.
      Iterator entryIter = ((ClipboardPageAPI)aTopLevelPage).getChangeLists().getForUpdate(2).entrySet().iterator();
      while( entryIter.hasNext() )
      {
        Map.Entry entry = (Map.Entry)entryIter.next();
        ClipboardProperty prop = (ClipboardProperty)entry.getKey();
        ((ClipboardPropertyAPI)prop).clearTracked(2);
        entryIter.remove();
      }
    }
  }

  /** Deletes all indexes of an instance from an index table.
   * @throws DatabaseException in case of any database problem
   */
  static void clearIndexesOnTable( String aInstanceHandle, EngineDatabaseTable aIndexTable, String aIndexClass, EngineDatabase aDB )
    throws DatabaseException
  {
    clearIndexesForPurpose( aInstanceHandle, null, aIndexTable, aIndexClass, aDB );
  }

  /** Deletes the indexes of an instance from an index table, limited to one purpose if aPurpose is not null.
   * @throws DatabaseException in case of any database problem
   */
  static void clearIndexesForPurpose( String aInstanceHandle,
                                      String aPurpose,
                                      EngineDatabaseTable aIndexTable,
                                      String aIndexClass,
                                      EngineDatabase aDB ) throws DatabaseException
  {
    String deleteSQL = null;
    try
    {
      ClassSQL sql = PREngineProvider.getData().getClassMap().getSQL(aIndexClass, aDB.getThread());
      boolean includeTenantIDClause = DatabaseUtilsCommonImpl.getInstance().isTableMT(aDB.getThread(), aIndexTable);
      // With a purpose and multi-tenancy, the SQL is "where pxInsIndexedKey = ? and pzTenantId = ?
      // and pxIndexPurpose = ?". The parameter index below advances in that same order.
      deleteSQL = StringUtils.concat(0, "delete from ", aIndexTable.getFullyQualifiedTableName(), " where pxInsIndexedKey = ?",
                                     includeTenantIDClause ? " and pzTenantId = ?" : "",
                                     aPurpose != null ? " and pxIndexPurpose = ?" : "");
      DatabaseConnectionImpl connection = (DatabaseConnectionImpl) aDB.getConnectionStore().getConnection(aIndexTable.getDBName());
      DatabasePreparedStatement stmt = connection.prepareStatement( deleteSQL, aIndexClass, DatabasePreparedStatementImpl.sSQLDelete, aIndexTable.getFullyQualifiedTableName() );
      try
      {
        int insertIdx = 1;
        // A table that stores handles in Unicode gets the key bound as an NString.
        if (sql.isHandleUnicode())
        {
          SQLGenerator sqlGenerator = connection.getSqlGenerator();
          sqlGenerator.setNStringOnPreparedStatement(stmt, insertIdx++, aInstanceHandle);
        }
        else
        {
          stmt.setString( insertIdx++, aInstanceHandle );
        }
        if (includeTenantIDClause)
        {
          String tenantIDHash = aDB.getThread().getRequestor().getTenantIDHash();
          stmt.setString( insertIdx++, tenantIDHash );
        }
        if (aPurpose != null)
        {
          stmt.setString( insertIdx++, aPurpose );
        }
        int nResultCount = stmt.executeUpdate();
        if (oLog.isDebugEnabled())
        {
          DeclarativeLoggingContext context = new DeclarativeLoggingContext.Builder().withInsKey(aInstanceHandle).build();
          Map<String, String> messageObj = DeclarativeLoggingUtility.createMessageWithContextInfo(context,
                  String.format("Deleted %s indexes for index purpose %s and instance %s", String.valueOf(nResultCount),
                                aPurpose == null ? "<all purposes>" : aPurpose, aInstanceHandle));
          oLog.debug(new JSONObject(messageObj));
        }
      }
      finally
      {
        stmt.close();
      }
    }
    catch( SQLException ex )
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                               30,
                                                               "Problem clearing out old indexes for instance " + aInstanceHandle + ", purpose " + aPurpose,
                                                               aIndexTable.getDBName(),
                                                               deleteSQL,
                                                               null);
    }
  }

  
  /** Collects the entire purposes and context pages whose indexes must be regenerated for a page save,
    *  and writes them.
    */
  private static class Updates
  {
    /** Top-level page being saved.
      */
    private final ClipboardPage mTopLevelPage;

    /** All entirePurposes to write - keyed by purpose name to prevent duplicates.
      */
    private final Map mEntirePurposesToWrite = new HashMap();

    /** All context pages to write - the key is a definition, the value is a set of context pages themselves
      */
    private final Map mContextPagesToWrite = new HashMap();
    
    /** Database to work with.
      */
    private final EngineDatabase mDB;
    
    /** Constructor
      * @param aTopLevelPage  to work with
      * @param aDB            to work with
      */
    protected Updates( ClipboardPage aTopLevelPage, EngineDatabase aDB )
    {
      mTopLevelPage = aTopLevelPage;
      mDB           = aDB;
    }
    
    /** Accepts the fact that an entire purpose must be regenerated.  Calling this method implies that all associated
      * context pages would need to be recalculated, so the actions are mutually-exclusive
      * @param aIndexDef  entire purpose to be calculated - either context page is specified or entire purpose is specified, not both
      */
    protected void updateEntirePurpose( IndexDefinition aIndexDef )
    {
      // The entire-purpose rewrite deletes and recreates every index of this purpose, so any
      // context-page updates queued earlier for the same definition would duplicate work and are
      // discarded.
      mContextPagesToWrite.remove( aIndexDef );    // remove from the context pages in case it was added earlier
      mEntirePurposesToWrite.put(aIndexDef.getPurpose(), aIndexDef);
    }
    
    /** Accepts the fact that a context page must be regenerated.
      * @param aContextPage  Context page to be deleted and created.
      * @param aIndexDef     Index def of context
      */
    protected void updateContextPage( ClipboardPage aContextPage, IndexDefinition aIndexDef )
    {
      // Only add it if its entire purpose is not already being written...
      String purpose = aIndexDef.getPurpose();
      // A null context page is dropped here, and a context page is skipped once its purpose is
      // queued as an entire purpose. updateEntirePurpose removes queued pages in the other
      // direction, so each purpose ends up in only one of the two maps no matter which call comes
      // first.
      if (aContextPage != null && !mEntirePurposesToWrite.containsKey( purpose ))
      {
        if(oLog.isDebugEnabled())
        {
          JSONObject messageObj = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aContextPage, String.format("UpdateContextPage called for Index: %s", aIndexDef), ACTION_INDEX);
          oLog.debug(messageObj);
        }
        Collection indexDefBucket = (Collection)mContextPagesToWrite.get( aIndexDef );
        if (indexDefBucket == null)
        {
          indexDefBucket = new HashSet();
          mContextPagesToWrite.put( aIndexDef, indexDefBucket );
        }
        indexDefBucket.add( aContextPage );      
      }
    }
    
    /** Writes all of the necessary operations to bring indexes up-to-date.
      * @return the number of indexes written
      * @throws DatabaseException if anything goes wrong
      */
    protected int write( DeferredOperationsImpl aOps ) throws DatabaseException
    {
      int indexesWrittenCount = 0;
      Iterator purposeIterator = mEntirePurposesToWrite.values().iterator();
      while( purposeIterator.hasNext() )
      {
    	IndexDefinition indexDef = (IndexDefinition) purposeIterator.next();
        if (oLog.isDebugEnabled())
        {
          JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Clearing out all indexes for purpose %s", indexDef.getPurpose()), ACTION_INDEX_WRITE);
          oLog.debug(message);
        }
        indexesWrittenCount += writeIndexesForDef(indexDef, mTopLevelPage, aOps, mDB);
      }
      PublicAPI tools = getPublicAPI(mDB);
      Iterator indexDefIter = mContextPagesToWrite.entrySet().iterator();
      DeclarativeReporterListener drLog = tools!=null?((InfEngUtilsAPI)tools.getInfEngUtils()).getDeclarativeReporterListener():null;
      while( indexDefIter.hasNext() )
      {
        Map.Entry indexDefAndPages = (Map.Entry)indexDefIter.next();
        IndexDefinition indexDef = (IndexDefinition)indexDefAndPages.getKey();
        String purpose = indexDef.getPurpose();
        if (oLog.isDebugEnabled())
        {
        	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Updating indexes for changed context pages for purpose %s.%s", indexDef.getObjectClass(), purpose), ACTION_INDEX_WRITE);
          oLog.debug(message);
        }
        //Evaluate the When once for the index def; when false, no new indexes are written for its context pages.
		boolean whenResult = evaluateWhen( tools, indexDef, mTopLevelPage);
        Collection contextPages = (Collection)indexDefAndPages.getValue();
        Iterator contextPageIter = contextPages.iterator();
        while( contextPageIter.hasNext() )
        {
          ClipboardPage contextPage = (ClipboardPage)contextPageIter.next();
          if (oLog.isDebugEnabled())
          {
        	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("About to write index for context page %s with index def %s", contextPage.getReference(), indexDef), ACTION_INDEX_WRITE);
            oLog.debug(message);
          }
          // -1 means this page has no recorded number. A number that is present and parses is
          // reused, so the replacement row keeps its pzInsKey and is queued as an update after its
          // old row is deleted.
          int indexCount = -1;
          boolean indexAlreadyExists = false;
          ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent("pzIndexes");
          if (indexCountsForPageProperty != null)
          {
            String indexCountProperty = indexCountsForPageProperty.getStringValue(purpose);
            try
            {
              indexCount = Integer.parseInt( indexCountProperty );
              indexAlreadyExists = true;
              if (oLog.isDebugEnabled())
              {
                JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Index count already exists for %s. Deleting index instance.", contextPage.getReference()), ACTION_INDEX_WRITE);
                oLog.debug(message);
              }
              deleteIndexInstance(mTopLevelPage, indexDef, indexCount, aOps);
            }
            catch( NumberFormatException ex )// in these cases, the indexCount is still -1 and
            {                                // hence a new one will be generated
            }
            // The entry is removed before the When result is checked. When the rule is false, the
            // page is left with no number for this purpose.
            indexCountsForPageProperty.remove(purpose);
          }
          
          if( whenResult )// true, then write index instance(s).
          {
	          //There could be more than 1 index instance for a context page.
              if( indexCount == -1 )
              {
                  indexCount = getNextIndexCount(mTopLevelPage);
              }
              if( drLog!= null)
              {
		    	final String fWhenResultInfo = String.format("When Result : %s", whenResult);
		    	final String fOperationInfo = "Operation : Update";
		    	final String fContextPageInfo = String.format("Context Page : %s", contextPage.getReference());
              	drLog.noteIndexWrite(indexDef, mTopLevelPage.getName(), mTopLevelPage.getClassName(), () -> mTopLevelPage!=null?mTopLevelPage.getString("pzInsKey", true):null, fWhenResultInfo, fOperationInfo, fContextPageInfo);
              }

              List<ClipboardPage> indexInstances = createIndexInstanceForContextPageAndPurpose(Indexer.getPublicAPI(mDB),contextPage, indexCount, indexDef, mTopLevelPage);
              if( oLog.isInfoEnabled() )
              {
            	 JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("When rule returned true with index Def : %s. Number of index instances for %s is %s", indexDef, contextPage.getReference(), indexInstances.size()), ACTION_INDEX_WRITE);
                oLog.info(message);
              }
              for (ClipboardPage indexInstance : indexInstances)
              {
            	  if (indexInstance != null)
            	  {
		        	  //build index
		        	  indexesWrittenCount += writeIndex(indexInstance, indexAlreadyExists, aOps, mDB);
		        	  
		        	  if (tools != null)
		        	  {
		        		  	PegaAPI pega = (PegaAPI) tools;
		        		  	String ruleSet = indexDef.getRuleSet();
		        		  	if (pega.isTraceEnabled("Declare Index", ruleSet) )
		        		  		pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, indexDef.getRuleKey(), null, false, mTopLevelPage, null, indexInstance);
		        	  }
		        	  
		        	  if( oLog.isDebugEnabled() )
		              {
		                JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(mTopLevelPage, String.format("Writing index instance for %s with index def: %s. Index Instance is: %s", contextPage.getReference(), indexDef, indexInstance.getString("pzInsKey")), ACTION_INDEX_WRITE);
		                oLog.debug(message);
		              }
		        	  //Build/Update index data on context pages
		        	  if (indexCountsForPageProperty == null)
		        	  {
		        		  indexCountsForPageProperty = ((ClipboardPageAPI)contextPage).getProperty( "pzIndexes" );
		        	  }		        		  
		              indexCountsForPageProperty.add( purpose, String.valueOf(indexCount) );
		              
		              ClipboardProperty indexOwnerKey = contextPage.getIfPresent( "pzIndexOwnerKey" );
		      		  // Unlike writeIndexesForDef, an existing owner key is left alone here.
		      		  if( indexOwnerKey == null )
		      		  {
		      			indexOwnerKey = ((ClipboardPageAPI)contextPage).getProperty( "pzIndexOwnerKey" );
		      			indexOwnerKey.setValue( mTopLevelPage.getString("pzInsKey") );
		      		  }		            	  
            	  }
              }
          }
          else // when result is false
          {
              if( drLog!= null)
              {
		    	final String fWhenResultInfo = String.format("When Result : %s", whenResult);
		    	final String fOperationInfo = "Operation : Update";
		    	final String fContextPageInfo = String.format("Context Page : %s", contextPage.getReference());
              	drLog.noteIndexWrite(indexDef, mTopLevelPage.getName(), mTopLevelPage.getClassName(), () -> mTopLevelPage!=null?mTopLevelPage.getString("pzInsKey", true):null, fWhenResultInfo, fOperationInfo, fContextPageInfo);
              }
          }
        }
      }
      
      return indexesWrittenCount;
    }
  }

  /**
   * Deletes a particular index from the given index table.
   * @param aIndexHandle     Index handle
   * @param aPurpose         Index purpose
   * @param aIndexID         the index instance identifier  
   * @param aDBTable         Database table to work with.
   * @param aIndexClass      Index class
   * @param aDB              Data provider to work with
   * @throws DatabaseException          in case of any database problem
   */
  static void deleteIndex( String aIndexHandle,
                           String aPurpose,
                           int aIndexID,
                           DatabaseTable aDBTable,
                           String aIndexClass,
                           DatabaseImpl aDB ) throws DatabaseException
  {
    ClassSQL classSql = PREngineProvider.getData().getClassMap().getSQL(aIndexClass, aDB.getThread());
    String sql = StringUtils.concat(0, "delete from ", aDBTable.getFullyQualifiedTableName(), " where pzInsKey = ?");
    DatabaseConnectionImpl connection = (DatabaseConnectionImpl) aDB.getConnectionStore().getConnection(aDBTable.getDBName());
    DatabasePreparedStatement stmt = null;
    try
    {
      stmt = connection.prepareStatement( sql, null, DatabasePreparedStatementImpl.sSQLDelete, aDBTable.getFullyQualifiedTableName() );
      try
      {
        if (classSql.isHandleUnicode())
        {
        SQLGenerator sqlGenerator = connection.getSqlGenerator();
        sqlGenerator.setNStringOnPreparedStatement(stmt, 1, aIndexHandle);
        }
        else
        {
        stmt.setString( 1, aIndexHandle );
        }
        stmt.executeUpdate();
      }
      finally
      {
        stmt.close();
      }
    }
    catch( SQLException ex )
    {
      throw ExceptionInformation.createExceptionDueToDBFailure(ex,
                                                               30,
                                                               "Problem deleting index on instance " + aIndexHandle + " with purpose " + aPurpose + " and number " + aIndexID,
                                                               aDBTable.getDBName(),
                                                               sql,
                                                               stmt == null ? null : stmt.getInserts());
    }
  }
  
  

  /** Rewrites the indexes of the given index definitions for an instance page directly in the database.
   * @param aConnection          Connection to use for index tables in the same database
   * @param aListIndexes         Index definitions whose indexes are rewritten
   * @param aDBImpl              Database implementation to work with
   * @param aPage                Page whose indexes we are dealing with
   * @param batchUpdate          whether inserts are batched
   * @return true if index counts were added to context pages; false otherwise or if anything goes wrong
   */
  public static boolean reWriteIndexes( DatabaseConnection aConnection,
		  								List aListIndexes,
		  								EngineDatabase aDBImpl,
		  								ClipboardPage aPage,
		  								boolean batchUpdate )
  {
	String deleteSQL = "";
    DatabasePreparedStatement deleteStmt = null;
    boolean resaveBlob = false;
    TableInformationMap tableMap = TableInformationMapImpl.getDBTableMap();
    DatabaseConnectionImpl conn = null;
    String databaseName = null;
    ConnectionManager connMgr = null;
	try {
		//get default connection manager as JDBCConnectionManager
		connMgr= (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
		ClassMap classMap = DataProviderBridge.get().getClassMap();
		
		for (int i=0 ; i < aListIndexes.size() ; i++ )
		{
			IndexDefinition indexDefn = (IndexDefinition) aListIndexes.get(i);
			EngineDatabaseTable aIndexTable = classMap.getTableName( indexDefn.getIndexClass(), aDBImpl );
			databaseName = aIndexTable.getDBName();
			
			//get appropriate connection
			if ( databaseName.compareToIgnoreCase(aConnection.getDBName() ) ==0 ){
				conn = (DatabaseConnectionImpl) aConnection;
			}else{
				// index table is in another database, so get a connection to it
				conn = (DatabaseConnectionImpl) connMgr.getConnection(databaseName, aDBImpl.getThread(), true) ;
				if (conn == null)
				{
		          throw new PRRuntimeException("Database instance is not initialized");
				}
	            IDatabaseInformation dbInfo = aDBImpl.getIDBInfo(databaseName);
	            batchUpdate = dbInfo.supportsBatchUpdates();
				if( batchUpdate )
	            {
					// turn off autocommit for this connection to enable batch operations
					conn.setAutoCommit(false);
	            }
			}

			ClassSQL classSql = PREngineProvider.getData().getClassMap().getSQL(indexDefn.getIndexClass(), (IPRThread) conn.getThread());		
			String aInstanceHandle = aPage.getString( "pzInsKey" );
			String aPurpose = indexDefn.getPurpose();
			try
		    {
				deleteSQL = StringUtils.concat(0, "delete from ", aIndexTable.getFullyQualifiedTableName(), " where pxIndexPurpose = ? and pxInsIndexedKey = ?");
				deleteStmt = conn.prepareStatement( deleteSQL, null, DatabasePreparedStatementImpl.sSQLDelete, aIndexTable.getFullyQualifiedTableName() );
				deleteStmt.setString( 1, aPurpose );
				if (classSql.isHandleUnicode())
		        {
		        SQLGenerator sqlGenerator = conn.getSqlGenerator();
		        sqlGenerator.setNStringOnPreparedStatement(deleteStmt, 2, aInstanceHandle);
		        }
		        else
		        {
		        deleteStmt.setString( 2, aInstanceHandle );
		        }
				deleteStmt.executeUpdate();
		        if (oLog.isDebugEnabled())
		        {
		            JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("Deleted  indexes for index purpose %s and instance %s Index Def: %s", aPurpose, aInstanceHandle, indexDefn), ACTION_INDEX_REWRITE);
		            oLog.debug(message);
		        }
		    }
		    catch( SQLException ex )
		    {
		      throw ExceptionInformation.createExceptionDueToDBFailure(  ex,
		                                                                 30,
		                                                                 "Problem clearing out old indexes for instance, purpose " + aPurpose,
		                                                                 aIndexTable.getDBName(),
		                                                                 deleteSQL,
		                                                                 null );
		    }
		    finally
		    {
		      if( deleteStmt != null )
		      {
		        deleteStmt.close();
		      }
		    }
			
		    Collection contextPageProperties;
		    // If no Context Page defined then indexing this page into itself
		    if( indexDefn.getPageContextPath().trim().length() == 0 )
		    {
		      contextPageProperties = Collections.singleton(aPage);
		    }
		    else
		    {
		      PropertyReference.I ref = PropertyReferencePoolImpl.get(indexDefn.getPageContextPath(), true);
		      contextPageProperties = ref.filter(aPage); // all context pages matching the page context
		    }

		    if (contextPageProperties != null)
		    {
			    Iterator contextPageIter = contextPageProperties.iterator();
			    //if no contextpagesproperties exist go to next index definition
			    if( ! contextPageIter.hasNext())
			    {
			    	continue;
			    }
		
			    ClassSQL aSQL = classMap.getSQL( indexDefn.getIndexClass(), aDBImpl.getThread() );
			    String InsertSQL = aSQL.getInsertStatement();
			    if (oLog.isDebugEnabled())
			    {
			        JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("SQL Insert: %s with Index Def: %s", InsertSQL, indexDefn), ACTION_INDEX_REWRITE);
			        oLog.debug(message);
			    }
				DatabasePreparedStatement istmt = conn.prepareStatement( InsertSQL, null, "INSERT", null );
				// save point so that a failed batch for this index can be rolled back
		        SQLGenerator sqlGenerator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)aDBImpl.getDBInfo(conn.getDBName()));
		        // The savepoint is taken before the inserts for this definition. A failed batch
		        // then rolls back only these inserts, not the delete above or earlier definitions.
		        Savepoint savePoint = sqlGenerator.setSavepoint(conn);
			    while( contextPageIter.hasNext() )
			    {
			      // Context Page will either be a page or a property on a page
			      ClipboardPage contextPage = null;
			      Object next = contextPageIter.next();
			      if( next instanceof ClipboardPage )
			      {
			        contextPage = ((ClipboardPage)next);
			      }
			      else
			      {
			        contextPage = ((ClipboardProperty)next).getPageValue();
			      }

			      if( oLog.isDebugEnabled() )
			      {
			    	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("Preparing for context page : %s with index def: %s", contextPage.getReference(), indexDefn), ACTION_INDEX_REWRITE);
			        oLog.debug(message);
			      }

			      ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent( "pzIndexes" );
	              if( indexCountsForPageProperty == null )
	              {
	            	  if( oLog.isDebugEnabled() )
	            	  {
	            		  JSONObject message =  DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("pzIndexes property is not present on context page %s for index def %s. Creating it.", contextPage.getReference(), indexDefn), ACTION_INDEX_REWRITE);
	            		  oLog.debug(message);
	            	  }
	            	  indexCountsForPageProperty = ((ClipboardPageAPI)contextPage).getProperty( "pzIndexes" );
	              }


			      String indexCountProperty = indexCountsForPageProperty.getStringValue(indexDefn.getPurpose());
			      int indexCount;
			      try
			      {
			        indexCount = Integer.parseInt( indexCountProperty );
			      }
			      catch( NumberFormatException ex )// no index count yet for this purpose - generate a new one
			      {
			        // A page with no parsable number for this purpose gets a new one. Because that
			        // changes the page, the page must be saved again.
			        indexCount = getNextIndexCount(aPage);
			        indexCountsForPageProperty.add( indexDefn.getPurpose(), String.valueOf(indexCount) );
			        if( oLog.isDebugEnabled() )
			        {
			          JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("Add a new Index property to context page: %s with index def %s", contextPage.getReference(), indexDefn), ACTION_INDEX_REWRITE);
			          oLog.debug(message);
			        }
	                resaveBlob = true;

			      }
			      //Now create instances based on contextPagesProperties
	      		  String curKey = null;
			      try {
				      List<ClipboardPage> indexPages = createIndexInstanceForContextPageAndPurpose(Indexer.getPublicAPI(aDBImpl), contextPage, indexCount, indexDefn, aPage );
				      if( oLog.isDebugEnabled() )
			          {
			        	JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, String.format("Number of index pages for context page %s with index def %s is %s", contextPage.getReference(), indexDefn, indexPages.size()), ACTION_INDEX_REWRITE);	
			            oLog.debug(message);
			          }
				      for (ClipboardPage indexPage : indexPages)
				      {
	          			if( indexPage != null )
	          			{
	          				ClassDefinition indexClassDefn = DataProviderBridge.get().getClass( indexDefn.getIndexClass() );	
	          				Saver.setPropertiesOnSave ( indexClassDefn, indexPage, true, true, aDBImpl );
	          		        List colList = aSQL.getInsertColumnList();
	          		        Iterator colListIter = colList.iterator();
	          		        LinkedList aColumnList = new LinkedList();
	          		        LinkedList aValueList = new LinkedList();
	          		        while (colListIter.hasNext())
	          		        {
	          		          Column column = (Column)colListIter.next();
	          		          String name = column.getName();
	          		          aColumnList.add(column);
	          		          if ( name.equals("pzTenantId") )
	          		          {
	          		        	  aValueList.add(aPage.getString("pzTenantId"));
	          		          }
	          		          else if ( name.compareTo("pzPVStream") != 0 )
	          		          {
	          		        	  aValueList.add(indexPage.getString(name));
	          		          }
	          		          else
	          		          {
	          		        	  aValueList.add(PageDatabaseMapperImpl.getInstance().getStreamFormOfPage(indexPage, true, null));
	          		          }
	          		        }
	                  		curKey = indexPage.getStringIfPresent("pzInsKey");
	            	        DatabaseTableKey tablekey = new DatabaseTableKey( aIndexTable );
	            	        TableInformation tableInfo = tableMap.get(tablekey, aDBImpl);
	            	        PageDatabaseMapperImpl.getInstance().fillInStatementFromValListWithBlob( aValueList, aColumnList, tableInfo, istmt, null);
	            	        if( batchUpdate )
	            	        {
	            	        	istmt.addBatch();
	            	        }
	            	        else
	            	        {
	            	        	 istmt.executeUpdate();	        	
	            	        }
	            	        
	            	        
	          			}
	          			else
	          			{
	          				oLog.info("No index page to save");
	          			}
				      }
			      }catch(Exception e)
			      {
			    	  JSONObject jsonMessage = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage
						    	  													  ,String.format("Exception occured while trying to create an index page %s", curKey)
						    	  													  ,ACTION_INDEX_REWRITE);
			    	  oLog.infoForced(jsonMessage, e);		    		  
			      }
			    }
			      
				if( batchUpdate && istmt != null )
				{
					// push the batch to the database all at once 
					String errorMessage = null;
					try
					{
						// A batch failure is logged with every chained SQLException and is not
						// rethrown.
						istmt.executeBatch();
					}
					catch( SQLException ex )
					{
						// Unable to run the batch - log a message, but ignore the exception and continue
						SQLException exception = ex;
						String sInsKey = "";
						sInsKey = aPage.getString("pzInsKey");
						errorMessage = "Batch Update for rewriting indexes failed for instance '"
								+ sInsKey + "'";
						JSONObject jsonMessage = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage
								,errorMessage
								,ACTION_INDEX_REWRITE);
						oLog.warnForced(jsonMessage);
						
						// Dump all the exceptions in the error trail
						while( exception != null )
						{
							oLog.warnForced(exception.getMessage());
							exception = exception.getNextException();
						}
						//roll back the inserts of this index
						if (savePoint != null)
							conn.rollback(savePoint);
					}
				}
			    
			    if (istmt != null)
			    {
			    	istmt.close();
			    	istmt = null;
			    }
		    }
			if( conn != null && conn != aConnection)
			{
				if( batchUpdate )
		        {
					// reset Autocommit flag that was turned off earlier for batch update.
		        	conn.setAutoCommit(true);
		        }
		        connMgr.returnConnection(conn);
				conn=null;
			}
		} //end of indexDef for loop
		
	} catch (Exception e) {
		JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, "Unexpected exception encountered.", ACTION_INDEX_REWRITE);
	    	oLog.error(message, e);
		return false;
	}
    finally 
    {
    	if ((conn != null) && (conn != aConnection) )
    	{
    		if( batchUpdate )
    		{
    			try {
    				conn.setAutoCommit(true);
    			} catch (SQLException e) {
    				JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aPage, "Unexpected exception encountered.", ACTION_INDEX_REWRITE);
    				oLog.error(message, e);
    			}
    		}
    		connMgr.returnConnection(conn);
    	}
    }
	return resaveBlob;
  }
  

  /** Deletes the created index instance - this implies that an index is later being replaced by a new one.
   * @param aTopLevelPage page whose index is about to be replaced.
   * @param aIndexDef     the description of the index we are working with
   * @param aIndexCount   index count number for the index we are replacing.
   * @param aOps          list of operations we can add to
   */
  protected static void deleteIndexInstance( ClipboardPage aTopLevelPage, IndexDefinition aIndexDef, int aIndexCount, DeferredOperationsImpl aOps )
    throws DatabaseException
  {
      aOps.add(aOps.new DeleteIndex(aIndexDef.getIndexClass(),
                            aTopLevelPage.getString( "pzInsKey" ),
                            aIndexDef.getPurpose(),
                            aIndexCount));
  }

}
