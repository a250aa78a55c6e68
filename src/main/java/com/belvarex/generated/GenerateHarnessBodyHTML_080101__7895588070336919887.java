/*
 * Appends the HTML body of one harness section to a shared document buffer, writing either JSP
 * tags or template directives depending on aUseJSPSyntax. invoke unpacks a six-element argument
 * array and forwards it to the static generator. The generator reads the section page's
 * properties, and reaches the harness page through two parent hops to get its HTML version. It
 * first renders each row of pySectionBody into a pooled buffer through pzIncludeSectionBody, then
 * places that text inside wrapper markup chosen by container type, expandable or accordion header,
 * deferred loading and tabbed header. A static initializer fills a shared metadata array once, and
 * both pzGetMetaData and getRuleSetForUnqualifiedVersion read it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;

/**
 * Renders the content of the section.
 */

@SuppressWarnings("unused")
public class GenerateHarnessBodyHTML_080101__7895588070336919887 extends pega_uiengine_harness implements Function
{
    /**
     * Class-wide logger, keyed on the superclass; only used when the thread's public API cannot be
     * obtained.
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);
    @Override
    public Object invoke(Object[] aArgs) throws Exception {
    	// Argument order is buffer, section page, section ID, body container style, then the two
    	// flags; the Boolean casts auto-unbox, so a null flag element throws NullPointerException
    	// and a wrongly typed element throws ClassCastException.
    	GenerateHarnessBodyHTML08_01_01((StringBuffer)aArgs[0],(ClipboardPage)aArgs[1],(String)aArgs[2],(String)aArgs[3],(Boolean)aArgs[4],(Boolean)aArgs[5]);
    	return null;
    }
    
    /**
     * Six slots, all assigned by the static initializer before any caller can read them.
     */
    private final static String[] pzMetadataString = new String[6];

