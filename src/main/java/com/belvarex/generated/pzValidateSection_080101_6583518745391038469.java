/*
 * Validates a section rule's page by walking each entry of its pySections list and attaching
 * problems as messages on the offending clipboard properties, or as warnings on the section page.
 * Each entry has its when conditions checked through the validateWhen method of fuaObject. Element
 * and tab group names are checked against a character pattern or the property dictionary,
 * deferred-load activities are opened to confirm they exist, and self-includes are caught.
 * Tab-group state builds up across iterations and is checked and reset whenever a new group
 * begins, then checked once more after the loop. Calls to functions in other libraries go through
 * call sites that are linked lazily and cached in LinkageCell slots 0 to 14. Without a thread
 * context that supplies a PublicAPI, only a fatal log entry is written.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Exposes the static validation routine through the generic Function interface, so it can be
 * called with an untyped argument array, while inheriting from the harness validation library
 * class.
 */
public class pzValidateSection_080101_6583518745391038469 extends com.belvarex.generated.pega_uiengine_harnessvalidate implements com.lanritec.belvarex.pub.runtime.Function
{

  /**
   * Uses the parent library class as its category; the only message logged is the fatal one
   * written when no PublicAPI can be found.
   */
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_harnessvalidate.class);

  /**
   * Expects aArgs[0] to be the section page and aArgs[1] a Boolean design-mode flag. A wrong type
   * throws ClassCastException, and a null Boolean throws NullPointerException when unboxed. All
   * findings are written onto the page, so the result is always null.
   */
  public Object invoke (Object[] aArgs) throws Exception
  {

    pzValidateSection08_01_01 ((com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0], (Boolean)aArgs[1]
     );
    return null;
  }



  /**
   * Does all of its work by adding messages to properties of sectionPage and its nested pages, or
   * warnings on sectionPage; nothing is returned. Many when checks run only when bDesignMode is
   * true.
   */
  public static final void pzValidateSection08_01_01 (ClipboardPage sectionPage, boolean bDesignMode)
  {



    PublicAPI tools = null;
    // ThreadContainer.get() can yield null when no request thread is bound; tools then stays null
    // and the else branch at the end logs instead of validating.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    if (tools != null)
    {

      // Class, stream name and container type are read once from the section page itself and
      // shared by every iteration below; sectionName is later compared against each body's
      // pyInclude to detect a section including itself.
      String sectionClass = sectionPage.getProperty("pyClassName").getStringValue();

      String sectionName = sectionPage.getProperty("pyStreamName").getStringValue();
      String containerType = sectionPage.getProperty("pyContainerType").getStringValue();


      // JSR compliance, localization and the JSP-syntax flag are only passed on to the linked
      // header and include validators, apart from the deferred-load check below.
      boolean bJSRCompliance = sectionPage.getProperty("pyJSRCompliant").toBoolean();
      // JSP syntax applies only when the generation API version is exactly "04-02"; localization
      // further requires pyLocalized, so with any other version bLocalize is false whatever
      // pyLocalized holds.
      boolean bUseJSPSyntax = sectionPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
      boolean bLocalize = bUseJSPSyntax && sectionPage.getProperty("pyLocalized").toBoolean();


      
      // The pyGenJava parameter names a page holding the object that validates when expressions;
      // fuaObject stays null if that page cannot be found.
      ClipboardPage pyGenJava = tools.findPage(tools.getParamValue("pyGenJava"));
      IAssemblyStreamSupport fuaObject = null;
      if (pyGenJava != null)
      {
        fuaObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
      }
      
      // The following variables describe the current tab group and are reset at each group
      // boundary: whether it holds a dynamic layout, its harness includes and dynamic layouts,
      // whether any tab stretches, its count of static tabs, and whether it is a single document.
      boolean hasDynamicLayout = false;
      ArrayList harnessIncludes = new ArrayList();
      ArrayList dynamicLayouts = new ArrayList();

      boolean hasStretchTab = false;

      // Defaults to 8 until a dynamic layout supplies pyMaxTabs; it is not reset at group
      // boundaries, so it keeps the last dynamic layout's value.
      int dCMaxTabs = 8;
      int staticTabsCount = 0;
      ClipboardProperty pySections = sectionPage.getProperty("pySections");
      Iterator sectionIter = pySections.iterator();
      
      boolean singleDocument = false;

      // Each element of pySections is one layout of the section, processed in list order; that
      // order decides which layouts fall into the same tab group.
      while (sectionIter.hasNext())
      {
        ClipboardProperty cp_thisSection = (ClipboardProperty)sectionIter.next();
        ClipboardPage pg_thisSection = cp_thisSection.getPageValue();
        
        // Read as a string and compared with "true" later, so a missing value counts as not
        // starting a new group.
        String newTabGroup = pg_thisSection.getStringIfPresent("pyNewTabGroup");


        ClipboardProperty pySectionBody = pg_thisSection.getProperty("pySectionBody");
        // Clipboard list indexes are 1-based, so this is the first body; pg_secBody is reassigned
        // in the three-body loop and read again near the end of this iteration.
        ClipboardPage pg_secBody = pySectionBody.getPageValue(1);
        ClipboardProperty cp_pyContainerDisplayWhen = pg_secBody.getProperty("pyDisplayWhen");
        // Two mutually exclusive paths follow. For a body count other than 3 in design mode, the
        // single container pyDisplayWhen is checked. For exactly 3 bodies, each action area is
        // checked. For example, with 1 body and bDesignMode false, neither branch runs.
        if (pySectionBody.size() != 3 && cp_pyContainerDisplayWhen != null && bDesignMode)
        {
          String strDisplayWhen = cp_pyContainerDisplayWhen.getStringValue().trim();
          String pyContainerTypeUpgrade = pg_thisSection.getString("pyContainerTypeUpgrade");
          // Sections whose container type was upgraded to NO_HEADER skip the display-when check
          // even when a condition is present.
          if ((strDisplayWhen.length() > 0) && bDesignMode && !"NO_HEADER".equals(pyContainerTypeUpgrade))
          {
            ClipboardProperty cp_sectionInclude = pg_thisSection.getProperty("pyInclude");
            String sectionInclude = cp_sectionInclude.getStringValue().trim();
            // For an included section, the condition is checked in the class of its using page,
            // which is resolved relative to the parent harness page. An empty pyUsingPage skips
            // the check entirely.
            if (sectionInclude.length() > 0)
            {
              ClipboardProperty cp_sectionPage = pg_thisSection.getProperty("pyUsingPage");
              String sectionPageName = cp_sectionPage.getStringValue().trim();
              ClipboardPage harnessPage = pg_thisSection.getParentPage();
              String pageClass = "";
              if (!(sectionPageName.equals("")))
              {
                pageClass = getPageClass(sectionPageName, harnessPage); 
                 fuaObject.validateWhen(cp_pyContainerDisplayWhen, strDisplayWhen, pageClass);
              }
            }
            else
            {
              String strBodyType = pg_secBody.getString("pyBodyType");
              pg_secBody.getString("pyRepeatDirection");

              // For repeating bodies, the condition is checked against the class of the listed
              // items. A Property source uses pyPageListPropertyClass, a Report Definition source
              // uses pyRDAppliesTo, and any other source falls back to the section class.
              if (strBodyType.equalsIgnoreCase("REPEATING"))
              {

                String listClass = sectionClass;               
                boolean isSourceTypeRD = pg_secBody.getProperty("pySourceType").getStringValue().equals("Report Definition");
                boolean isSourceTypeProp = pg_secBody.getProperty("pySourceType").getStringValue().equals("Property");
                               
                if (isSourceTypeProp)
                {
                  listClass = pg_secBody.getString("pyPageListPropertyClass");
                }
                else if (isSourceTypeRD)
                {
                  listClass = pg_secBody.getString("pyRDAppliesTo");
                }

                fuaObject.validateWhen(cp_pyContainerDisplayWhen, strDisplayWhen, listClass);                

              } 
              else
              { 
                fuaObject.validateWhen(cp_pyContainerDisplayWhen, strDisplayWhen, sectionClass);
              }
            }
          }
        }
        else if(pySectionBody.size() == 3)
        {
          // Visits body pages 1, 2 and 3; only those flagged pyDisplayActionArea have their
          // display-when condition checked.
          for (int x = 0; x < pySectionBody.size(); x++)
          {
            pg_secBody = pySectionBody.getPageValue(x+1);
            if(pg_secBody.getBoolean("pyDisplayActionArea"))
            {
              cp_pyContainerDisplayWhen = pg_secBody.getProperty("pyDisplayWhen");
              String strDisplayWhen = cp_pyContainerDisplayWhen.getStringValue().trim();
              ClipboardProperty cp_pyContainerDisplayWhenOptions = pg_secBody.getProperty("pyDisplayWhenOptions");
              // Options "Always" or empty, compared ignoring case, need no condition check; any
              // other option validates the trimmed pyDisplayWhen against the section class.
              if(!cp_pyContainerDisplayWhenOptions.toString().equalsIgnoreCase("Always") && !cp_pyContainerDisplayWhenOptions.toString().equalsIgnoreCase(""))
                 fuaObject.validateWhen(cp_pyContainerDisplayWhen, strDisplayWhen, sectionClass);
            }
          }
        }

			// The container type comes from the section page, not from this layout, so "NONE"
			// skips header, deferred-load and element-name checks for every layout alike.
			if (!containerType.equalsIgnoreCase("NONE"))
        {
	      if (bJSRCompliance)
	      {
	        // Under JSR compliance, deferred loading is flagged rather than rejected: the message
	        // is attached to pyLoadDeferred and validation continues.
	        ClipboardProperty cp_loadDeferred = pg_thisSection.getProperty("pyLoadDeferred");
	        boolean isLoadDeferred = cp_loadDeferred.toBoolean();
	        if (isLoadDeferred)
	        {
	          cp_loadDeferred.addMessage("Harness-LoadDeferredNotJSRCompliant");
	        }
	      }

          // Delegates the remaining header checks to a linked library function through slot 4.
          validateStandardHeaderElements (pg_thisSection, sectionClass,  bJSRCompliance, bLocalize, bDesignMode);

          ClipboardProperty cp_elementName = pg_thisSection.getProperty("pyElementName");
          String elementName = cp_elementName.getStringValue();
          // A name without a dot is a literal name and must match the pattern of letters, digits,
          // spaces and hyphens. For example, "Main Tab-2" passes while "Main_Tab" fails on the
          // underscore. The pattern uses *, so an empty name passes.
          if (elementName.indexOf(".") == -1)
          {

            if (!elementName.matches("^[a-zA-Z0-9 -]*$"))
            { 

              cp_elementName.addMessage(new StringBuilder().append("pzValidate-ElementName\t").append(elementName).toString());
            }
          }
          else
          {
            // A dotted name is a property reference, split at its last dot by the linked string
            // helpers into a page part and a property part. It is resolved against the top-level
            // page above the primary page, using its pyPagesAndClasses list and class.
            ClipboardPage page = tools.getPrimaryPage().getTopLevelPage();
            ClipboardProperty pagesAndClasses = page.getProperty("pyPagesAndClasses");
            String className = page.getString("pyClassName");
            String pagename = whatComesBeforeLast(elementName, '.');
            String realPropName = whatComesAfterLast(elementName, '.');

            boolean _valid = false;
            String propClassName = "";

            // A non-empty page part must resolve to a class. A page part named "primary", in any
            // case, is sent to the failure branch even when a class is found. An empty page part
            // checks the property against the top-level class directly.
            if (!pagename.trim().equals(""))
            {
              propClassName = findClassOfPageReference(pagename, pagesAndClasses, className, tools);
              if ((propClassName != null) && (!propClassName.trim().equals("")) && (!pagename.equalsIgnoreCase("primary")))
              {
                _valid = tools.getDictionary().validateReference(propClassName, realPropName);
              }
              else
              {
                cp_elementName.addMessage(new StringBuilder().append("Validate-RecordDoesNotExistForUse\t").append(elementName).toString());
              }
            }
            else
            {
              _valid = tools.getDictionary().validateReference(className, realPropName);
            }


            if (_valid == false)
              cp_elementName.addMessage(new StringBuilder().append("Validate-RecordDoesNotExistForUse\t").append(elementName).toString());
          }
        }

    		// A layout starts a new tab group when it is flagged pyNewTabGroup or when it is not
    		// TABBED. At that point the accumulated group state belongs to the layouts before this
    		// one, so it is checked and reset before this layout's own flags are recorded below.
    		String headerType = pg_thisSection.getStringIfPresent("pyHeaderType");   
    		if ("true".equals(newTabGroup) || !"TABBED".equals(headerType))
    		{
    			// A group marked as a single document skips every group check and is only reset.
    			if(!singleDocument)
    			{
    				// A tab group without a dynamic container may not hold harness includes; each
    				// collected include receives the message.
    				if (!hasDynamicLayout)
				    {
				    	if (!harnessIncludes.isEmpty())
				    	{
				    		int size = harnessIncludes.size();
				    		for (int i = 0; i < size; i++)
				    		{
				    			ClipboardProperty harnessInclude = (ClipboardProperty)harnessIncludes.get(i);
				    			harnessInclude.addMessage("pyValidateHarnessIncludeInTabs");
				    		}
				    	}
				    }
				    else 
				    {
				    	// With a dynamic container, the stretch setting is reported as an
				    	// informational warning through slot 8.
				    	if (hasStretchTab)
				    	{				
				    		addWarning3( "Stretch Tabs", "Stretch Tabs setting is ignored for Tab Group having Dynamic Container.", "", "Info", 3, sectionPage, "");
				    	}
			
				    	// The dynamic container's max tabs must exceed the number of static tabs.
				    	// For example, pyMaxTabs 3 with 3 static tabs gives 3 <= 3 and a warning,
				    	// while pyMaxTabs 4 passes.
				    	if (dCMaxTabs <= staticTabsCount) 
				    	{
				    		addWarning4( "Max Tabs", "The value of Max Tabs should be greater than the number of the general tabs in the tab group.", "", "Warning", 1, sectionPage, "");
				    	}
				    	
    				}
    			} // end of "if(!singleDocument) "    			

				// reset the hasDynamicLayout variable
				hasDynamicLayout = false;
				// clear the array list
				harnessIncludes.clear();
				// Both lists are cleared along with the flags so that the next group starts empty;
				// dCMaxTabs is left unchanged.
				dynamicLayouts.clear();
				hasStretchTab = false;
				staticTabsCount = 0;	
				singleDocument = false;
    		}
  		
			// Only the first layout of a group carries the group name, so the same
			// literal-or-reference rules as for element names apply here. The name is read with
			// toString and uses helper slots 10 to 12.
			if ("true".equals(newTabGroup))
			{
				ClipboardProperty cp_tabGroupName = pg_thisSection.getProperty("pyTabGroupName");
				String tabGroupName = cp_tabGroupName.toString();
				if (tabGroupName.indexOf(".") == -1)
				{ 
					if (!tabGroupName.matches("^[a-zA-Z0-9 -]*$"))
					{ 
						cp_tabGroupName.addMessage(new StringBuilder().append("pzValidate-ElementName\t").append(tabGroupName).toString());
					}
				}
				else
				{
					ClipboardPage page = tools.getPrimaryPage().getTopLevelPage();
					ClipboardProperty pagesAndClasses = page.getProperty("pyPagesAndClasses");
					String className = page.getString("pyClassName");
					String pagename = whatComesBeforeLast2(tabGroupName, '.');
					String realPropName = whatComesAfterLast2(tabGroupName, '.');
				
					boolean _valid = false;
					String propClassName = "";
				
					if (!pagename.trim().equals(""))
					{
						propClassName = findClassOfPageReference2(pagename, pagesAndClasses, className, tools);
						if ((propClassName != null) && (!propClassName.trim().equals("")) && (!pagename.equalsIgnoreCase("primary")))
						{
							_valid = tools.getDictionary().validateReference(propClassName, realPropName);
						}
						else
						{
							cp_tabGroupName.addMessage(new StringBuilder().append("Validate-RecordDoesNotExistForUse\t").append(tabGroupName).toString());
						}
					}
					else
					{
						_valid = tools.getDictionary().validateReference(className, realPropName);
					}
					if (_valid == false)
					{
						cp_tabGroupName.addMessage(new StringBuilder().append("Validate-RecordDoesNotExistForUse\t").append(tabGroupName).toString());
					}
				}
			} // end of "validateTabGroupName"

			// validate "Custom Tab Style"
			String sectionContainerType = pg_thisSection.getProperty("pyContainerType").getStringValue();
			String sectionCustomTabStyle = pg_thisSection.getProperty("pyCustomTabStyle").getStringValue().trim();
			// A custom-tabbed layout that opens a tab group must name a custom tab style; a style
			// that is blank after trimming is flagged on pyCustomTabStyle.
			if ("TABBEDCUSTOM".equals(sectionContainerType) && "TABBED".equals(headerType) && "".equals(sectionCustomTabStyle) && "true".equals(newTabGroup))
			{
				pg_thisSection.getProperty("pyCustomTabStyle").addMessage("pyValidateCustomTabStyle");
			}

      		// The checks below apply only to tabbed layouts, in every group, not only to the first
      		// tab.
      		if ("TABBED".equals(headerType))
      		{
    			  ClipboardProperty pySectionBodys = pg_thisSection.getProperty("pySectionBody");
    			  ClipboardPage pg_IncludedSecBody = pySectionBodys.getPageValue(1);
    			  pg_IncludedSecBody.getString("pyUsingPage");
    			  String activityClass = sectionClass;
    			  ClipboardProperty cp_pyDeferLoadRetrievalActivity = pg_thisSection.getProperty("pyDeferLoadRetrievalActivity");
    			  String strActivity = cp_pyDeferLoadRetrievalActivity.getStringValue().trim();
        	
    			  // The activity is looked up in the section class, and only in design mode.
    			  if (strActivity.length() > 0 && bDesignMode)
    			  {
    				  // Builds a key page for an activity rule with the class and activity name;
    				  // opening it returns null or throws when no such rule is found, and both
    				  // outcomes count as missing.
    				  ClipboardPage pg_temp = tools.createPage("Rule-Obj-Activity", "");
    				  pg_temp.putString(".pyClassName", activityClass);
    				  pg_temp.putString(".pyActivityName", strActivity);
    				  boolean bActivityExists = true;
    				  try
    				  {
    					  pg_temp = tools.getDatabase().open(pg_temp, true);
    					  if (pg_temp == null)
    					  {
                      		bActivityExists = false;
    					  }
    				  }
    				  catch (Exception e)
    				  {
    					  bActivityExists = false;
    				  }
    				  if (!bActivityExists)
    				  {
    					  cp_pyDeferLoadRetrievalActivity.addMessage(new StringBuilder().append("Validate-RecordDoesNotExistForUse\t").append(strActivity).toString());
    				  }
    			  }
    			  // create new list for when conditions for each type
    			  List<String> whenProperties = new ArrayList<String>();
    			  // Both tab conditions are read from the layout page itself and checked as when
    			  // expressions in the same way as included-section display conditions.
    			  whenProperties.add("pyContainerVisibleWhen");
    			  whenProperties.add("pyContainerActiveWhen");
				  
    			  for (String whenProperty : whenProperties)
    			  {    				  
    				  ClipboardProperty cp_pyContainerWhen = null;
    				  if(whenProperty.equals("pyDisplayWhen"))
    				  {
    					  cp_pyContainerWhen = pg_IncludedSecBody.getProperty(whenProperty);
    				  }
    				  else
    				  {
    					  cp_pyContainerWhen = pg_thisSection.getProperty(whenProperty);
    				  }
   					  
    				  // A property missing from the page yields null and is skipped; a present but
    				  // blank condition is skipped by the length test.
    				  if (cp_pyContainerWhen != null)
    				  {
    					  String strWhen = cp_pyContainerWhen.getStringValue().trim();
    					  if (strWhen.length() > 0 && bDesignMode)
    					  {
    						  ClipboardProperty cp_sectionInclude = pg_thisSection.getProperty("pyInclude");
    						  String sectionInclude = cp_sectionInclude.getStringValue().trim();
    						  if (sectionInclude.length() > 0)
    						  {
    							  ClipboardProperty cp_sectionPage = pg_thisSection.getProperty("pyUsingPage");
    							  String sectionPageName = cp_sectionPage.getStringValue().trim();
    							  ClipboardPage harnessPage = pg_thisSection.getParentPage();    							  
    							  String pageClass = "";    							 
    							  // For an included section with no using page, the condition is
    							  // not checked at all; the class is resolved through slot 13.
    							  if (!(sectionPageName.equals("")))
    							  {    		
    								  pageClass = getPageClass2(sectionPageName, harnessPage);
    								  fuaObject.validateWhen(cp_pyContainerWhen, strWhen, pageClass);
    							  }
    						  }
    						  else
    						  {    							  
    							  fuaObject.validateWhen(cp_pyContainerWhen, strWhen, sectionClass);
    						  }
    					  }
    				  }
    			  }
        
      		}

    		// pyStretchTab
    		String stretchTab = pg_thisSection.getStringIfPresent("pyStretchTab");
    		// Any stretched tab marks the whole current group; the flag is consumed at the next
    		// group boundary or after the loop.
    		if ("true".equals(stretchTab))
    		{
    			hasStretchTab = true;
    		}
    		// pyIsDynamicLayout (retrieve the last dynamic layout)
    		String isDynamicLayout = pg_thisSection.getStringIfPresent("pyIsDynamicLayout");
    		if ("true".equals(isDynamicLayout))
    		{
    			// A dynamic layout supplies the group's max tabs and is recorded in
    			// dynamicLayouts. From the second one onward, each addition puts another message
    			// on the first recorded layout, so a group with three gets two messages there.
    			hasDynamicLayout = true;    			
    			dynamicLayouts.add(cp_thisSection);
    			// getInteger replaces any earlier value, so with several dynamic layouts in one
    			// group, the last one's pyMaxTabs is used in the comparison.
    			dCMaxTabs = pg_thisSection.getInteger("pyMaxTabs");
    			if (dynamicLayouts.size() > 1)
    			{
    	    		ClipboardProperty dynamicLayout = (ClipboardProperty)dynamicLayouts.get(0);
    	    		dynamicLayout.addMessage("pyValidateOneDCInATabGroup");
    			}
    			    			
    		} 
    		else
    		{
    			// Only non-dynamic tabbed layouts count as static tabs for the max-tabs
    			// comparison.
    			if ("TABBED".equals(headerType))
    			{
    				staticTabsCount++;
    			}
    		}
    		
    		// a dynamic layout outside a tab is treated as a single document
    		if("true".equals(isDynamicLayout) && !"TABBED".equals(headerType))
    		{    			
    			// A non-tabbed dynamic layout always starts its own group at the boundary above,
    			// so this flag suppresses the checks for the group that this layout begins.
    			singleDocument = true;
    		}

    		// pyIsHarness
    		String isHarnessInclude = pg_thisSection.getStringIfPresent("pyIsHarness");
    		if ("true".equals(isHarnessInclude))
    		{
    			// Harness includes are only collected here; they are reported at the group
    			// boundary, and only if the group ends up without a dynamic container.
    			harnessIncludes.add(cp_thisSection);
    		}

		    ClipboardProperty pySectionBodys = pg_thisSection.getProperty("pySectionBody");

		    boolean invalidSection = false;
		    // Harness includes skip the self-include scan and the linked include validation.
		    if (!"true".equals(isHarnessInclude))
		    {
			    Iterator sectionBodyIter = pySectionBodys.iterator();
			    while (sectionBodyIter.hasNext())
			    {
			      ClipboardProperty cp_thisSectionBody = (ClipboardProperty)sectionBodyIter.next();
			      ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();
			      ClipboardProperty cp_sectionInclude = pg_thisSectionBody.getProperty("pyInclude");
			      String sectionInclude = cp_sectionInclude.getStringValue().trim();
			      // A body that includes this section's own stream name, ignoring case, without a
			      // using page would include itself. For example, a section named "Header" with a
			      // body including "header" and an empty pyUsingPage is flagged. The linked
			      // include validation is then skipped.
			      if ((sectionInclude.length() > 0) && (sectionInclude.equalsIgnoreCase(sectionName)))
			      {
			        if (pg_thisSectionBody.getString("pyUsingPage").equals(""))
			        {
			          invalidSection = true;
			          cp_sectionInclude.addMessage(new StringBuilder().append("Validate-SectionIncludeNotValidForSection\t").append(sectionInclude).toString());
			        }
			      }
			    }

				if (!invalidSection) {
					// validate the section includes
					validateSectionIncludes(pg_thisSection, sectionClass, bJSRCompliance, bLocalize, bDesignMode);
				}
			  }

        // pg_secBody is the first body, or the third after the three-body loop. Only an INCLUDE
        // body with read-only editing and a non-empty condition has pyReadOnlyWhen checked,
        // against the class named by the strTopClass parameter.
        String strBodyType = pg_secBody.getString("pyBodyType");
        String strClassName = tools.getParamValue("strTopClass");        
        if (strBodyType.equals("INCLUDE"))
        {
          ClipboardProperty cp_readOnlyCond = pg_thisSection.getProperty("pyReadOnlyWhen");
          boolean isReadOnly = pg_thisSection.getString("pyEditOptions").equals("Read-only");
          String strReadOnlyWhen = cp_readOnlyCond.getStringValue();
          if (isReadOnly && strReadOnlyWhen.length() > 0 && bDesignMode)
          {
        	  fuaObject.validateWhen(cp_readOnlyCond, strReadOnlyWhen, strClassName);
       	  }
        }
      }

      // validate the last tab group
      if (!singleDocument)
      {
        if (!hasDynamicLayout)
        {
          if (!harnessIncludes.isEmpty())
          {
            int size = harnessIncludes.size();
            for (int i = 0; i < size; i++)
            {
              ClipboardProperty harnessInclude = (ClipboardProperty)harnessIncludes.get(i);
              harnessInclude.addMessage("pyValidateHarnessIncludeInTabs");
            }
            // clear the array list
            harnessIncludes.clear();
            return;
          }
        }
        else
        {
          if (hasStretchTab)
          {
            // Uses helper slots 0 and 2, separate from the in-loop warning helpers in slots 8 and
            // 9, although all of them link the same function.
            addWarning( "Stretch Tabs", "Stretch Tabs setting is ignored for Tab Group having Dynamic Container.", "", "Info", 3, sectionPage, "");
            hasStretchTab = false;
          }

          if (dCMaxTabs <= staticTabsCount)
          {
            addWarning2( "Max Tabs", "The value of Max Tabs should be greater than the number of the general tabs in the tab group.", "", "Warning", 1, sectionPage, "");
            staticTabsCount = 0;
          }
        }
      }
    }
    else
    {
      // Reached only when no thread or PublicAPI is available; no validation is done and the page
      // is left unchanged.
      oLog.fatal(" Could not obtain the tools reference");
    }
  }
  
  /**
   * Describes this function: index 2 holds the version and index 4 the ruleset name, which
   * getRuleSetForUnqualifiedVersion reads.
   */
  private static final String[] pzMetadataString = {
    "pzValidateSection",
    "RULE-UTILITY-FUNCTION HARNESSVALIDATE PZVALIDATESECTION--(CLIPBOARDPAGE,BOOLEAN) #20180713T133341.418 GMT", 
    "08-01-01",
    "20180713T133341.418 GMT",
    "Pega-UIEngine",
    "Final"
  };

  /**
   * Returns the static array itself rather than a copy, so every caller shares the same instance.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  
  /**
   * Builds a fresh two-element array with the ruleset name first and the version second, taken
   * from indexes 4 and 2 of the metadata.
   */
  public static String[] getRuleSetForUnqualifiedVersion()  {
  			String[] results = new String[2];   
			results[0]= pzMetadataString[4];   
			results[1]= pzMetadataString[2];   
			return results;   
 		
  } 



  
  /**
   * Links the library function through cell slot 0 on first use. keep stores only the first cell
   * for a slot, so threads racing here may each bootstrap, but all of them then use the cell that
   * was stored. A failed link is stored as an error and rethrown on every later call without a
   * retry.
   */
  private static void addWarning(String a, String b, String c, String d, int e, ClipboardPage f, String g) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(0);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(0, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(0, null, error);
      }
    }
    
    // invokeExact needs the static argument and return types to match the linked type exactly:
    // four Strings, an int, a ClipboardPage and a String, with no result.
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e, f, g);
    } catch(Throwable t) {
      // Rethrows any failure of the target unchanged, checked exceptions included, without
      // wrapping it.
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  /**
   * Slot 1 caches the static linkFunction method that every bootstrap in this class is passed.
   * Reflective lookup failures are converted into matching LinkageError types and cached like any
   * other link failure.
   */
  private static java.lang.invoke.MethodHandle linkHandle() {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(1);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(1, MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkHandleType()), null);
      } catch (ReflectiveOperationException ex) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(1, null, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.failure(ex));
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(1, null, error);
      }
    }
    
    return (java.lang.invoke.MethodHandle)cell.get();
  }
  
  /**
   * The linker's signature: a lookup, a name, a MethodType and trailing Object arguments,
   * returning a CallSite.
   */
  private static java.lang.invoke.MethodType linkHandleType() {
    Class a[] = new Class[4];
    a[0] = java.lang.invoke.MethodHandles.Lookup.class;
    a[1] = String.class;
    a[2] = java.lang.invoke.MethodType.class;
    a[3] = Object[].class;
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, a);
  }
  
  /**
   * bootstrapCallSite compares the linked target's type with this MethodType, so it must match the
   * helper parameter lists exactly.
   */
  private static java.lang.invoke.MethodType addWarningType() {
    Class a[] = new Class[7];
    a[0] = String.class;
    a[1] = String.class;
    a[2] = String.class;
    a[3] = String.class;
    a[4] = Integer.TYPE;
    a[5] = com.lanritec.belvarex.pub.clipboard.ClipboardPage.class;
    a[6] = String.class;
    return java.lang.invoke.MethodType.methodType(Void.TYPE, a);
  }
  
  
  /**
   * Same target and signature as addWarning, but cached separately in slot 2.
   */
  private static void addWarning2(String a, String b, String c, String d, int e, ClipboardPage f, String g) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(2);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(2, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(2, null, error);
      }
    }
    
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e, f, g);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Resolves the class of a named page relative to a page, through slot 3; getPageClass2 links the
   * same function in slot 13.
   */
  private static String getPageClass(String a, ClipboardPage b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(3);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(3, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "GetPageClass", getPageClassType(), "pega_procom_harness", "GetPageClass--(String,ClipboardPage)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(3, null, error);
      }
    }
    
    try {
      // The String cast is part of the exact call signature that invokeExact checks; without it,
      // the call would fail at run time with a type mismatch.
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  private static java.lang.invoke.MethodType getPageClassType() {
    Class a[] = new Class[2];
    a[0] = String.class;
    a[1] = com.lanritec.belvarex.pub.clipboard.ClipboardPage.class;
    return java.lang.invoke.MethodType.methodType(String.class, a);
  }
  
  
  
  
  
  /**
   * Runs the linked header validator in slot 4 with the same five-argument shape as the include
   * validator.
   */
  private static void validateStandardHeaderElements(ClipboardPage a, String b, boolean c, boolean d, boolean e) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(4);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(4, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "ValidateStandardHeaderElements", sectionValidateType(), "pega_uiengine_harnessvalidate", "ValidateStandardHeaderElements--598384491a69e99d6387f666e15e4c51"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(4, null, error);
      }
    }
    
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  /**
   * Shared by both five-argument validators: a page, a class name and three boolean flags, with no
   * result.
   */
  private static java.lang.invoke.MethodType sectionValidateType() {
    Class a[] = new Class[5];
    a[0] = com.lanritec.belvarex.pub.clipboard.ClipboardPage.class;
    a[1] = String.class;
    a[2] = Boolean.TYPE;
    a[3] = Boolean.TYPE;
    a[4] = Boolean.TYPE;
    return java.lang.invoke.MethodType.methodType(Void.TYPE, a);
  }
  
  
  
  
  /**
   * Slot 5 links the string helper that gives the page part of a dotted reference; slot 10 links
   * the same function for tab group names.
   */
  private static String whatComesBeforeLast(String a, char b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(5);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(5, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "whatComesBeforeLast", stringCharType(), "pega_rules_string", "whatComesBeforeLast--(String,char)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(5, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  /**
   * Shared by all four string helpers: a String and a primitive char in, a String out.
   */
  private static java.lang.invoke.MethodType stringCharType() {
    Class a[] = new Class[2];
    a[0] = String.class;
    a[1] = Character.TYPE;
    return java.lang.invoke.MethodType.methodType(String.class, a);
  }
  
  
  /**
   * Slot 6 links the string helper that gives the property part of a dotted reference; slot 11
   * links the same function for tab group names.
   */
  private static String whatComesAfterLast(String a, char b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(6);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(6, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "whatComesAfterLast", stringCharType(), "pega_rules_string", "whatComesAfterLast--(String,char)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(6, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Slot 7 links the page-class lookup used for element names; tab group names use slot 12.
   */
  private static String findClassOfPageReference(String a, ClipboardProperty b, String c, PublicAPI d) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(7);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(7, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "findClassOfPageReference", findClassType(), "pega_rules_utilities", "findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(7, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  /**
   * A page name, the pages-and-classes property, a fallback class name and the PublicAPI,
   * returning the class name.
   */
  private static java.lang.invoke.MethodType findClassType() {
    Class a[] = new Class[4];
    a[0] = String.class;
    a[1] = com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class;
    a[2] = String.class;
    a[3] = com.lanritec.belvarex.pub.runtime.PublicAPI.class;
    return java.lang.invoke.MethodType.methodType(String.class, a);
  }
  
  
  /**
   * Called for the in-loop stretch-tab warning, cached in slot 8.
   */
  private static void addWarning3(String a, String b, String c, String d, int e, ClipboardPage f, String g) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(8);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(8, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(8, null, error);
      }
    }
    
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e, f, g);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Called for the in-loop max-tabs warning, cached in slot 9.
   */
  private static void addWarning4(String a, String b, String c, String d, int e, ClipboardPage f, String g) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(9);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(9, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "addWarning", addWarningType(), "pega_wb_default", "addWarning--(String,String,Strin17efa3ad67777a89f05e533178c74628"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(9, null, error);
      }
    }
    
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e, f, g);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Slot 10, used only for tab group names.
   */
  private static String whatComesBeforeLast2(String a, char b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(10);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(10, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "whatComesBeforeLast", stringCharType(), "pega_rules_string", "whatComesBeforeLast--(String,char)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(10, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  /**
   * Slot 11, used only for tab group names.
   */
  private static String whatComesAfterLast2(String a, char b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(11);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(11, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "whatComesAfterLast", stringCharType(), "pega_rules_string", "whatComesAfterLast--(String,char)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(11, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  
  /**
   * Slot 12, used only for tab group names.
   */
  private static String findClassOfPageReference2(String a, ClipboardProperty b, String c, PublicAPI d) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(12);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(12, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "findClassOfPageReference", findClassType(), "pega_rules_utilities", "findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(12, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Slot 13, used only for the tab visible and active conditions.
   */
  private static String getPageClass2(String a, ClipboardPage b) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(13);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(13, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "GetPageClass", getPageClassType(), "pega_procom_harness", "GetPageClass--(String,ClipboardPage)"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(13, null, error);
      }
    }
    
    try {
      return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Slot 14 links the include validator, which is run only for layouts that are not harness
   * includes and passed the self-include scan.
   */
  private static void validateSectionIncludes(ClipboardPage a, String b, boolean c, boolean d, boolean e) {
    com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.cells.get(14);
    
    if(cell == null) {
      try {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(14, com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.bootstrapCallSite(linkHandle(), MethodHandles.lookup(), "pzValidateSectionIncludes", sectionValidateType(), "pega_uiengine_harnessvalidate", "pzValidateSectionIncludes--(Clip68fdc717dfd5f7ff5a7b1c6ddf22a2ee"), null);
      } catch (LinkageError error) {
        cell = com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.keep(14, null, error);
      }
    }
    
    try {
      ((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b, c, d, e);
    } catch(Throwable t) {
      throw com.belvarex.generated.pzValidateSection_080101_6583518745391038469.LinkageCell.pass(t);
    }
  }
  
  
  /**
   * Holds the outcome of one lazy link, either the resolved object or the LinkageError that
   * linking produced, in one of 15 slots shared by every helper in this class.
   */
  private static final class LinkageCell {
    
    /**
     * There are 15 slots, for indexes 0 to 14; each index belongs to exactly one helper method.
     */
    private static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell>(15);
    
    private final Object value;
    
    private final LinkageError error;
    
    LinkageCell(Object val, LinkageError err) {
      value = val;
      error = err;
    }
    
    /**
     * Stores a new cell only if the slot is still empty, then reads the slot back, so a losing
     * thread gets the winner's cell and its own result is discarded.
     */
    static LinkageCell keep(int index, Object val, LinkageError err) {
      cells.compareAndSet(index, null, new LinkageCell(val, err));
      return (LinkageCell)cells.get(index);
    }
    
    /**
     * A cached failure is thrown again on each use, so a link that failed once keeps failing with
     * the same error.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }
    
    
    /**
     * The arguments are the lookup, the name, the MethodType at a[2], then the library and the
     * signature string. The result must be a CallSite whose target type equals a[2], or
     * ClassCastException or WrongMethodTypeException is raised. Errors pass through unchanged, and
     * anything else is wrapped in a BootstrapMethodError.
     */
    static Object bootstrapCallSite(java.lang.invoke.MethodHandle m, Object... a) {  
      try {  
        Object o = m.invokeWithArguments(a); 
        if (!(o instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
        if (!((java.lang.invoke.CallSite)o).getTarget().type().equals(a[2])) throw new java.lang.invoke.WrongMethodTypeException();
        return o;
      } catch (Error e) { 
        throw e; 
      } catch (Throwable t) { 
        throw new BootstrapMethodError(t); 
      } 
    }
    
    /**
     * Requires a handle with at least two parameters, the first a Lookup. The handle's result is
     * passed through an identity of the class at a[2], which casts it to that type, and the same
     * error wrapping as for call sites applies.
     */
    static Object bootstrapConstant(java.lang.invoke.MethodHandle m, Object... a) {  
      try { 
        if (m.type().parameterCount() < 2 || m.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();  
        return java.lang.invoke.MethodHandles.identity((Class)a[2]).invoke(m.invokeWithArguments(a)); 
      } catch (Error e) { 
        throw e; 
      } catch (Throwable t) { 
        throw new BootstrapMethodError(t); 
      } 
    }
    
    
    /**
     * Maps a reflective failure to the matching LinkageError: IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and any other becomes IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
      LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException)  e = new IllegalAccessError(ex.getMessage());
      if (ex instanceof NoSuchMethodException)   e = new NoSuchMethodError(ex.getMessage());
      if (ex instanceof NoSuchFieldException)    e = new NoSuchFieldError(ex.getMessage());
      // Keeps the underlying cause when there is one, and otherwise uses the reflective exception
      // itself.
      return (LinkageError)e.initCause(ex.getCause() == null? ex: ex.getCause());
    }
    
    /**
     * Throws t unchanged, checked or not, because of erasure of the type parameter; it never
     * returns. The RuntimeException return type only lets callers write throw pass(t) to end their
     * control flow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
  
  }
  
}
