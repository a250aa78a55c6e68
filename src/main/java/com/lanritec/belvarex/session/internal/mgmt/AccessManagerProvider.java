package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.IAccessManagerProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.IRoleAccessRightInfo;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.internal.authorization.access.AuthSettingInfo;
import com.lanritec.belvarex.session.internal.authorization.access.ExecuteRightInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** This class is intended to create an interface for accessing runtime security information
 *
 */
public class AccessManagerProvider
  implements IAccessManagerProvider
{

  private static final String VERSION = ModuleVersion
    .register( "$Id: AccessManagerProvider.java 182149 2016-03-16 17:06:05Z DevUser $" );
  
  // Log through the Executable logger
  protected static final LogHelper oLog = new LogHelper( Executable.class );

  private static final AccessManagerProvider instance = new AccessManagerProvider();

  private AccessManagerProvider()
  {
  }

  /**
   * To get a handle to the instance of the class
   * @return AccessManagerProvider
   */
  public static AccessManagerProvider getInstance()
  {
    return instance;
  }

  /**
   * @see IAccessManagerProvider#getAuthSetting(String, String, int)
   */
  public IAuthSettingInfo getAuthSetting( String aClassName, String aAccessGroup, int aDepLevel )
  {
    PRThread mThread = ThreadContainer.get();
    //Thread has not been set properly
    if ( null == mThread )
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    
    if ( !isPrivilegeHeld() )
    {
      throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }
    
    // Blank class or access group names return an UNKNOWN result instead of throwing, and no
    // database read is made.
    if ( aClassName == null || "".equals( aClassName.trim() ) ||
         ( aAccessGroup == null || "".equals( aAccessGroup.trim() ) ) 
       ) 
    {
      if ( oLog.isDebugEnabled() ) {
        oLog.debug( "Invalid ClassName : " + aClassName + " or Invalid AccessGroup Name : " + aAccessGroup  );
      }
      return (IAuthSettingInfo) AuthSettingInfo.createAuthSettingInfo( null, 
           IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument : Empty ClassName or Empty AccessGroup Name" );
    }
    
    // Deployment levels outside 1 to 5 give NONE rather than UNKNOWN, so callers can tell a bad
    // level from a blank argument.
    if ( aDepLevel <= 0 || aDepLevel > 5 )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("In correct deployment level: " +aDepLevel);
      }
      return (IAuthSettingInfo) AuthSettingInfo.createAuthSettingInfo( null, IRoleAccessRightInfo.AuthorizationInfo.NONE, "Invalid Production/Deployment Level" );
    }
    
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    keys.putString("pyAccessGroup", aAccessGroup );
    ClipboardPage agDef = null; 
    try 
    {
      // Role names are copied out of the access group page here because the finally block removes
      // that page from the clipboard before the caller sees the result.
      List loadingRoleList = new ArrayList();
      agDef = mThread.getDatabase().open( keys, false );
      if ( agDef != null ) {
        ClipboardProperty roleListProp = agDef.getIfPresent(".pyUserRoles");
        if ( roleListProp != null )
        {        
            for ( int i=0; i < roleListProp.size(); i++ ) 
            {            
              // Clipboard list properties are 1-based, so loop index i reads element i + 1; a list
              // of three roles reads positions 1, 2 and 3.
              loadingRoleList.add( roleListProp.getStringValue( i + 1 )  );
            }
        }        
      }
      // An access group with no .pyUserRoles, or one that is not found, gives an empty role list,
      // and the overload below then returns UNKNOWN for an empty roles list.
      return getAuthSetting( aClassName, loadingRoleList, aDepLevel );
    } 
    catch (DatabaseException ex) 
    {
      throw new PRRuntimeException("Database exception while opening access group " + aAccessGroup, ex);
    } 
    finally 
    {
      // The access group page is removed on every path, including the return above and a
      // DatabaseException, so repeated calls do not leave pages on the clipboard.
      if ( agDef != null ) 
      {
        agDef.removeFromClipboard();
      }
    }    
  }
  
  /**
   * @see IAccessManagerProvider#getAuthSetting(String, List, int)
   *
   */
  
  public IAuthSettingInfo getAuthSetting( String aClassName, List aRoles, int aDepLevel )
  {
    PRThread mThread = ThreadContainer.get();
    //Thread has not been set properly
    if ( null == mThread )
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    
    if ( !isPrivilegeHeld() )
    {
      throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }
    
    // The argument checks run in the same order as in the access group overload, so an invalid
    // name is reported before a bad deployment level.
    if ( aClassName == null || "".equals( aClassName.trim() ) ||
         ( aRoles == null || aRoles.size() == 0 ) 
       ) 
    {
      if ( oLog.isDebugEnabled() ) {
        oLog.debug( "Invalid ClassName : " + aClassName + " or Invalid RoleName List : " + aRoles  );
      }
      return (IAuthSettingInfo) AuthSettingInfo.createAuthSettingInfo( aRoles, 
           IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument : Empty ClassName or Empty Roles List" );
    }
    
    if ( aDepLevel <= 0 || aDepLevel > 5 )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("In correct deployment level: " +aDepLevel);
      }
      return (IAuthSettingInfo) AuthSettingInfo.createAuthSettingInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.NONE, "Invalid Production/Deployment Level" );
    }
    
    // This instance is passed as the caller, so the authorization object can check who is asking.
    return ( (IAuthorization)mThread.getAuthorization() ).getAuthSetting( this, aClassName, aRoles, aDepLevel );
  }
  
  /**
   * @see IAccessManagerProvider#getExecuteRight(String, List, int, String)
   */
  public IExecuteRightInfo getExecuteRight(String aPzInsKey, List aRoles,
    int aDepLevel,
    String aRuleSecurityMode )
  {
    return getExecuteRight( aPzInsKey, aRoles, aDepLevel, aRuleSecurityMode, null );
  }
  
  /**
   * @see IAccessManagerProvider#getExecuteRight(ClipboardPage, List, int, String)
   */
  public IExecuteRightInfo getExecuteRight( ClipboardPage aRuleInstancePage,
    List aRoles, int aDepLevel, String aRuleSecurityMode )
  {
    return getExecuteRight( aRuleInstancePage, aRoles, aDepLevel, aRuleSecurityMode, null );
  }
  
    /**
   * Returns a map of rule access role objects for the specified class and given role name list.
   * A Database findhandle call is used to retrieve the RARO for the specified class
   * and the rolenames.
   *
   * @param  aClassName      Class name for which RAROs are needed
   * @param  aRoleNameList   Role names for which RAROs are needed
   * @param  isForAssociatedHistoryClass Boolean which instructs to get the RAROs for the history class associated with aClassName.
   * @return Map             Map of effective rule access role objects
   */
  public Map<String, String> getRARO(String aClassName, List<String> aRoleNameList, boolean isForAssociatedHistoryClass)
  {
    PRThread mThread = ThreadContainer.get();
    // Thread has not been set properly
    if (null == mThread)
    {
        throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    if ( !isPrivilegeHeld() )
    {
        throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }
    // A null class name or null role list gives an empty map, not an exception.
    Map<String, String> aPzInsKeyMap = new HashMap<String, String>();
    if(null != aClassName && null != aRoleNameList)
    {
        if(isForAssociatedHistoryClass)
        {
            /*
             * For a History-* class, the prefix is stripped and the history class
             * associated with the remaining class name is looked up.
             */
            String className = null;
            if ( aClassName.startsWith("History-") )
            {
                className = aClassName.substring("History-".length());
            } else {
                className = aClassName;
            }
            // After the History- prefix is stripped, the RARO lookup runs against the class
            // returned here, not against the class name that was passed in.
            aClassName = PREngineProvider.getData().getHistoryClassName( className, (EngineDatabase)mThread.getDatabase() );
        }
        
        Iterator aRoleNameIterator = aRoleNameList.iterator();
        while(aRoleNameIterator.hasNext())
        {
          String aRoleName = (String)aRoleNameIterator.next();
          String raro = getRARO(aClassName, aRoleName);
          // Roles with no RARO anywhere in the class chain are left out of the map, so the map can
          // have fewer entries than the role list.
          if(null != raro)
          {
            aPzInsKeyMap.put(aRoleName, raro);
          }
        }
    }
    return aPzInsKeyMap;
  }

    /**
   * Returns the effective rule access role object for the specified class and given role name.
   * A Database findhandle call is used to retrieve the RARO for the specified class
   * and the rolename.
   *
   * @param  aClassName      Class name for which RARO is needed
   * @param  aRoleName       Role name for which RARO is needed
   * @return String          effective rule access role object
   */
  private String getRARO(String aClassName, String aRoleName)
  {
    PRThread mThread = ThreadContainer.get();
    // Thread has not been set properly
    if (null == mThread)
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }

    // The map-building callers can still pass a null role name from the list, and that returns
    // null here.
    if ( (null != aClassName) && (null != aRoleName) )
    {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Access-Role-Obj");
        keys.putString("pyAccessRole", aRoleName);
        keys.putString("pyAccessToClass", aClassName);
        String foundRARO = null;
        ClassDefinition classDef = null;
        String raroClass = aClassName;
        try
        {
            // The exact class is tried first. Only when it has no RARO are the ancestors searched,
            // in the order the class definition gives them, and the first match wins.
            foundRARO = mThread.getDatabase().findHandle(keys);
            if(null != foundRARO)
            {
                return foundRARO;
            }
            classDef = mThread.getDatabase().getClassDef(raroClass);
            Iterator ancestorIter = classDef.getAncestorIter();
            while(ancestorIter.hasNext())
            {
                classDef = (ClassDefinition)ancestorIter.next();
                raroClass = classDef.getName();
                keys.putString("pyAccessToClass", raroClass);
                foundRARO = mThread.getDatabase().findHandle(keys);
                if(null != foundRARO)
                {
                    break;
                }
            }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException("Database exception while finding RARO for Role "+ aRoleName, ex);
        }
        catch (PRRuntimeException ex)
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "PRRuntimeException Occurred : " + ex.getMessage() );
            }
        }

        // When no ancestor matches, foundRARO is still null after the loop, so null is returned.
        return foundRARO;
    }

    return null;
  }

      /**
   * Returns the Rule Access Deny objects for the specified class and given role name list.
   * A Database findhandle call is used to retrieve the RADO for the specified class
   * and the rolenames.
   *
   * @param String           Class name for which RADOs are needed
   * @param List             Role names for which RADOs are needed
   * @param Boolean          Boolean which instructs to get the RADOs for the history class associated with aClassName.
   * @return Map             Map of rule access deny objects
   */
  public Map<String, String> getRuleAccessDeny( String aClassName, List<String> aRoleNameList, boolean isForAssociatedHistoryClass )
  {
    PRThread mThread = ThreadContainer.get();
    // Thread has not been set properly
    if (null == mThread)
    {
        throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    if ( !isPrivilegeHeld() )
    {
        throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }
    Map<String, String> aPzInsKeyMap = new HashMap<String, String>();
    // A null class name or null role list gives an empty map. Roles with no RADO are left out of
    // it.
    if ( (null != aClassName) && (null != aRoleNameList) )
    {
        if(isForAssociatedHistoryClass)
        {
            /*
             * For a History-* class, the prefix is stripped and the history class
             * associated with the remaining class name is looked up.
             */
            String className = null;
            if ( aClassName.startsWith("History-") )
            {
                className = aClassName.substring("History-".length());
            } else {
                className = aClassName;
            }
            aClassName = PREngineProvider.getData().getHistoryClassName(className, (EngineDatabase)mThread.getDatabase());
        }
        
        Iterator aRoleNameIterator = aRoleNameList.iterator();
        while(aRoleNameIterator.hasNext())
        {
            String aRoleName = (String) aRoleNameIterator.next();
            String rado = getRuleAccessDeny(aClassName, aRoleName);            

            if(null != rado)
            {
                aPzInsKeyMap.put(aRoleName, rado);
            }
        }
    }
    return aPzInsKeyMap;
  }

      /**
   * Returns the Rule Access Deny object the specified class and given role name.
   * A Database findhandle call is used to retrieve the RADO for the specified class
   * and the rolename.
   *
   * @param String           Class name for which RADO is needed
   * @param String           Role name for which RADO is needed
   * @return String          effective rule access deny object
   */
  private String getRuleAccessDeny( String aClassName, String aRoleName )
  {
    PRThread mThread = ThreadContainer.get();
    // Thread has not been set properly
    if (null == mThread)
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }

    if ( (null != aClassName) && (null != aRoleName) )
    {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Access-Deny-Obj");
        keys.putString("pyAccessRole", aRoleName);

        // A PRRuntimeException, caught below, leaves foundRADO as it stood, and it is returned
        // as-is.
        String foundRADO = null;
        ClassDefinition classDef = null;
        String radoClass = aClassName;

        try
        {
          classDef = mThread.getDatabase().getClassDef(radoClass);

          Iterator ancestorIter = classDef.getAncestorIter();
          // The ancestors are read into a list and then reversed, so the deny search goes the
          // opposite way from the RARO search and reaches the far end of the chain first.
          List ancestorList = new ArrayList();

          while(ancestorIter.hasNext())
          {
            ancestorList.add(ancestorIter.next());
          }

          List descendantList = new ArrayList();
          for(int i = ancestorList.size() - 1; i >= 0 ; i--)
          {
            descendantList.add(ancestorList.get(i));
          }

          Iterator descendantIter = descendantList.iterator();
          while(descendantIter.hasNext())
          {
            classDef = (ClassDefinition)descendantIter.next();
            radoClass = classDef.getName();
            keys.putString("pyAccessToClass", radoClass);

            foundRADO = mThread.getDatabase().findHandle(keys);
            if(null != foundRADO)
            {
              break;
            }
          }

          //Now check if there is a RADO for this current class.
          if(null == foundRADO)
          {
            keys.putString("pyAccessToClass", aClassName);
            foundRADO = mThread.getDatabase().findHandle(keys);
          }
        }
        catch (DatabaseException ex)
        {
            throw new PRRuntimeException("Database exception while finding RADO for Role "+ aRoleName, ex);
        }
        catch (PRRuntimeException ex)
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "PRRuntimeException Occurred : " + ex.getMessage() );
            }
        }

        return foundRADO;
    }

    return null;
  }  
 /**
 * To get ClassSpecificImplicitPrivilege
 * @param Rule instance Class
 * @param Rule AppliesToClass
 * @param Rule instance Name
 *
 */  
		public String getClassSpecificImplicitPrivilege( String objClass, String appliesToClass, String instanceName)    
      	{     
			String privilegeName = "";		 	      
			// The result has the form objClass:appliesToClass.INSTANCENAME, with only the instance
			// name upper-cased. A null instanceName causes a NullPointerException.
			privilegeName = objClass + ":" + appliesToClass +"."+ instanceName.toUpperCase();		  
			return getImpPrivHash(privilegeName);
      	}
  
  //Check if the context performing certain operaton privilige is granted to it
    private boolean isPrivilegeHeld()
    {      
      PRThread mThread = ThreadContainer.get();
      if ( mThread != null )
      {
          boolean privilegeHeld = true;
          // The pzAccessManagerView privilege is checked against @baseclass for the current
          // primary page. Every public entry point calls this after the thread check.
          if(!( (IAuthorization)mThread.getAuthorization() ).havePrivilege( this,  // only allowable caller
                                "pzAccessManagerView",  // privilege
                                 "@baseclass",
                                 mThread.getPublicAPI().getPrimaryPage()  ) )  // primary page
         privilegeHeld = false;
         return privilegeHeld;         
      }
      else
      {
          throw new PRRuntimeException( "Method being invoked from improper PRThread" );
      }            
    }
    
	private String getImplicitPrivilege(String objClass, String instanceName)  
    {
      String privilegeName = "";
      // The result has the form objClass:INSTANCENAME. For example, Rule-Obj-Flow with instance
      // name start gives Rule-Obj-Flow:START.
      privilegeName = objClass + ":" + instanceName.toUpperCase();
      return getImpPrivHash(privilegeName);
    }
    
    
    /**
	  * Shortens an implicit privilege name longer than 64 characters
	  * to its first 32 characters followed by its digest.
	  */
	private String getImpPrivHash(String impPrivilege)
	{
	  String gsPrivilegeGroup = null;
	  
	  // Length is measured after trimming, but the prefix and the digest use the untrimmed string.
	  // A 65-character name becomes its first 32 characters followed by the digest, while a name
	  // of 64 characters or fewer is returned unchanged, as is null.
	  if(impPrivilege != null && impPrivilege.trim().length() > 64)
	  {
		  gsPrivilegeGroup = impPrivilege.substring(0,32) +  PREngineProvider.getExec().getPRCryptoUtils().digestString(impPrivilege);
	  }
	  else
	  {			
		  gsPrivilegeGroup=impPrivilege;
	  }
	  
	  return gsPrivilegeGroup;
	}

	/**
	 * To get the ExecuteRightInfo on privileges and role list
	 * @see IAccessManagerProvider#getPrivilegeAccessInfo(String, String, List, int)
	 */	
	public IExecuteRightInfo getPrivilegeAccessInfo( String aPrivilegeName, String aPrivilegeClass,  List aRoles,  int aDepLevel)
	{
		PRThread mThread = ThreadContainer.get();
		//Thread has not been set properly
		if ( null == mThread )
		{
		  throw new PRRuntimeException( "Method being invoked from improper PRThread" );
		}
		
		if ( !isPrivilegeHeld() )
		{
		  throw new PRSecurityException("Not authorized to access the Access-Manager API");
		}
		
		// Unlike getExecuteRight, this method checks the deployment level before the roles, so a
		// bad level together with an empty role list gives NONE.
		try
		{
			if ( aDepLevel <= 0 || aDepLevel > 5 )
			{
			  if ( oLog.isDebugEnabled() )
			  {
				   oLog.debug("In correct deployment level: " +aDepLevel);
			  }
			  return (IExecuteRightInfo) ExecuteRightInfo.createExecuteRightInfo( aRoles, 
				   IRoleAccessRightInfo.AuthorizationInfo.NONE, "Invalid Production/Deployment Level" );
			}

			if ( aRoles == null || aRoles.size() == 0 )
			{
			  if ( oLog.isDebugEnabled() )
			  {
				   oLog.debug("Incorrect parameters rolesList: " +aRoles);
			  }
			  return (IExecuteRightInfo) ExecuteRightInfo.createExecuteRightInfo( aRoles, 
				   IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument: Empty Roles list" );
			}
		 
			if ( aPrivilegeName == null || "".equals( aPrivilegeName.trim() )
					|| aPrivilegeClass == null || "".equals( aPrivilegeClass.trim() ) )
			{
			  if ( oLog.isDebugEnabled() )
			  {
				   oLog.debug("Incorrect parameters aPrivilegeClass:aPrivilegeName:" +aPrivilegeClass + ":" + aPrivilegeName);
			  }
			  return (IExecuteRightInfo) ExecuteRightInfo.createExecuteRightInfo( aRoles, 
			  IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument:  aPrivilegeClass:aPrivilegeName" );
			}		
  
			if ( oLog.isDebugEnabled() ) 
            {
				oLog.debug( "privilege name : " + aPrivilegeName );
				oLog.debug( "privilege class : " + aPrivilegeClass );				
			}
			
			return ( (IAuthorization)mThread.getAuthorization() ).getPrivilegeAccessInfo( aPrivilegeName, aPrivilegeClass , aRoles, aDepLevel);

		}
		catch(Exception e)
		{
			oLog.error("Exception Occured");			
			return (IExecuteRightInfo) ExecuteRightInfo
			.createExecuteRightInfo(aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, e.getMessage());          
		}    
	}	

  public String getAccessManagerSpecificPrivilege(String objClass, String insName)
  {
      String privilegeName = "";     
      // Blank or null input gives an empty string. Otherwise both parts are upper-cased, so
      // Rule-Obj-Flow with instance name MyFlow gives AM:RULE-OBJ-FLOW:MYFLOW.
      if(null!= objClass && objClass.trim().length() > 0 && null!= insName && insName.trim().length() >0)
      {		  
          privilegeName = "AM:" + objClass.toUpperCase() +":" + insName.toUpperCase();
      }
      return privilegeName;
  }  
    /**
   * @see IAccessManagerProvider#getExecuteRight(String, List, int, String, String)
   */
  public IExecuteRightInfo getExecuteRight( String aPzInsKey, List aRoles,
    int aDepLevel,
    String ruleSecurityMode,
    String aCaseTypeClassName )
  {
    PRThread mThread = ThreadContainer.get();
    //Thread has not been set properly
    if ( null == mThread )
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    
    if ( !isPrivilegeHeld() )
    {
      throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }

    if ( oLog.isDebugEnabled() )
    {
        oLog.debug("Getting the execute right for pzInsKey: " +aPzInsKey+ " in the following roles: "+aRoles+" for deployment level:"+aDepLevel );
    }

    ExecuteRightInfo executeRightInfo = null;
    String errorMessage = "";

    if ( aPzInsKey == null || "".equals( aPzInsKey.trim() ) ||
         aRoles == null || aRoles.size() == 0
       )
    {
      if ( oLog.isDebugEnabled() )
      {
         oLog.debug("Incorrect parameters pzInsKey: " +aPzInsKey+ " roles: "+aRoles);
      }
      // When the key and the roles are both invalid, the message names the roles.
      errorMessage = ( aRoles == null || aRoles.size() == 0 ) ? "Invalid Argument: Empty Roles list"
                                                          : "Invalid Argument: PzInskey" ;
      executeRightInfo = ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN,
                                                                  errorMessage );
      return executeRightInfo;
    }

    if ( aDepLevel <= 0 || aDepLevel > 5 )
    {
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug("In correct deployment level: " +aDepLevel);
      }
      return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.NONE, "Invalid Production/Deployment Level" );
    }
    ClipboardPage aRuleInstancePage = null;
    try
    {
      // The opened rule page is not removed from the clipboard afterwards, unlike the access group
      // page above.
      aRuleInstancePage = mThread.getDatabase().open( aPzInsKey, false );
      return getExecuteRight(aRuleInstancePage, aRoles, aDepLevel, ruleSecurityMode, aCaseTypeClassName);
    }
    catch ( DatabaseException ex )
    {
      oLog.error( "Database exception while opening rule Instance " + aPzInsKey, ex );
      // A key that cannot be opened gives ERROR rather than UNKNOWN.
      return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.ERROR, "Invalid PzInskey" );
    }
  }

  /**
   * @see IAccessManagerProvider#getExecuteRight(ClipboardPage, List, int, String, String)
   */
  public IExecuteRightInfo getExecuteRight( ClipboardPage aRuleInstancePage, List aRoles, int aDepLevel, String ruleSecurityMode, String aCaseTypeClassName )
  {
    PRThread mThread = ThreadContainer.get();
    //Thread has not been set properly
    if ( null == mThread )
    {
      throw new PRRuntimeException( "Method being invoked from improper PRThread" );
    }
    
    if ( !isPrivilegeHeld() )
    {
      throw new PRSecurityException("Not authorized to access the Access-Manager API");
    }
    String pxObjClass = null;
    String instanceName = null;
    ClipboardProperty privilegeListProp = null;    
    ExecuteRightInfo executeRightInfo = null;
    String pyClassName = null;
    try
    {
        if ( aDepLevel <= 0 || aDepLevel > 5 )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug("In correct deployment level: " +aDepLevel);
          }
          return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.NONE, "Invalid Production/Deployment Level" );
        }
   
        if ( aRoles == null || aRoles.size() == 0 )
        {
          if ( oLog.isDebugEnabled() )
          {
             oLog.debug("Incorrect parameters pzInsKey: rolesList: "+aRoles);
          }
          return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument: Empty Roles list" );
        }
        
        if ( aRuleInstancePage != null )
        {
            pxObjClass = aRuleInstancePage.getString("pxObjClass");
            pyClassName = aRuleInstancePage.getString("pyClassName");
            instanceName = aRuleInstancePage.getString("pyRuleName");

            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("pxObjClass: " +pxObjClass);
                oLog.debug("pyClassName: " +pyClassName);
            }

            // Only activities, flows, flow actions and models are handled. Any other rule class
            // returns UNKNOWN before the temporary page is created.
            if ( "Rule-Obj-Activity".equalsIgnoreCase( pxObjClass ) )
            {
                privilegeListProp = aRuleInstancePage.getIfPresent(".pyActivityPrivilegeList");
            } 
            else
            if ( "Rule-Obj-Flow".equalsIgnoreCase( pxObjClass ) )
            {
                privilegeListProp = aRuleInstancePage.getIfPresent(".pyPrivilegeList");
                /*
                 * In deny mode an implicit privilege (represented by instance/object) is added below,
                 * so an empty privilege list does not grant full access.
                 * This blocks access on ruleforms which do not have any security metadata.
                 */   
                 if ( ( privilegeListProp == null || privilegeListProp.size() == 0 ) &&
                        !( RuleSecurityMode.DENY.toString().equalsIgnoreCase( ruleSecurityMode ) ) )
                {
                    return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.FULL );
                }
            }
            else
            if ( "Rule-Obj-FlowAction".equalsIgnoreCase( pxObjClass ) )
            {
                privilegeListProp = aRuleInstancePage.getIfPresent(".pyActionPrivilegeList");

                // A flow action with no privileges always gets FULL, whatever the security mode.
                if ( privilegeListProp == null || privilegeListProp.size() == 0 )
                {
                    return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.FULL );
                }
            }
            else
            if ( "Rule-Obj-Model".equalsIgnoreCase( pxObjClass ) )
            {
                // A model has no privileges, so full access is returned.
                if ( oLog.isDebugEnabled() )
                {
                  oLog.debug("Returning : Y");
                }
               return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.FULL );
            }
            else
            {   
              if ( oLog.isDebugEnabled() )
              {
                oLog.debug("pxObjClass is not expected so returning : Unknown");
              }
              return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid pxObjClass" );
            }   

            // The privileges are gathered into a list on this temporary page, and that list is
            // handed to the authorization check as one property.
            ClipboardPage tempPage = mThread.createPage( pxObjClass, "tempPageForAM");
            ClipboardProperty tempPrivilegeListProp = tempPage.getProperty("privilegeListProperty");
            boolean hasAtleastOnePrivilege = false;
            String privilegeName = null;
            String privilegeClass = null;
            if(privilegeListProp != null)
            {
               int noOfPrivileges = privilegeListProp.size();
               // Clipboard page lists are 1-based. Entries with a blank privilege name are skipped
               // and do not count toward hasAtleastOnePrivilege.
               for ( int idx = 1; idx <= noOfPrivileges; ++idx )
               {
                  ClipboardPage privilegePage = privilegeListProp.getPageValue(idx);
                  privilegeName = privilegePage.getString("pyPrivilegeName");
                  if (privilegeName != null)
                  {
                    privilegeName = privilegeName.trim();
                  }
                  if (privilegeName == null || "".equals(privilegeName.trim()))
                    {
                      continue;
                    }
                  
                   privilegeClass = privilegePage.getString("pyPrivilegeClass");
                   if (privilegeClass != null)
                   {
                     privilegeClass = privilegeClass.trim();
                   }    			
                   // A blank privilege class defaults to the case type class when one is given,
                   // and otherwise to the rule's pyClassName.
                   if (privilegeClass == null || "".equals(privilegeClass))
                   privilegeClass = ( aCaseTypeClassName != null )?aCaseTypeClassName:pyClassName;
                  if ( oLog.isDebugEnabled() )
                  {
                    oLog.debug( "privilege name : " + privilegeName );
                    oLog.debug( "privilege class : " + privilegeClass );
                  }
                  hasAtleastOnePrivilege = true; //If there is atleast one privilege record then we will pass false as the last
                  //parameter to getExecuteRightInfo            
                  ClipboardPage clipPage1 = tempPrivilegeListProp.getPageValue(-1);
                  clipPage1.putString("pyPrivilegeName",privilegeName);
                  clipPage1.putString("pyPrivilegeClass",privilegeClass);
               }//--for
            }//-- if
            
            /* *********************************************
            For flows and flow actions, the Access Manager specific privilege is always added to the privilege list.
            *  *********************************************/
            if("Rule-Obj-Flow".equalsIgnoreCase( pxObjClass ) || "Rule-Obj-FlowAction".equalsIgnoreCase( pxObjClass ))
            {
                // From here on, a null case type class means pyClassName, and that class is also
                // used for the AM privilege added just below.
                if(aCaseTypeClassName == null)
                    aCaseTypeClassName = pyClassName;
                
                ClipboardPage gpClipPage = tempPrivilegeListProp.getPageValue(-1);
                // For flows and flow actions, the AM:CLASS:NAME privilege is added even when the
                // list had no entries of its own.
                privilegeName = getAccessManagerSpecificPrivilege(pxObjClass, aRuleInstancePage.getString("pxInsName"));
                gpClipPage.putString("pyPrivilegeName",privilegeName);
                gpClipPage.putString("pyPrivilegeClass",aCaseTypeClassName);
            }


            /* *********************************************
            In deny mode, the implicit privileges (represented by instance/object) of activities and flows
            * are added to the privilege list. So, for null privilege list, we are not returning full info.
            * This will take care of blocking access on such ruleforms which do not have any security metadata.
            *  *********************************************/
            if( ("Rule-Obj-Activity".equalsIgnoreCase( pxObjClass ) || "Rule-Obj-Flow".equalsIgnoreCase( pxObjClass )) && 
                RuleSecurityMode.DENY.toString().equalsIgnoreCase( ruleSecurityMode ))
            {
				// In deny mode, both the plain and the class-specific implicit names are added
				// under pyClassName, so activities and flows with no metadata still need an
				// explicit grant.
				String implicitPrivilege = getImplicitPrivilege(pxObjClass, instanceName); 
				 String classSpecificImplicitPrivilege = getClassSpecificImplicitPrivilege( pxObjClass, pyClassName, instanceName);   
                ClipboardPage clipPage1 = tempPrivilegeListProp.getPageValue(-1);
                 ClipboardPage clipPage2 = tempPrivilegeListProp.getPageValue(-1);
                clipPage1.putString("pyPrivilegeName",implicitPrivilege);
                clipPage1.putString("pyPrivilegeClass",pyClassName);
 				clipPage2.putString("pyPrivilegeName",classSpecificImplicitPrivilege);
                clipPage2.putString("pyPrivilegeClass",pyClassName);
            }    

            // The last argument is true only when no explicit privilege was found and the mode is
            // not deny.
            return ( (IAuthorization)mThread.getAuthorization() ).getExecuteRightInfo( this, pyClassName, pxObjClass,
                      tempPrivilegeListProp, aDepLevel, aRoles,
                      !hasAtleastOnePrivilege && !RuleSecurityMode.DENY.toString().equalsIgnoreCase( ruleSecurityMode ) );
        }//-- if
        else
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("Invalid Argument: ClipboardPage is null");
            }
            return ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, "Invalid Argument: ClipboardPage is null" );
        }
   }//--try
  catch( Exception e )
  {
    oLog.error("Exception Occured");            
    executeRightInfo = ExecuteRightInfo.createExecuteRightInfo( aRoles, IRoleAccessRightInfo.AuthorizationInfo.UNKNOWN, e.getMessage() );
    return executeRightInfo;
  }
  catch( Throwable e )
  {
     throw e;
  }
  }//--method
}