    /**
     * Output is only appended to aDocument, never cleared, so the caller decides where in the page
     * this body lands.
     */
    public final static void GenerateHarnessBodyHTML08_01_01 (StringBuffer aDocument,ClipboardPage pg_thisSection,String SectionID,String BodyContainerStyle,boolean bJSRCompliance,boolean aUseJSPSyntax)
    {
        PublicAPI tools = null;
            // Everything below depends on the current thread's public API; without a thread or API
            // nothing is appended and only a fatal log is written.
            PRThread thisThread = ThreadContainer.get();
            if (thisThread != null)
        {
           tools = thisThread.getPublicAPI();
        } 
        if (tools != null) 
        {
           // Walks section page to its list entry, then to the list property, then to the page
           // owning that list, so the section page must be embedded two levels under the harness
           // page or a cast or null dereference fails.
           ClipboardProperty cp_thisSection = (ClipboardProperty) pg_thisSection.getParentProperty();
           ClipboardProperty cp_pySections = (ClipboardProperty) cp_thisSection.getParentProperty();
           ClipboardPage harnessPage = (ClipboardPage) cp_pySections.getParentPage();
           // The harness HTML version decides whether the long or the short expanded test is
           // written further down.
           int versionNumber = ((ClipboardProperty)harnessPage.getProperty("pyHTMLVersion")).toInteger();
           String expandable = pg_thisSection.getProperty("pyExpandable").getStringValue();
           pg_thisSection.getProperty("pyExpanded").getStringValue();
           String loadDeferred = pg_thisSection.getProperty("pyLoadDeferred").getStringValue();
           String loadDeferredDivName = "";
           
           cp_thisSection.indexOf();
           boolean bTabbedHeader = pg_thisSection.getProperty("pyTabbedHeader").toBoolean();
           
           String AccordionString = pg_thisSection.getProperty("pyHeaderType").toString();
           boolean bAccordionHeader = false;
           // Case-sensitive exact match, unlike the other flag checks, which use equalsIgnoreCase.
           if(AccordionString.equals("ACCORDION"))
           {
        	   bAccordionHeader = true;
           } 
       

           // buffer for storing the body of the section
           StringBuffer strSectionBody = StringBufferFactory.acquire(4098);

           // an accordion header gets an extra wrapping div
           if(bAccordionHeader)
           {
        	   // This outer accordion div stays open through the whole body and is closed last,
        	   // after the End marker.
        	   aDocument.append("\n\t\t\t\t\t\t\t<div>");
           }
           
     	
           // A present, non-empty pyEditOptions replaces pyReadOnly as the edit mode passed to
           // every row, trimmed in both cases.
           String isReadOnly = pg_thisSection.getProperty("pyReadOnly").getStringValue().trim();
           if ( pg_thisSection.getIfPresent("pyEditOptions")!=null && !pg_thisSection.getString("pyEditOptions").equals(""))
           {
        	   isReadOnly = ((String)pg_thisSection.getString("pyEditOptions")).trim();
           }
           ClipboardProperty cp_sectionBody = pg_thisSection.getProperty("pySectionBody");

           // go to the section body
           Iterator sectionBodyIter = cp_sectionBody.iterator();
           // iterate thru section rows
           while ( sectionBodyIter.hasNext() )
           {

               ClipboardProperty cp_thisSectionBody = (ClipboardProperty) sectionBodyIter.next();

               ClipboardPage pg_thisSectionBody = cp_thisSectionBody.getPageValue();

               // The page named by the pyGenJava parameter is looked up again on every row and
               // handed to the row renderer.
               ClipboardPage pyGenJava = tools.findPage((String)tools.getParamValue("pyGenJava"));
               pzIncludeSectionBody( strSectionBody, pg_thisSectionBody, isReadOnly, 
                                   aUseJSPSyntax, pyGenJava  );
           }   

           // get the output and clean up                       
           String sSectionBodyOutput = StringBufferFactory.exchangeForString(strSectionBody);
           // The pooled buffer has been exchanged for its text, so the reference is dropped to
           // keep it from being appended to again.
           strSectionBody = null;
            
            // Ensures the rendered rows are written exactly once, either inside the expanded
            // branch when loading is deferred or in the common step further down.
            boolean sectionBodyAdded = false;

           // the container type, e.g. STANDARD or NOMARKUP
           String headerType = pg_thisSection.getProperty("pyContainerType").getStringValue();

           if (aUseJSPSyntax)
               aDocument.append("\n\n\t\t\t\t\t<%-- GenerateHarnessBodyHTML: Begin --%>");
           else
               aDocument.append("\n\n\t\t\t\t\t{comment} GenerateHarnessBodyHTML: Begin{/comment}");

           // if the container style is STANDARD...
           if ( headerType.equalsIgnoreCase("STANDARD") )
           {
               // if expandable or an accordion...
               if ( expandable.equalsIgnoreCase("true") || bAccordionHeader)
               {
                   // enclose body HTML in a div element marked with an ID of EXPAND-INNERDIV (INNERDIV-<id> for accordions)
               	if(loadDeferred.equalsIgnoreCase("true"))
               	{
               		// This name attribute marks the expanded div and, for non-accordion sections,
               		// the collapsed div too.
               		loadDeferredDivName = " name=\"IS_LOAD_DEFERRED\"";
               	}									
               	if (aUseJSPSyntax)
                   {						  
                       aDocument.append("\n\t\t\t\t\t\t<pega:choose>");
						            // In JSP mode the full when-test is opened for HTML version 1
						            // or a deferred accordion. In every other case the simpler
						            // EXPANDED<SectionID> test is opened, so the matching close
						            // tags below always have an open when.
						            if(versionNumber == 1 || (loadDeferred.equalsIgnoreCase("true") && bAccordionHeader))
									{                    	
										// The generated test is true when EXPAND_ALL is "true", or
										// when this section's expanded parameter is "true" and
										// RenderSingle is empty, or when RenderSingle names this
										// section; e.g. SectionID "3" tests EXPANDED3.
										aDocument.append("\n\t\t\t\t\t\t\t\t<pega:when java=\"<%= tools.getParamValue(\"EXPAND_ALL\").equals(\"true\") || (tools.getParamValue(\"EXPANDED"+SectionID+"\").equals(\"true\") && tools.getParamValue(\"RenderSingle\").equals(\"\"))  ||tools.getParamValue(\"RenderSingle\").equals(\"EXPANDED"+SectionID+"\") %>\">");
									}
									else
									{                  									
										aDocument.append("\n\t\t\t\t\t\t<pega:when test=\"param.EXPANDED"+SectionID+" == 'true'\">");
									}
                   }
                   else
                   {

						// Template mode uses its own choice: the long test only for version 1
						// without an accordion, whatever the deferred flag, so version 2 or any
						// accordion gets the short test.
						if(versionNumber == 1 && bAccordionHeader==false)                    	
						{ 
									aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN (param.EXPAND_ALL == 'true') ||(param.EXPANDED"+SectionID+" == 'true' && param.RenderSingle=='')||param.RenderSingle=='EXPANDED"+SectionID+"'}");
                   }	
										else									
										{ 
											aDocument.append("\n\t\t\t\t\t\t{WHEN param.EXPANDED" +SectionID+" == 'true'}");
										}
								}                                  
                   String strInnerDivId = "EXPAND-INNERDIV";
                   if (bAccordionHeader)
                   {
                	   strInnerDivId = "INNERDIV-" + SectionID;
				   }         
					// The expanded div is left open here, and so is the collapsed one below; only
					// one branch renders, so the single closing div near the end closes whichever
					// was written.
					aDocument.append("\n\t\t\t\t\t\t<div id='" + strInnerDivId + "' class='");
					aDocument.append(BodyContainerStyle);
					aDocument.append("'" + loadDeferredDivName + ">");

					// With deferred loading, the retrieval markup and the rendered rows go into
					// the expanded branch only, and the common body step is skipped.
					if(loadDeferred.equalsIgnoreCase("true"))
					{
						pega_procom_harness.DeferLoadRetrievalActivity(aDocument, pg_thisSection);

						   aDocument.append(sSectionBodyOutput);

						sectionBodyAdded = true;
					}

										   // Ends the expanded branch and opens the alternative
										   // that renders when the section is collapsed.
										   if (aUseJSPSyntax)
										   {
						aDocument.append("\n\t\t\t\t\t\t</pega:when>");
						aDocument.append("\n\t\t\t\t\t\t<pega:otherwise>");
					}
										   else
					aDocument.append("\n\t\t\t\t\t\t{ELSE}");


					// An accordion's collapsed div is visible and has no name attribute; a plain
					// expandable section's collapsed div is hidden with display:none.
					String strDisplay = " style='display:none' ";
					if(bAccordionHeader)
					{
						strDisplay = "";
						aDocument.append("\n\t\t\t\t\t\t<div id='" + strInnerDivId + "' class='");
						aDocument.append(BodyContainerStyle);
						aDocument.append("'" + strDisplay + " >");
											   }
					else
					{
						aDocument.append("\n\t\t\t\t\t\t<div id='EXPAND-INNERDIV' class='");
					   aDocument.append(BodyContainerStyle);
					   aDocument.append("'" + loadDeferredDivName + " style='display:none;'>");
				   }

				   // A collapsed, deferred section shows only a placeholder label; in JSP mode a
				   // scriptlet adds a data-template attribute to it while template rendering is
				   // active.
				   if(loadDeferred.equalsIgnoreCase("true"))
				   {
					if (aUseJSPSyntax)
					{
						aDocument.append("<% String data_tempalte = \"\";");
						aDocument.append("if(pzAuto.getUIComponentRuntime().isTemplateRendering()){");
						aDocument.append(" data_tempalte = \" data-template \";");
										   aDocument.append("}%>");
						aDocument.append("<span class='dataStyle' <%= data_tempalte%> ><pega:include name=\"HarnessString_DeferLoadLabel\"/> </span>");
					}
				       else
						aDocument.append("<span class='dataStyle'>{include HarnessString_DeferLoadLabel}</span>");
				   }

				   // Closes the alternative and the choice, so the tags opened above stay balanced
				   // in both syntaxes.
				   if (aUseJSPSyntax)
				   {
											aDocument.append("\n\t\t\t\t\t\t</pega:otherwise>");
						aDocument.append("\n\t\t\t\t\t\t</pega:choose>");
					}
				   else
					aDocument.append("\n\t\t\t\t\t\t{/WHEN}");

                               }
                               else // the section is not expandable
                               {
					   /* Write the wrapper div */
                           aDocument.append("\n\t\t\t\t\t\t<div class='" + BodyContainerStyle + "'>");
                               }
                       }
                       else if ( !headerType.equalsIgnoreCase("NOMARKUP") )
				   aDocument.append("\n\t\t\t\t\t\t<div class='" + BodyContainerStyle + "'>");

				
				/* Add the section body only if not added already */
									if(sectionBodyAdded == false)
									{
                                 // Wrap the body in a RenderSingle check only if TABBED header is not enabled or if the Accordion Header is set to true.
                                 if(!bTabbedHeader || bAccordionHeader)
                                 {
                               // Unless the header is tabbed without being an accordion, the body
                               // is written only when the RenderSingle parameter is empty.
                               if (aUseJSPSyntax)
                           		aDocument.append("\n\t\t\t\t\t\t\t\t<pega:when test='param.RenderSingle == \"\"'>");
                           	else
                                       aDocument.append("\n\t\t\t\t\t\t\t\t{WHEN param.RenderSingle==''}");
                           }

                           aDocument.append(sSectionBodyOutput); 
					sectionBodyAdded = true;
                           
                                 if(!bTabbedHeader || bAccordionHeader)
                                {
                               if (aUseJSPSyntax)
                           		aDocument.append("</pega:when>");
                           	else
                                       aDocument.append("\n\t\t\t\t\t\t\t\t{/WHEN}");
					}
									}
			   
                       // Expandable and accordion sections carry their expanded state in a hidden
                       // input named EXPANDED<SectionID> in JSP mode or param.EXPANDED<SectionID>
                       // in template mode, whose value echoes the current parameter; accordions
                       // get an empty id.
                       if ( headerType.equalsIgnoreCase("STANDARD") && (expandable.equalsIgnoreCase("true") || bAccordionHeader))
                       {
						
						String expandIndId = "EXPAND-INDICATOR";
						if(bAccordionHeader)
						{
                    	   expandIndId  = "";
                       }
                       
                       if (aUseJSPSyntax)
                       {
                           aDocument.append("\n\t\t\t\t\t\t<input id='" + expandIndId + "' type='hidden' name='EXPANDED" + SectionID + "' " + "value='");

                       }
                       else
                       {
                           aDocument.append("\n\t\t\t\t\t\t<input id='" + expandIndId + "' type='hidden' name='param.EXPANDED" + SectionID + "' " + "value='");

                       }
                       if (aUseJSPSyntax)
                       {
                           aDocument.append("<pega:reference name=\"param.EXPANDED" + SectionID +"\"/>'/>");

                        }
                       else
                           aDocument.append("{param.EXPANDED" + SectionID + "}'/>");
                   }

                   // Closes the wrapper or inner div opened in the STANDARD or non-NOMARKUP
                   // branches above.
                   if ( !headerType.equalsIgnoreCase("NOMARKUP") )
                       aDocument.append("\n\t\t\t\t\t\t\t</div>"); // end div previously created
                           
           if (aUseJSPSyntax)
               aDocument.append("\n\t\t\t\t\t\t<%-- GenerateHarnessBodyHTML: End --%>\n");
           else
               aDocument.append("\n\t\t\t\t\t\t{comment}GenerateHarnessBodyHTML: End{/comment}\n");
				   
				   // Matches the accordion div opened before the section body was built.
				   if(bAccordionHeader)
                   {
					   aDocument.append("\n\t\t\t\t\t\t\t</div>");
				   }
               
      } 
      else 
      {
           // No markup at all is appended in this case, so the caller's document stays unchanged.
           oLog.fatal( " Could not obtain the tools reference" );
      }
  }

    /**
     * Returns the shared static array itself, not a copy.
     */
    @Override
    public final String[] pzGetMetaData() 
    {
        return pzMetadataString;
    }   
    
    /**
     * Runs once at class load, before invoke or either metadata accessor can be called.
     */
    static
    {
        pzMetadataString[0] = "GenerateHarnessBodyHTML";
        pzMetadataString[1] = "RULE-UTILITY-FUNCTION HARNESS GENERATEHARNESSBODYHTML--(STRINGBC8C68681C6E94EB8FB43A2E3AF84D2E #20180713T133337.891 GMT";
        pzMetadataString[2] = "08-01-01";
        pzMetadataString[3] = "20180713T133337.891 GMT";
        pzMetadataString[4] = "Pega-UIEngine";
        pzMetadataString[5] = "Final";
    }
          
    
    /**
     * Builds a new two-element array from slot 4 then slot 2 of the metadata on each call.
     */
    public static String[] getRuleSetForUnqualifiedVersion() 
    {
        return new String[] {pzMetadataString[4], pzMetadataString[2]};
 	}
}
