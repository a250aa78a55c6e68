/*
 * Validates a client data policy rule form page and reports each problem it finds as a message on
 * that page or on one of its properties. validateRuleForm is the only public entry point: it
 * checks the privilege and the policy class first, then whether a rival policy already covers the
 * class, and then runs the custom activity, data element, client identifier and external label
 * checks. These later checks keep going after a failure and add messages rather than returning a
 * result, so the final answer is simply whether the page ended up with no messages. The static
 * policyName field carries the purpose of the page being validated into isPolicyExistsOnClass, so
 * that the page's own policy is not counted as a rival.
 */
package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CBACPolicyValidation {
  
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: CBACPolicyValidation.java 0 " + "2019-10-10 14:59:56Z" + " - $");
  
  private final static LogHelper oLog = new LogHelper(ABACPolicyConditionValidation.class);
  
  /**
   * Set from .pyPurpose at the start of validateRuleForm and read by isPolicyExistsOnClass; being
   * static, it is shared by every call, so the lookup sees whichever validation set it last.
   */
  private static volatile String policyName="";
  /**
   * Validates the rule form page and adds messages to it for any problem found.<br>
   * It will check the rule form access privileges<br>
   * Validate Data Element properties<br>
   * Validate Client Identifiers
   * @param aPage
   * @param tools
   * @return true when the page has no messages
   */
  public static boolean validateRuleForm(ClipboardPage aPage, PublicAPI tools){
    String className=aPage.getString(".pyClassName");
    // Must be set before the policy lookup below, which compares the purpose of each policy it
    // finds against this value.
    policyName=aPage.getString(".pyPurpose");
    // A failed privilege or class check returns at once, so none of the later checks run and only
    // those messages appear on the page.
    if(!checkForPrivilegeAndPolicyClass(tools, aPage)){
      return false;
    }
    
    // With onHierarchy false, only a policy on exactly this class (compared ignoring case) whose
    // purpose differs from this page's purpose blocks the form.
    if(isPolicyExistsOnClass(tools,className,false)){
      aPage.addMessage(tools.getRuleMessage("pzPolicyExistsOnClass", "Rule-Access-Clientdata"));
      return false;
    }
    
    //Validate Custom Activities
    validateCustomActivities(tools, aPage);
    //Validate Data Element information
    validateDataElements(tools, aPage);
    //Validate Client Identifiers
    validateIdentityElements(tools, aPage);
    
    //validate Label
    validateExternalPropertyLabels(tools,aPage);
    // The checks above return nothing and report only through messages, so the message state of
    // the page decides the result.
    if(aPage.hasMessages()){
      return false;
    }
    return true;
    
    
  }

  private static void validateExternalPropertyLabels(PublicAPI tools, ClipboardPage aPage) {
    // The boolean returned by the provider is not used here, so its outcome reaches the caller
    // only through any messages it adds to the page.
    ClientDataProvider cdm = ((PegaAPI)tools).getClientDataProvider();
    cdm.validateExternalPropertyLabels(tools, aPage);
  }

  /**
   * Will validate the Custom Activities Element of the rule-form. 
   * @param tools
   * @param aPage
   */
  private static void validateCustomActivities(PublicAPI tools, ClipboardPage aPage)
  {
  	String className=aPage.getString(".pyClassName");
    ClipboardProperty customActivity=aPage.getProperty(".pyCustomActivities");
    boolean CustomActivityExistsError = true;
    // No .pyCustomActivities property, or none of the ACCESS, RECTIFY and ERASE pages, means no
    // custom activities are configured, which is accepted.
    if(customActivity == null){
    	CustomActivityExistsError = false;
    } else if(customActivity.getPageValue("ACCESS")==null && customActivity.getPageValue("RECTIFY") == null && customActivity.getPageValue("ERASE") == null){
    	CustomActivityExistsError = false;
    }else {
    	// A missing page counts as an empty name, so the three names can be compared the same way
    	// below.
    	String accessRuleName = customActivity.getPageValue("ACCESS") != null ? customActivity.getPageValue("ACCESS").getString("pyRuleName") : "";
    	String rectifyRuleName = customActivity.getPageValue("RECTIFY") != null ? customActivity.getPageValue("RECTIFY").getString("pyRuleName") : "";
    	String eraseRuleName = customActivity.getPageValue("ERASE") != null ? customActivity.getPageValue("ERASE").getString("pyRuleName") : "";
    	
    	if ("".equals(accessRuleName) && "".equals(rectifyRuleName) && "".equals(eraseRuleName)) {
    		CustomActivityExistsError = false;
    	} else if("".equals(accessRuleName) || "".equals(rectifyRuleName) || "".equals(eraseRuleName)){
    		CustomActivityExistsError = true;
    	} else {
    		    // With all three names given, each must exist as an activity on the policy class,
    		    // and a missing one is flagged on its own pyRuleName property rather than on the
    		    // list.
    		    CustomActivityExistsError = false;
    			//verify if custom activity rule exists
    			if(!validateCustomActivity(tools, aPage, accessRuleName, className)){
    				customActivity.getPageValue("ACCESS").getProperty("pyRuleName").addMessage(tools.getRuleMessage("RuleNotFound\t\t"+"Activity "+accessRuleName, "@baseclass"));
    			}
    			if(!validateCustomActivity(tools, aPage, rectifyRuleName, className)){
    				customActivity.getPageValue("RECTIFY").getProperty("pyRuleName").addMessage(tools.getRuleMessage("RuleNotFound\t\t"+"Activity "+rectifyRuleName, "@baseclass"));
    			}
    			if(!validateCustomActivity(tools, aPage, eraseRuleName, className)){
    				customActivity.getPageValue("ERASE").getProperty("pyRuleName").addMessage(tools.getRuleMessage("RuleNotFound\t\t"+"Activity "+eraseRuleName, "@baseclass"));
    			}
    	}
    }
    // The all-or-nothing error goes on the list property as a whole, not on a single entry.
    if(CustomActivityExistsError) {
  		aPage.getProperty(".pyCustomActivities").addMessage(tools.getRuleMessage("pzCustomActivity", "Rule-Access-Clientdata"));
  	} 
  }
 /**
  * This will check if the user may manage policies and if the used class can create CBAC Config rule
  * @param tools
  * @param primPage
  * @return
  */
  private static boolean checkForPrivilegeAndPolicyClass(PublicAPI tools, ClipboardPage primPage)
  {
    // Both checks always run, so a user who lacks the privilege and picked a wrong class gets two
    // messages.
    boolean retValue = true;
    String className=primPage.getString(".pyClassName");
    PRThread thread = tools.getThread();
    if (!tools.getAuthorizationHandle().havePrivilege(thread, "pzCanManageSecurityPolicies","Rule-Access-Clientdata",null))
    {
      primPage.addMessage(tools.getLocalizedTextForString("pyMessageLabel", "NoPrivilegesToPerform"));
      retValue=false;
    }
    PegaDatabase db = (PegaDatabase)thread.getDatabase();
    // The policy class must descend from one of Work-, Data-, Index- or Int-.
    boolean match= db.getClassDef("Work-").isAncestorOf(className) ||
        db.getClassDef("Data-").isAncestorOf(className) ||
        db.getClassDef("Index-").isAncestorOf(className) ||
        db.getClassDef("Int-").isAncestorOf(className);
    if (!match){
      primPage.addMessage(tools.getRuleMessage("pzNotAProperClassForRule", "Rule-Access-Clientdata"));
      retValue=false;
    }

    return retValue;
  }
  /**
   * This will check if the property for element is valid
   * @param property
   * @param tools
   * @param propertyInfoPage
   * @param className
   * @param elementType
   * @param element
   * @return
   */
  private static boolean isPropertyValid(String property, PublicAPI tools, ClipboardPage propertyInfoPage, String className, String elementType, String element) {
    boolean isValid=true;
    // A blank name and a missing or Included Page string type each add the same pzInvalidProperty
    // message, so one entry can receive it twice.
    if(property == null || property =="" || property.trim().length()== 0){                
      propertyInfoPage.getProperty(element).addMessage(tools.getRuleMessage("pzInvalidProperty\t"+elementType+"\t"+property, "Rule-Access-Clientdata"));
      isValid &= false;
    }                                 
    String streamType = tools.getDictionary().fromDefinition(className,property,"pyStringType"); 
    // An empty string type is rejected as well as Included Page, so only properties with a usable
    // string type pass.
    if(streamType == null || streamType == "" || streamType.trim().length() == 0 ||  streamType.equals("Included Page")){
      propertyInfoPage.getProperty(element).addMessage(tools.getRuleMessage("pzInvalidProperty\t"+elementType+"\t"+property, "Rule-Access-Clientdata")); 
      isValid &= false;
    }
    return isValid;
  }
  /**
   * This will validate the syntax, property type of a property </br>
   * Syntax Validation <br>
   * Property Type Validation
   * @param property
   * @param tools
   * @param propertyInfoPage
   * @param propClassName
   */
  private static void validatePropertySyntax(String property, PublicAPI tools, ClipboardPage propertyInfoPage, String propClassName) {
    // Splitting on dots turns a reference such as .Customer.Addresses(1).City into an empty first
    // part, which is skipped, then Customer, Addresses(1) and City.
    String[] references = property.split("\\.");
    String className=propClassName;
    for(String reference: references){
      if(!StringUtils.isBlank(reference)){
        boolean parenthesisPresent = false;
        // A subscript counts only after a non-empty name: for Addresses(1) the open bracket at 9
        // and the close at 11 give the name Addresses with parenthesisPresent set.
        int openParanIdx = reference.lastIndexOf("(");
        int closedParanIdx = reference.indexOf(")");
        if(openParanIdx > 0 && closedParanIdx > openParanIdx){
          reference = reference.substring(0, openParanIdx);
          parenthesisPresent = true;
        }
        String propertyMode =  tools.getDictionary().fromDefinition(className,reference,"pyPropertyMode");
        if(propertyMode!=null &&  !propertyMode.isEmpty()){
          // PageList and PageGroup segments must carry a subscript and Page segments must not; any
          // other mode accepts either form.
          if( (propertyMode.equals("PageList") || propertyMode.equals("PageGroup")) && !parenthesisPresent){       
            propertyInfoPage.getProperty(".pyPropertyName").addMessage(tools.getRuleMessage("pzPagelistParantheses\t"+reference, "Rule-Access-Clientdata"));            
          } else if(propertyMode.equals("Page") && parenthesisPresent){                    
            propertyInfoPage.getProperty(".pyPropertyName").addMessage(tools.getRuleMessage("pzPageParantheses\t"+reference, "Rule-Access-Clientdata"));            
          }
        } else {
          // An empty or missing mode adds a plain message naming the segment instead of a rule
          // message.
          propertyInfoPage.getProperty(".pyPropertyName").addMessage("InvalidReference\t"+reference+"\t"  + "It is not a valid property. Property mode is : "+propertyMode);
        }
        // The page class of this segment becomes the class in which the next segment is looked up,
        // walking the reference down one level at a time.
        className = tools.getDictionary().fromDefinition(className, reference, "pyPageClass");       
        if(className == null){
          propertyInfoPage.getProperty(".pyPropertyName").addMessage("InvalidReference class");                   
        }


      }

    }

  }

  /**
   * This will Validate Data Element properties of CBAC Config rule 
   * @param tools
   * @param aPage
   */
  private static void validateDataElements(PublicAPI tools, ClipboardPage aPage)
  {
    String className = aPage.getString(".pyClassName");
    ClipboardProperty dataElements = aPage.getProperty(".pyDataInfo");	    
    // When custom activities are configured, all data element checks are skipped, including the
    // empty-list check.
    if(isCustomActivityExists(tools, aPage)){        
      return;
    }
    // An empty list is itself an error; the entry checks only run when there is at least one
    // entry.
    if(dataElements.size()==0){
      dataElements.addMessage(tools.getRuleMessage("pzNoProperties\tdata element", "Rule-Access-Clientdata"));        
    } else {
      Iterator<ClipboardProperty> DataElementsIter= dataElements.iterator();
      // Holds only names that already passed isPropertyValid, so an invalid entry never causes a
      // duplicate message on a later one.
      Set<String> propsSet = new HashSet<String>();
      while (DataElementsIter.hasNext()) {
        ClipboardProperty property=DataElementsIter.next();
        ClipboardPage propertyInfoPage = property.getPageValue();
        String property1=propertyInfoPage.getString(".pyPropertyName"); 
        boolean isPropValid = isPropertyValid(property1, tools, propertyInfoPage, className, "Property", ".pyPropertyName");
        // A repeat of a valid name is flagged and skips the syntax and label checks, which already
        // ran for its first occurrence.
        if(isPropValid && propsSet.contains(property1)){
          propertyInfoPage.getProperty(".pyPropertyName").addMessage(tools.getRuleMessage("pzDuplicateProperty\tProperty\t" + property1, "Rule-Access-Clientdata"));
          continue;
        } 
      
        if(isPropValid){	        	    	 
          propsSet.add(property1);
          //check property syntax and property type
          validatePropertySyntax(property1, tools, propertyInfoPage, className);
          // Every accepted data element needs an external label; a blank one is flagged on
          // .pyExternalLabel.
          String label = propertyInfoPage.getString(".pyExternalLabel");
          if(StringUtils.isBlank(label)){
            propertyInfoPage.getProperty(".pyExternalLabel").addMessage(tools.getRuleMessage("pzExternalLabelMissing\tProperty\t" + property1, "Rule-Access-Clientdata"));
          }
        }

      }
    } 
  }
  /**
   * Opens the activity rule by name, class and Rule-Obj-Activity; a null result and a
   * DatabaseException both count as not found, and the exception also adds its text to the form
   * page.
   */
  private static boolean validateCustomActivity(PublicAPI tools, ClipboardPage aPage, String activityame, String activityClass) {
    StringMap keys = new HashStringMap();
    keys.putString("pyActivityName", activityame);
    keys.putString("pyClassName", activityClass);
    keys.putString("pxObjClass","Rule-Obj-Activity");
    ClipboardPage result;
    try {
      result = tools.getDatabase().open(keys, false);
      if(result == null){
        return false;
      }
    } catch (DatabaseException e) {
      aPage.addMessage(e.getMessage());
      return false;
    }
     return true;  
  }
  /**
   * Returns true only when all three pages exist and at least one has a non-empty pyRuleName; for
   * example, only ACCESS present gives false.
   */
  private static boolean isCustomActivityExists(PublicAPI tools, ClipboardPage aPage) {
    ClipboardProperty customActivity=aPage.getProperty(".pyCustomActivities");
    boolean noCustomActivityExists = true;
    if(customActivity == null){
      noCustomActivityExists = true;
    } else if(customActivity.getPageValue("ACCESS")!=null && customActivity.getPageValue("RECTIFY") != null && customActivity.getPageValue("ERASE") != null){
    	noCustomActivityExists = "".equals(customActivity.getPageValue("ACCESS").getString("pyRuleName")) && "".equals(customActivity.getPageValue("RECTIFY").getString("pyRuleName")) && "".equals(customActivity.getPageValue("ERASE").getString("pyRuleName"));
    }else {
    	noCustomActivityExists = true;
      }
	  return !(noCustomActivityExists);
  }
  private static void validateIdentityElements(PublicAPI tools, ClipboardPage aPage)
  {
    String className = aPage.getString(".pyClassName");
    ClipboardProperty clientIdentifiers=aPage.getProperty(".pyIdentityInfo");
    ClipboardProperty pagesClassesList=aPage.getProperty(".pyPagesAndClasses");
    // Maps each page name declared in .pyPagesAndClasses to its class so that associations like
    // Customer.ID can be resolved; a later row with the same page name replaces the earlier one.
    Map<String,String> pagesAndClasses = new HashMap<String,String>();

    if(null!=pagesClassesList){
      Iterator<ClipboardProperty> propiter=pagesClassesList.iterator(); 
      
      if(null != propiter)
      while(propiter.hasNext()){
        ClipboardPage propPage=propiter.next().getPageValue();
        String clsName=propPage.getString(".pyPagesAndClassesClass");
        String pageName=propPage.getString(".pyPagesAndClassesPage");
        pagesAndClasses.put(pageName, clsName);
      }
    }
    
    // As with data elements, at least one client identifier is required.
    if(clientIdentifiers.size()==0){
      clientIdentifiers.addMessage(tools.getRuleMessage("pzNoProperties\tClient identifier", "Rule-Access-Clientdata"));
    }
    else {
      Iterator<ClipboardProperty> identityInfoList= clientIdentifiers.iterator();
      Set idsSet = new HashSet<String>();
        // The whole loop shares one try, so an exception adds its message to the form and leaves
        // the remaining identifiers unchecked.
        try {
          while (identityInfoList.hasNext()) {
            ClipboardPage identityInfo=identityInfoList.next().getPageValue();
            String property= identityInfo.getString(".pyIdentifier");
            String associationInfo= identityInfo.getString(".pyAssociation");
            boolean isPropValid = isPropertyValid(property, tools, identityInfo,className,"Client identifier", ".pyIdentifier");
            if(isPropValid){
              if(idsSet.contains(property)){
                identityInfo.getProperty(".pyIdentifier").addMessage(tools.getRuleMessage("pzDuplicateProperty\tClient identifier\t" + property, "Rule-Access-Clientdata"));
                continue;
              } else{
              // Recomputed for each identifier; when custom activities exist, the exposed-column
              // check here and in the association check is skipped.
              boolean customActivityExists = isCustomActivityExists(tools, aPage);
              idsSet.add(property);
              // The identifier must be an exposed (optimized) property of the policy class.
              if(!tools.getDatabase().getClassDef(className).isPropertyExposed(identityInfo.getString(".pyIdentifier"),tools) && !customActivityExists) {    
                identityInfo.getProperty(".pyIdentifier").addMessage(tools.getRuleMessage("pzNotOptimizedProperty\tClient identifier\t" + property, "Rule-Access-Clientdata"));
              }

                //check association information and label for primary identifier
                validateAssociationAndLabel(associationInfo,tools,identityInfo,pagesAndClasses,customActivityExists);
            
              }
            }
            
          }
        } catch (Exception e) {
          aPage.addMessage(e.getMessage());
        }
      
    }  
  }
   /**
    * Checks whether another client data policy is defined on the given class.
    * When onHierarchy is set, any policy returned by the query counts.
    * @param tools
    * @param policyClass
    * @param onHierarchy
    * @return
    */
  private static boolean isPolicyExistsOnClass(PublicAPI tools, String policyClass, boolean onHierarchy) {
	  boolean policyExists = false;
	  // A blank class skips the query and returns false.
	  if(!StringUtils.isBlank(policyClass)) {
		  try { 
			  // The query results land on the named page cbacPoliciesList, which is read back
			  // below through findPage.
			  ClipboardPage pgContentPage = tools.createPage("Code-Pega-List", "cbacPoliciesList");
			  pgContentPage.putString("pyRuleResolveResults", "true");
			  pgContentPage.putString("pyMaxRecords", "0");
			  pgContentPage.putString(".pyPreparedValues(1)", "Rule-Access-Clientdata");
			  // This value is used as the LIKE pattern, so policies in rulesets whose name
			  // contains @ are left out of the results.
			  pgContentPage.putString(".pyPreparedValues(2)", "%@%");
			  pgContentPage.putString(".pyResolveOnClass", policyClass);
			  StringBuilder sqlBuilder = new StringBuilder();
			  sqlBuilder.append("select * from ");
			  sqlBuilder.append("{CLASS:Rule-Access-Clientdata}"); 
			  sqlBuilder.append(" where pxObjClass = ");
			  sqlBuilder.append("{cbacPoliciesList.pyPreparedValues(1)}");
			  sqlBuilder.append(" AND pyRuleSet NOT LIKE ");
			  sqlBuilder.append("{cbacPoliciesList.pyPreparedValues(2)}");			  
			  tools.getDatabase().executeRDB(sqlBuilder.toString(),pgContentPage);
			  if(tools.findPage("cbacPoliciesList") != null){
				  ClipboardProperty pageListProp = tools.findPage("cbacPoliciesList").getProperty("pxResults");
				  if(null!=pageListProp){
					  Iterator<ClipboardProperty> propIter=pageListProp.iterator(); 
					  while(propIter.hasNext()){
						  policyExists = policyExists | onHierarchy;
						  ClipboardPage page = propIter.next().getPageValue();
						  // Without onHierarchy, a row counts only if its class equals policyClass
						  // ignoring case and its purpose differs from policyName, so the page's
						  // own saved policy is not treated as a rival.
						  if(policyClass.equalsIgnoreCase(page.getString(".pyClassName")) && !policyName.equalsIgnoreCase(page.getString(".pyPurpose"))){
							  policyExists = true;
							  break;
						  }      
					  }
				  }
			  }
		  } catch (DatabaseException ex) {
			  // A database error is only logged, and the method then returns whatever was found
			  // before it, false if nothing was.
			  oLog.error(ex);
		  }
	  }
	return policyExists;
}

  /**
   * Validates the association information between the sibling subject classes
   * and the external label of a primary identifier
   * @param associationInfo
   * @param tools
   * @param aPage
   * @param pagesAndClasses
   * @param customActivityExists
   */
  private static void validateAssociationAndLabel(String associationInfo,
		PublicAPI tools, ClipboardPage aPage, Map<String, String> pagesAndClasses,boolean customActivityExists) {
	  if(!StringUtils.isBlank(associationInfo)){
    	  // The text before the first dot names a page: Customer.ID gives page Customer and
    	  // property .ID, with the dot kept on the property reference.
    	  int dotIndex = associationInfo.indexOf(".");
    	  if(dotIndex == -1){
    		  aPage.getProperty(".pyAssociation").addMessage(tools.getRuleMessage("pyInvalidPropertyReference", "Rule-Access-Clientdata"));
    		  // This early return also skips the primary identifier label check below.
    		  return;
    	  }
    	  String pageName = associationInfo.substring(0, dotIndex);
    	  String property = associationInfo.substring(dotIndex);
    	  // The page name is resolved through the Pages and Classes map; a name not declared there
    	  // yields null as the class.
    	  String className = pagesAndClasses.get(pageName);
    	  // The association is accepted only when the class it points to has a client data policy,
    	  // checked in hierarchy mode.
    	  if(!isPolicyExistsOnClass(tools, className, true)){
    		  aPage.getProperty(".pyAssociation").addMessage(tools.getRuleMessage("pzPolicyNotDefinedForAssociation\t"+className, "Rule-Access-Clientdata"));
    	  }
    	  boolean isExposed = false;
    	  try{
    		  // A DatabaseException from the class lookup is treated as not exposed, so it
    		  // produces the not-optimized message unless custom activities exist.
    		  isExposed = tools.getDatabase().getClassDef(className).isPropertyExposed(property,tools);
    	  }catch(DatabaseException e){
    		  isExposed = false;
    	  }
    	  if(!isExposed && !customActivityExists) {    
    	    aPage.getProperty(".pyAssociation").addMessage(tools.getRuleMessage("pzNotOptimizedProperty\tassociation property\t" + property, "Rule-Access-Clientdata"));
    	  }
	  }
	  
	  // Only the primary identifier needs an external label; other identifiers may leave it blank.
	  if(aPage.getBoolean("pyPrimaryIdentifier")){
		  String label = aPage.getString(".pyExternalLabel");
		  String identifier = aPage.getString(".pyIdentifier");
		  if(StringUtils.isBlank(label)){
			  aPage.getProperty(".pyExternalLabel").addMessage(tools.getRuleMessage("pzExternalLabelMissing\tidentifier\t" + identifier, "Rule-Access-Clientdata"));
		  }
	  }
  }

}
