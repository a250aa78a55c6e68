/*
 * Resolves a dotted property reference, given as a list of names, into a PRReferenceNodeInfo that
 * carries the class, mode and Java and clipboard types the translator needs. getReferenceInfo
 * picks the starting page class from the first name: parameters, locals, this/tools, <current>,
 * primary, step page, top, parent or a named page. It checks pages-and-classes entries through
 * FUAPagesAndClassesHelper, then passes the remaining names to getPropertyInfo, which walks the
 * dictionary one embedded class at a time. postProcessNodeInfo then adjusts mode and Java type for
 * subscripts. For declarative rules, createDeclarativeReference records one DeclarativeReference
 * per path segment in the TranslatorContext, and getPageContextClasses turns a declarative page
 * context into the chain of classes that "parent" steps back through.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAInstance;
import com.lanritec.belvarex.engine.generator.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  Static utility methods.
 */
public class PRNodeUtil
{
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public final static String VERSION = ModuleVersion.register("$Id: PRNodeUtil.java,v 1.94 2007/05/03 17:02:54 devuser Exp $");

    /**
     * Shared by all the static methods; debug and warn output is built only after the matching
     * isXxxEnabled check, so string concatenation costs nothing when logging is off.
     */
    private static final LogHelper oLog = new LogHelper(PRNodeUtil.class);

    /**
     * Selector keywords that getPropertyInfo compares against the lower-cased text inside a
     * subscript; every one except <current> marks the reference as a list, and a selector starting
     * with <insert> is handled the same way without being in this list.
     */
    private static final ArrayList oSelectorKeyWords = new ArrayList(4);
    static {
        // Initialize attribute selection key words
        oSelectorKeyWords.add("<current>");
        oSelectorKeyWords.add("<append>");
        oSelectorKeyWords.add("<prepend>");
        oSelectorKeyWords.add("<last>");
    }

    // Class names treated as symbolic (compared in lower case)
    private static final ArrayList oGuessedClassList = new ArrayList(4);
    
    static {
        // Page class names that count as symbolic once trimmed and lower-cased; getReferenceInfo
        // and getPropertyInfo skip dictionary checks for them and fall back to mode 's' with TEXT
        // types instead of reporting unknown properties.
        oGuessedClassList.add("");
        oGuessedClassList.add("$class");
        oGuessedClassList.add("$any");
        oGuessedClassList.add("$none");
    }

    // don't allow instance creation
    private PRNodeUtil() {
    }


    /**
     * Returns the appropriate PRReferenceNodeInfo instance set according to the specified input
     * list of Strings.
     * 
     * @param aReference
     *            List of all component names leading up to and including a property name.
     * @return Returns null for an empty reference.
     */
    public static PRReferenceNodeInfo getReferenceInfo(List aReference, TranslatorContext aContext)
    {
        String pageName;
        String pageClassName;
        int matchCountFromPagesAndClasses;

        // aContext must not be null, because the FUA is fetched before the empty-reference check
        // below.
        FirstUseAssembler aFua = aContext.getFUA(); // Getting FUA
        // A null or empty reference yields null; callers must also expect null from the property
        // walk further down, so a null return is not limited to this case.
        if (aReference == null || aReference.size()==0) {
           	oLog.warn("Failed to lookup empty reference");
            return null;
        }
            
        PRReferenceNodeInfo aPRReferenceNodeInfo = null;

        // Determine page class.
        boolean haveDerivedClass = false; // Indicates if pageClassName specifies an actual class,
                                          // or has been derived from another argument.
        pageName = null;
        // The first component chooses the branch: param and local are matched ignoring case, while
        // this and tools must match exactly.
        pageName = (String) aReference.get(0);
        if (pageName.equalsIgnoreCase("param") || pageName.equalsIgnoreCase("local"))
        {
            
            // For param and local the second component is read unconditionally as the parameter
            // name, so such references need at least two components.
            String param = (aReference.get(1)).toString();

            ClipboardProperty clipboardPropertyPageList = null;
            if (pageName.equalsIgnoreCase("param"))
            {

                // Declared parameters are scanned for an entry whose pyParametersParamName equals
                // the name exactly, case included; the first match supplies the declared type
                // string used to build the node info.
                clipboardPropertyPageList = aFua.getParameters();
                if(clipboardPropertyPageList != null) {
                    Iterator pli = clipboardPropertyPageList.iterator(); 
                    while(pli.hasNext()) {
                        ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                        ClipboardPage cp = clipProp.getPageValue();
                        String pName = cp.getString("pyParametersParamName");
                        if (pName.equals(param)) {
                            String typeString = cp.getString("pyParametersParamType");
                            
                            // getParamNodeInfo gives null for a null type string and otherwise a
                            // fresh instance typed by setTypesForParamDefinition.
                            aPRReferenceNodeInfo = getParamNodeInfo(typeString);
                            if (oLog.isDebugEnabled()) {
                            	oLog.debug("Param Type Info for "+param+" is:"+typeString);
                            	oLog.debug("Param Info for "+param+" is:"+aPRReferenceNodeInfo.toString());
                            }
                            break;
                        }
                    }
                    // An undeclared parameter is still translated, typed as "String"; for example
                    // param.Foo with no Foo entry gets the same node info as a String parameter.
                    if (aPRReferenceNodeInfo == null) {
                        aPRReferenceNodeInfo = (getParamNodeInfo("String"));
                    }
                }
                else {
                    aPRReferenceNodeInfo = (getParamNodeInfo("String"));
                    if (oLog.isDebugEnabled()) {
                    	oLog.debug("Param Info for "+param+"is:"+aPRReferenceNodeInfo.toString());
                    }
                }        
                // Only the bare parameter name is stored, without the leading "param" component.
                aPRReferenceNodeInfo.setPropertyName(param);
            }
            else if (pageName.equalsIgnoreCase("local"))
            {
                // Mirrors the param branch but reads the local parameter list and types the result
                // through setTypesForLocalDefinition, again falling back to "String" when nothing
                // matches.
                clipboardPropertyPageList = aFua.getLocalParameters();
                if(clipboardPropertyPageList != null) {
                    Iterator pli = clipboardPropertyPageList.iterator();
                    while(pli.hasNext()) {
                        ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                        ClipboardPage cp = clipProp.getPageValue();
                        String pName = cp.getString("pyParametersParamName");                        
                        if (pName.equals(param)) {
                            String typeString = cp.getString("pyParametersParamType");
                            
                            aPRReferenceNodeInfo = getLocalNodeInfo(typeString);
                            if (oLog.isDebugEnabled())
                            	oLog.debug("Local Param Info for "+param+"is:"+aPRReferenceNodeInfo.toString());
                            break;
                        }
                    }
                    if (aPRReferenceNodeInfo == null) {
                        aPRReferenceNodeInfo = (getLocalNodeInfo("String"));
                    }
                }
                else {
                    aPRReferenceNodeInfo = (getLocalNodeInfo("String"));
                    if (oLog.isDebugEnabled())
                    	oLog.debug("Local Param Info for "+param+"is:"+aPRReferenceNodeInfo.toString());
                }
                aPRReferenceNodeInfo.setPropertyName(param);
            }
        }
        else if(pageName.equals("this") || pageName.equals("tools")){
        	// this and tools get mode 'J' with PUBLIC_API types; later components are not examined
        	// and no dictionary lookup or post-processing happens.
        	aPRReferenceNodeInfo = PRReferenceNodeInfo.getInstance();
        	aPRReferenceNodeInfo.setMode('J');
        	aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.PUBLIC_API);
        }
        else { 


            // Every other first name is a property reference on a page; the value form is set
            // first because postProcessNodeInfo only creates declarative references for this value
            // form.
            aPRReferenceNodeInfo = PRReferenceNodeInfo.getInstance();
            aPRReferenceNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE);

            pageName = (String)aReference.get(0);
            PageDescriptor pageDescriptor = null;

            pageClassName = null;
            // reportUnknownPage is set only for named pages, and the two parent variables decide
            // where getPropertyInfo starts and whether the deferred path below is taken.
            boolean reportUnknownPage = false;
            boolean bParentBasedRelativeReference = false;
            int nParentBasedRelativeReference = 0;        
            // For <current> in a declarative rule with a target, class and types are copied from
            // that target and the method returns at once without walking further components.
            if (pageName.equalsIgnoreCase("<current>")) {

                if (aContext.getFUA().isDeclarativeRule()) {
                	GeneratedCode targetCode = ((FUAInstance)aContext.getFUA()).getDeclarativeTarget();
                    if (targetCode != null) {                    	
                        aPRReferenceNodeInfo.setClassName(targetCode.getClassInfo().getClassName());
                        aPRReferenceNodeInfo.setJavaType(targetCode.getTSJavaType());
                        aPRReferenceNodeInfo.setPegaType(targetCode.getTSPegaType());
                        return aPRReferenceNodeInfo;
                    }
                }
                
                // Look at the current embedded page type
                String repeatType = ((FUAInstance)aContext.getFUA()).getCurrentRepeatType();        
                // The class stays "@baseclass", and the current repeat type alone decides the
                // types of the <current> value.
                aPRReferenceNodeInfo.setClassName("@baseclass");
                
                // embedded and page repeats give a page with mode 'S', propertylist and
                // propertygroup give a text property with mode 's', repeat gives an integer index,
                // and any other or missing type falls back to a text property.
                if(repeatType != null){            	
                	if("embedded".equals(repeatType)){
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.INCLUDED_PAGE);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
                		aPRReferenceNodeInfo.setMode('S');
                	} else if("page".equals(repeatType)) {
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.INCLUDED_PAGE);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
                		aPRReferenceNodeInfo.setMode('S');
                	} else if("propertylist".equals(repeatType)){
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
                		aPRReferenceNodeInfo.setMode('s');
                	} else if("propertygroup".equals(repeatType)){
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
                		aPRReferenceNodeInfo.setMode('s');
                	} else if("repeat".equals(repeatType)){
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.INTEGER);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.INT);
                		aPRReferenceNodeInfo.setMode('s');
                	}else {
                		
                		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
                		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
                		aPRReferenceNodeInfo.setMode('s');
                	} 
            	} else {
            		aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
            		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
            		aPRReferenceNodeInfo.setMode('s');
            	}        
                // Returning here skips both the property walk and postProcessNodeInfo for
                // <current>.
                return aPRReferenceNodeInfo;
            } else if(pageName.equalsIgnoreCase("primary") || pageName.equalsIgnoreCase("PrImArYpAgE")) { // Keyword primary may be written in any case
            	// The class is taken from this descriptor after the branch chain ends.
            	pageDescriptor = aFua.getPrimaryDescriptor();
            } else if(pageName.equalsIgnoreCase("mysteppage")|| pageName.equalsIgnoreCase("steppage")) {
            	// The step page is looked up by an empty name with the second argument true,
            	// unlike named pages, which pass false.
            	pageDescriptor = aFua.getPageDescriptor("",true);
            } else if(pageName.equalsIgnoreCase("top")) {           
            	
            	// For map value and decision rules, a pages-and-classes entry for "top" overrides
            	// the class; match type 'N' means no entry was found.
            	String sRuleType = aContext.getFUA().getDefinition().getClassName(); 
            	if (sRuleType.equals("Rule-Obj-MapValue") ||
            		sRuleType.equals("Rule-Declare-DecisionTable") ||
            		sRuleType.equals("Rule-Declare-DecisionTree")) {
            		
            		// check for redefinition of top
                	PageDescriptor pdCheckTopRedef = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFua, aReference.subList(0,1)); // Check for User Defined pages
                	if (pdCheckTopRedef.getMatchType() != 'N') // Means top redefined
                		pageClassName = pdCheckTopRedef.getClassName();
            	}

	            	// For declare expressions, top is allowed only when pyContextBehavior is empty
	            	// or "Bound"; otherwise an error is recorded but resolution still continues.
	            	if (sRuleType.equals("Rule-Declare-Expressions")) {
	                	String sContextBehavior = aContext.getFUA().getDefinition().getString(".pyContextBehavior");
	                	if (!sContextBehavior.equals("") && !sContextBehavior.equals("Bound"))
	                		aContext.addError("FUAInstance-TopNotSupported");
	            	}
            	            	
	            	// Without an override, top resolves to the defined primary page class.
	            	if (pageClassName == null)
	            		pageClassName = aFua.getBuilder().getDefinedPrimaryPageClass(); // Entry page for Top
            } else if(pageName.equalsIgnoreCase("parent")) {
            	// How parent is resolved depends on the rule type: declare expressions and index,
            	// map value and decision rules, or anything else, which is an error.
            	String sRuleType = aContext.getFUA().getDefinition().getClassName(); // Get the rule type
            	if (sRuleType.equals("Rule-Declare-Expressions") ||
            		sRuleType.equals("Rule-Declare-Index")) {
            		
            		// Turning off forced lookup sends this reference down the deferred relative
            		// path below, and a start index of 0 lets getPropertyInfo resolve the leading
            		// parent names itself against the page context.
            		aContext.setForcePAndCLookup(false);
            		bParentBasedRelativeReference = true;
            		nParentBasedRelativeReference = 0;
            		
                	// An empty or missing pyPageContextClass falls back to the primary page class.
                	pageClassName = aFua.getDefinition().getString("pyPageContextClass");
                	if (pageClassName == null || pageClassName.length() == 0) {
                		pageClassName = aFua.getBuilder().getDefinedPrimaryPageClass(); // Fall back to the primary page class
                	}
            	} else if(sRuleType.equals("Rule-Obj-MapValue") || 
            			  sRuleType.equals("Rule-Declare-DecisionTable") || 
            			  sRuleType.equals("Rule-Declare-DecisionTree")) {

                	// Map value and decision rules resolve parent through pages and classes
                	// instead of a page context.
                	aContext.setForcePAndCLookup(false);

                	// check for redefinition of parent
                	if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) {
                		// With the reserved-name check on, only the first "parent" is matched, and
                		// a match makes the walk start at index 1.
                		PageDescriptor pdCheckTopRedef = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFua, aReference.subList(0,1)); // Check for redefinition
                		if (pdCheckTopRedef.getMatchType() != 'N') { // Means parent redefined
                				pageClassName = pdCheckTopRedef.getClassName();
                				bParentBasedRelativeReference = true;
                				nParentBasedRelativeReference = 1;
                    	} else
                    		aContext.addError("FUAInstance-ParentNotDefined");
                	} else {
                    	// check for limit of parent
                    	int nEndOfParents = 0;
                    	// Otherwise leading "parent" names are counted, so [parent, parent, X]
                    	// gives 2, and that prefix must match exactly ('E'); the walk then starts
                    	// just after them.
                    	while (nEndOfParents < aReference.size() && ((String)aReference.get(nEndOfParents)).equalsIgnoreCase("parent"))
                    		nEndOfParents++;
                    	
                    	PageDescriptor pdCheckTopRedef = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFua, aReference.subList(0,nEndOfParents));
                    	if (pdCheckTopRedef.getMatchType() == 'E') {
                    		pageClassName = pdCheckTopRedef.getClassName();
                    		bParentBasedRelativeReference = true;
                    		nParentBasedRelativeReference = nEndOfParents;
                    	} else
                    		aContext.addError("FUAInstance-ParentNotDefined");                    	
                	}                		
            	} else {
            		// For any other rule type pageClassName stays null, so the class falls back to
            		// "@baseclass" below.
            		aContext.addError("FUAInstance-ParentNotSupported");
            	}
            		
            } else {
            	// other cases
            	pageDescriptor = aFua.getPageDescriptor(pageName,false); 
            	reportUnknownPage = true;            	
            	// Page names beginning with "locate" must be declared in pages and classes; if
            	// not, an error carrying the tab-separated page name is added.
            	if (pageName.startsWith("locate")) {
                	PageDescriptor result = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFua, aReference.subList(0,1)); // Check for User Defined pages
                	char matchType = result.getMatchType();
                	if (matchType == 'N') { // Means not an user defined page            		
                		StringBuffer msg = new StringBuffer();
                		msg.append("FUAInstance-DefineLocatePageName\t").append(pageName);
                		aContext.addError(msg.toString());                
                	}
            	}
            }
        
            // A descriptor's class takes precedence; haveDerivedClass marks that the class came
            // from the top or parent logic instead, which keeps the deferred path from returning
            // early.
            if(pageDescriptor != null)
            	pageClassName = pageDescriptor.getClassName(); // Page Descriptor may be null.
            else if(pageClassName != null) {
            	haveDerivedClass = true;
            	
            }
            
            // Defaults for a symbolic class; later steps can still overwrite them, for example the
            // single-component case just below.
            if (pageClassName != null && pageClassName.length() > 0) {
                if(oGuessedClassList.contains(StringUtils.toLowerCase(null,pageClassName.trim()))){
					aPRReferenceNodeInfo.setClassName(pageClassName);
                    aPRReferenceNodeInfo.setMode('s'); 
                    aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
                }
            } else {
              	// A null or empty class becomes "@baseclass".
              	pageClassName = "@baseclass";
           }
            aPRReferenceNodeInfo.setClassName(pageClassName);
                    
            int numberOfComponents = aReference.size(); 
            
            // The default start index of 1 skips the page name; parent-based references start
            // after the parents already consumed, which is 0 for declare expressions.
            if (bParentBasedRelativeReference)
            	matchCountFromPagesAndClasses = nParentBasedRelativeReference;
            else matchCountFromPagesAndClasses = 1;
            	
            // A one-component reference such as [primary] names the page itself, so it is typed as
            // an included page with mode 'S'.
            if (numberOfComponents == 1){ 
                aPRReferenceNodeInfo.setMode('S');
                aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
            }
            
            boolean isRelativeReference = false;	
                    
            // A reference is relative when it is parent-based or its first component is blank.
            if (bParentBasedRelativeReference || pageName.trim().length() == 0) 
            	isRelativeReference = true;
            else
            	isRelativeReference = false;
            
            // In the deferred case the method returns early only when no class could be found;
            // when a class is known, it skips the pages-and-classes match and goes straight to the
            // property walk.
            if (isRelativeReference && aContext.getForcePAndCLookup() == false) {
            	// It is a relative reference and error checking is deferred
            	if (pageDescriptor == null && !haveDerivedClass) {
		        		// An unknown named page is both logged and reported before defaulting.
		        		if (reportUnknownPage) {
		        			if (oLog.isWarnEnabled())
		        				oLog.warn(new StringBuffer().append("PegaEL-InvalidExpression\tUnable to get page descriptor for \"").append(pageName).append("\"").toString());
		        			StringBuffer sb = new StringBuffer().append("FUAInstance-UnknownPageName\t").append(pageName);                                
		        			aContext.addError(sb.toString());
		        		}
		                // Determine if last component of the reference is pxResults
		                if(isPxResults(aReference)) {
		                    // Since last element is pxResults, modify the defaults
		                    aPRReferenceNodeInfo.setMode('L'); 
		                    // A trailing pxResults is typed as a list property, and anything else
		                    // as text; the return skips the property walk and post-processing.
		                    aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.CLIPBOARD_PROPERTY);            
		                    
		                } else {
		                    aPRReferenceNodeInfo.setMode('s'); 
		                    aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);            
		                }
		                pageClassName = "@baseclass";
		                aPRReferenceNodeInfo.setClassName(pageClassName);
		                return aPRReferenceNodeInfo;
            	}
        
            } else { // 'Normal' pages and classes lookup
            	// The whole reference is matched against pages and classes; getMatchSegments plus
            	// one becomes the start index, so a one-segment match starts the walk at index 2.
            	PageDescriptor result = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFua, aReference); // Check for User Defined pages
            	char matchType = result.getMatchType();
            	if (matchType != 'N') { // Means page found in User Defined pages
            		matchCountFromPagesAndClasses = result.getMatchSegments() + 1; // ref may be to page itself, thus +1 to account.
            		
		            // The mode defaults to 'S' and changes only for an exact match of a
		            // multi-component reference with a known descriptor, or for a trailing
		            // pxResults in that case.
		            char mode = 'S';
		            
		            if (matchType == 'E' && numberOfComponents > 1 && pageDescriptor != null) {
		            	// An override exists; we need to get the mode of the page
		            	int startIndex1 = 1;
		            	
		        		// The rest of the path is resolved from the page's own class with a
		        		// throwaway node info and error flagging off, only to read the mode of the
		        		// overridden property.
		        		PRReferenceNodeInfo tempNodeInfo = getPropertyInfo(aContext, aReference, startIndex1, pageClassName, PRReferenceNodeInfo.getInstance() /* dummy instance */, false);
		        		
		        		if (tempNodeInfo != null) {
		        			mode = tempNodeInfo.getMode();
		        			ClassInfo classInfo = tempNodeInfo.getClassInfo();
		        			// Overriding a property whose mode is not 'S', 'L' or 'G' is reported
		        			// as a message on the rule's pyPagesAndClasses, not as a translator
		        			// error.
		        			if (classInfo != null && mode != 'S' && 
		        					mode != 'L' && mode != 'G') {
		        		        StringBuffer errMsg = StringBufferFactory.acquire(256);
	                  errMsg.append("PegaEL-InvalidExpression\t")
	                        .append(result.getPageName())
	                        .append(" is defined as a non-page property and cannot be overriden in ")
	                        .append(" Pages & Classes.");
	                  aFua.getDefinition().addMessage(StringBufferFactory.exchangeForString(errMsg), "pyPagesAndClasses");
		        			}
		                
		                // Don't care about types.
		                AntlrFactory.freeNodeInfo(tempNodeInfo); 		            
		                if(isPxResults(aReference)) {
		                    // Since last element is pxResults, modify the defaults
		                    mode = 'L';
		                }
		        		} else if(isPxResults(aReference)) {
			            // Since last element is pxResults, modify the defaults
			            mode = 'L';
		        		}
		            }      
		    
		            // The class from the pages-and-classes match replaces the earlier class and
		            // becomes the class the property walk starts from.
		            aPRReferenceNodeInfo.setClassName(pageClassName = result.getClassName());
		            String entryCodeToUse = "S?N"; // Field prefix S=SINGLETON, N=Any data Type 
		            switch(mode) {
		                case 'L'    : entryCodeToUse = "L?N";break; // Field prefix L=LIST, N=Any data Type
		                case 'G'   : entryCodeToUse = "G?N";break; // Field prefix G=GROUP, N=Any data Type
		                default :
		                	// no-op for other cases
		            }
		            ImmutablePropertyInfo standInPropInfo = DictionaryCache.getPropertyInfo(new StringBuffer().append(entryCodeToUse).append(pageClassName).toString());
		            aPRReferenceNodeInfo.setPropertyInfo(standInPropInfo); 
                
		            aPRReferenceNodeInfo.setMode(mode);  
		            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
		            
		            if(oGuessedClassList.contains(StringUtils.toLowerCase(null,pageClassName.trim()))){
		                // Nothing to do
		            }
		            // A page named after a declared parameter whose type is "page" is flagged as a
		            // page parameter.
		            if( isPageParameter(aFua, pageName)){
		            	// Set Flag to indicate that it is a page parameter.
		            	aPRReferenceNodeInfo.setPageParam(true);
		            }
            	}
            }     
            
            // Look for the next property whether or not a match was found in pages and classes.
            aPRReferenceNodeInfo = getPropertyInfo(aContext, aReference, matchCountFromPagesAndClasses, pageClassName, aPRReferenceNodeInfo, true);
        } 
        
        // The result may be null when the property walk failed; it is logged and returned as it
        // is.
        if (oLog.isDebugEnabled()) {
        	oLog.debug(aPRReferenceNodeInfo);
        }
        
        return aPRReferenceNodeInfo;
    }

    // Resolves a method call through the RUF reference helper.
    public static PRFunctionNodeInfo resolveMethodCall(PRFunctionNodeInfo aNodeInfo, FirstUseAssembler aFua) {
        // All method-call resolution is handled by RUFReferenceHelper.
        return RUFReferenceHelper.resolveMethodCall(aNodeInfo, aFua);
    }

    /**
     * Gives null for a null type string; otherwise a fresh pooled instance typed from the
     * parameter definition.
     */
    private static PRReferenceNodeInfo getParamNodeInfo(String aTypeString)   {
    	PRReferenceNodeInfo prReferenceNodeInfo = null;
        if (aTypeString == null)
            return null;

        prReferenceNodeInfo = PRReferenceNodeInfo.getInstance();

        prReferenceNodeInfo.setTypesForParamDefinition(aTypeString);
        return prReferenceNodeInfo;
    }
    
    /**
     * Local counterpart of getParamNodeInfo, typed through setTypesForLocalDefinition.
     */
    private static PRReferenceNodeInfo getLocalNodeInfo(String aTypeString) {
    	PRReferenceNodeInfo prReferenceNodeInfo = null;
        if(aTypeString == null)
            return null;

        prReferenceNodeInfo = PRReferenceNodeInfo.getInstance();

        prReferenceNodeInfo.setTypesForLocalDefinition(aTypeString);
        return prReferenceNodeInfo;
    }

    /**
     * Returns a copy of the error list with the expression string appended to each message,
     * separated by a tab.
     */
    public static List appendExpressionStringToErrorMessages(Collection aErrorList, String aExpStr) {
    	
    	// The input is copied, so the caller's collection is left unchanged; each element must be
    	// a String, and for example ["E1"] with ".X+1" gives ["E1\t.X+1"].
    	ArrayList errorList = new ArrayList(aErrorList);
		StringBuffer errorMsg = null;
    	for(int i =0; i< errorList.size(); i++) {
    		errorMsg = new StringBuffer((String)errorList.get(i));
    		errorMsg.append("\t").append(aExpStr);    		
    	    errorList.set(i, errorMsg.toString());
    	}
    	return errorList;
    }
    /*
     * Builds declarative references for each segment of the reference, resolving leading "Parent" entries
     * against the declarative page context.
     */
    private static void createDeclarativeReference( FirstUseAssembler aFUA, List aReference, PRReferenceNodeInfo aPRReferenceNodeInfo, TranslatorContext aContext ) {
    	
    	// References are only recorded while editing; note that this method changes aReference in
    	// place by removing, inserting and blanking entries.
    	if (!aFUA.isEditing())
    		return;
        // refBuild to constructed to contain the final full reference.
        StringBuffer refBuilder = StringBufferFactory.acquire(64);
        // Temp for declared for each reference to be processed
        DeclarativeReference oneRef = null;
        // Current page context of the rule in build/edit mode
        String declContext = ((FUAInstance)aFUA).getDeclarativePageContext();
        // pyClassName of the rule in build/edit mode
        String theClassName = aFUA.getDefinition().getString("pyClassName");
        Dictionary dictHandle = aFUA.getDictionary();
         
        // Keep the entire reference as written, joined with '.'
        StringBuffer sbRefUnmodified = StringBufferFactory.acquire(aReference.size() * 32);
        String sUnmodifiedReference = null;
        // The reference is joined with dots before any change to aReference, so mUnmodifiedPath
        // keeps it as written, for example [parent, A] becomes "parent.A".
        for (int i = 0; i < aReference.size(); i++) {
        	sbRefUnmodified.append(aReference.get(i));
        	if ( (i+1) != aReference.size() )
        		sbRefUnmodified.append('.');
        }
        sUnmodifiedReference = StringBufferFactory.exchangeForString(sbRefUnmodified);
        sbRefUnmodified = null;
        
        boolean usesContext = true;
        
        // Build up the context we're starting from; add each element to the reference
        if ( ((String)(aReference.get(0))).equalsIgnoreCase("top") ){ // top is always fully qualified
            // top is swapped for an empty entry, which appendAReference skips, so [top, A, B]
            // builds "A.B" with no context prefix.
            aReference.remove(0);
            // Use leading "." to represent page reference for SINGLETON
            aReference.add(0, "");
            appendAReference(refBuilder, aReference);
        } 
        else if ( ((String)(aReference.get(0))).equalsIgnoreCase("parent") ){ // parent might be fully qualified or context-sensitive

			// With the reserved-name check, each leading Parent counts as symbolic only while the
			// current context class has no property named Parent; each symbolic one is blanked and
			// the context loses its last segment.
			if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) { 
          		ArrayList alContextClasses = getPageContextClasses(aContext, dictHandle, dictHandle.getClassInfo(theClassName), declContext);
				// A null class chain means errors were already reported, so no references are
				// recorded.
				if (alContextClasses == null)
					return;
				int nContextIndex = alContextClasses.size()-1;
        		
          		int nParentIndex = 0;
		        boolean proceed = true;
		        while(proceed && nParentIndex < aReference.size() && ((String)(aReference.get(nParentIndex))).equalsIgnoreCase("Parent") ) {
		           	String sCurrentClass = (String) alContextClasses.get(nContextIndex);
		           	ImmutablePropertyInfo ipiLookup = dictHandle.getImmutablePropertyInfo(sCurrentClass,"Parent");
		           	if (ipiLookup == null) {
		           		// Parent property not defined, So lets go back in context
		           		aReference.set(nParentIndex, "");
	            		nParentIndex++;
		            	nContextIndex--;
		            	// Trimming at the last '.' turns ".A.B" into ".A" and then "" once
		            	// lastIndexOf returns 0; running out of context ends the method without
		            	// recording anything.
		            	if (declContext != null && declContext.length() > 0) {
		            		int nLastSep = declContext.lastIndexOf('.');
		            		if (nLastSep <= 0) {
		            			declContext = "";
		            			proceed = true;
		            		} else
		            			declContext = declContext.substring(0, nLastSep);
		            	} else 
		            		return;
		           	} else {
		           		// A property named Parent is defined, so it is not a symbolic reference
		           		proceed = false;
		           	}
		         }
			} else {
	        	// Without the reserved-name check, every leading Parent is stripped the same way,
	        	// regardless of the dictionary.
	        	int nParentIndex = 0;
	        	// Strip off as many leading parents as necessary in the front
	        	while( nParentIndex < aReference.size() && ((String)(aReference.get(nParentIndex))).equalsIgnoreCase("Parent") ) {
	            		aReference.set(nParentIndex, "");
	            		nParentIndex++;
	            		if (declContext != null && declContext.length() > 0) {
	            			int nLastSep = declContext.lastIndexOf('.');
	            			if (nLastSep <= 0) {
	            				declContext = "";
	            			} else 
	            				declContext = declContext.substring(0, nLastSep);
	            		} else
	            			return;
	        	}
	        }
            // Any remaining context is written in PropertyReference form before the "." and the
            // rest of the path.
            if ( declContext != null && declContext.length() > 0 ) {
	    		PropertyReference br = PropertyReferencePool.get(declContext, true);
	        	refBuilder.append(br.toString());
            }
    		refBuilder.append(".");
            appendAReference(refBuilder, aReference);
        }
        else if (((String)(aReference.get(0))).length() > 1) {
        	/*
        	 * Check for User Defined pages with length > 1.
        	 */
           	String pageName = (String)aReference.get(0);
        	List tempList = new LinkedList();
        	tempList.add(pageName);
        	PageDescriptor result = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aFUA, tempList); // Check for User Defined pages
        	char matchType = result.getMatchType();
        	if (matchType == 'N') { // Means not an user defined page
        		return;
        	}
        	
        	// The class comes from the pages-and-classes match, and usesContext is cleared because
        	// the path no longer depends on the page context.
        	theClassName = result.getClassName();
        	aReference.remove(0);
            aReference.add(0, "");
            appendAReference(refBuilder, aReference);
            
            usesContext = false;
        }
        else { // relative reference: need to follow the page context first
            // A relative path is prefixed with the declarative page context when there is one.
            if ( declContext != null && declContext.length() > 0 ) {
            	refBuilder.append(declContext).append('.');
            }
            appendAReference(refBuilder, aReference);
        }
            
        // At this point, the reference is in .-separated form, no matter what was fed in;
        // break it up and generate each individual reference; update the class at the same time
        StringBuffer partialRef = StringBufferFactory.acquire(64);
        // StringTokenizer drops empty tokens, so leading or doubled dots collapse; "A.B" yields
        // the partial references ".A" and ".A.B", each recorded as its own DeclarativeReference.
        StringTokenizer st = new StringTokenizer(refBuilder.toString(), ".");
        while (st.hasMoreTokens()) {
        	String theSegment = st.nextToken();
        	partialRef.append(".").append(theSegment);
        	oneRef = buildDeclarativeReference(theClassName, sUnmodifiedReference, partialRef, theSegment);
        	oneRef.mUsesContext = usesContext;
        	aContext.addDeclarativeReference(oneRef);
        	// After each segment the class moves on: by default it becomes the node info's class,
        	// but when the segment is a page, page list or page group property of the current
        	// class, its embedded page class is used instead.
        	ClassInfo ci = aFUA.getDictionary().getClassInfo(theClassName);
        	theClassName = aPRReferenceNodeInfo.getClassName(); 
        	if (ci != null) {
        		ClassInfoImpl civ = (ClassInfoImpl) ci;
        		ImmutablePropertyInfo pi = civ.getImmutablePropertyInfo(theSegment, true);
        		if (pi != null && (pi.isModePage() || pi.isModePageGroup() || pi.isModePageList()))
        			theClassName = pi.getEmbeddedPageClass();
        	}
        }
        // Both buffers came from StringBufferFactory and go back to it here.
        StringBufferFactory.release(partialRef);
        StringBufferFactory.release(refBuilder);
    }
     
    private static void appendAReference(StringBuffer aRefBuilder, List aReference) {
    	
    	// Empty components are skipped entirely, and the group-subscript marker text is cut out of
    	// the middle of a component, so "Grp(pzPRNodeUtil_IsGroupSubscript)" becomes "Grp()".
    	for (int i = 0; i < aReference.size(); i++) {
    		String ref = (String)aReference.get(i);
    		if (ref.length() > 0) {
            	int beginMarker = ref.indexOf("pzPRNodeUtil_IsGroupSubscript");
            	if (beginMarker != -1) {
            		// We need to strip off the subscript in the middle
            		StringBuffer buff = StringBufferFactory.acquire(256);
            		buff.append(ref.substring(0, beginMarker));
            		buff.append(ref.substring(beginMarker+"pzPRNodeUtil_IsGroupSubscript".length()));
            		ref = StringBufferFactory.exchangeForString(buff);            		
            	}
        		aRefBuilder.append(ref);
        		if ( i < (aReference.size()-1) )
        			aRefBuilder.append(".");
    		}
    	}
    	
    }
    
    public static DeclarativeReference buildDeclarativeReference(String aClassName, String aUnmodifiedReference, StringBuffer aRefBuilder, String aLeafProperty) {
    	
    	// mUsesContext is left at its default and set by the caller; the designated path is the
    	// normalized form of the same partial reference.
    	DeclarativeReference oneRef = new DeclarativeReference();
        oneRef.mUnmodifiedPath = aUnmodifiedReference;
        oneRef.mFullDesignatedClassPath = aRefBuilder.toString();
		oneRef.mDesignatedClassPath = FUAInstance.normalizePageReference(aRefBuilder.toString());
		oneRef.mDesignatedProperty = aLeafProperty;
		oneRef.mDesignatedClass = aClassName;
		
		return oneRef;
    }
    
    /**
     * True only when a declared parameter has exactly this name and the type "page" in any case;
     * false when there are no parameters.
     */
    private static boolean isPageParameter(FirstUseAssembler aFUA, String aPageName){
    	boolean isPageParameter = false;
    	
    	ClipboardProperty parameterPageList = aFUA.getParameters();    	
        if(parameterPageList != null) {
            Iterator pli = parameterPageList.iterator();
            while(pli.hasNext()) {
                ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                ClipboardPage cp = clipProp.getPageValue();
                
                if (cp.getString("pyParametersParamName").equals(aPageName)) {
                    String typeString = cp.getString("pyParametersParamType");
                    if(typeString.equalsIgnoreCase("page")) {
                    	isPageParameter = true;
                    	break;
                    }
                }
            }
        }    	
    	return isPageParameter;
    }
    /**
     * Walks aReference from aStartIndex, moving classInfo to each page property's embedded class
     * and filling the node info from the last property. It returns null when an embedded class is
     * unknown, when a non-page property is not last, or when the page context cannot be resolved.
     * aFlagErrors gates only the ruleset, unknown-property and case-mismatch warnings and the
     * missing-subscript error; parent and subscript errors are always added.
     */
    private static PRReferenceNodeInfo getPropertyInfo(TranslatorContext aContext, List aReference, int aStartIndex, String aPageClassName, PRReferenceNodeInfo aPRReferenceNodeInfo, boolean aFlagErrors) {
        String nextName = null;                        
        
        ImmutablePropertyInfo propertyInfo = null;
        
        int numberOfComponents = aReference.size();
        
        FirstUseAssembler fuaInstance = aContext.getFUA();
        
        Dictionary dictionary = fuaInstance.getDictionary();  
        
        boolean isSelectorPresent = false;
        // For declarative rules wildcard property lookups are permitted
        boolean isDeclarativeRuleSoPermitWildCards = 
                    fuaInstance.isDeclarativeRule() || fuaInstance.isDeclarativeInvoked();
        boolean hasEmptySelector = false;       
        boolean symbolicClass = false;
        String pageClassName = aPageClassName;
               
        // For a symbolic starting class, missing properties are not reported, and the walk stops
        // with a text default.
        if (oGuessedClassList.contains(StringUtils.toLowerCase(null,pageClassName.trim()))) {
        	symbolicClass = true;            
        }
        // The walk calls classInfo without a null check, so the starting class must be known to
        // the dictionary.
        ClassInfoImpl classInfo = (ClassInfoImpl)dictionary.getClassInfo(pageClassName);         
        boolean isModeList = false; 
        boolean isModeGroup = false; 
        
        // +parent usage counters
        boolean bUseOfParentPermitted = true;
        String sPageContext = ((FUAInstance)aContext.getFUA()).getDeclarativePageContext();
        int nPageContextIndex = -1;
        ArrayList alPageContextTiers = null;
        // -parent usage counters
        for (int i = aStartIndex; i < numberOfComponents; i++) {
        	isModeList = false;
            isModeGroup = false;
            nextName = (aReference.get(i)).toString(); 
            if(nextName!=null) {
            	// Parent walks up the page context; for example, with context ".A.B" the tiers are
            	// [Top, class of A, class of B], the first Parent moves to class of A, the second
            	// to Top, and a third is reported as a top-level error.
            	if (nextName.equalsIgnoreCase("Parent")) {
                	boolean bIsSymbolicReference = true;
                	if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) {
                		ImmutablePropertyInfo ipiLookup = classInfo.getImmutablePropertyInfo(nextName);
                		if (ipiLookup != null)
                        	bIsSymbolicReference = false;
                	}
                	if (bIsSymbolicReference) {
	            		if (bUseOfParentPermitted == false) {
	            			String msgDescr = "InvalidReference-ParentOnlyAtStart";
	                        aContext.addError(msgDescr);
	                        continue;
	            		} else {
	            			// A null page context means the rule is not declarative, so symbolic
	            			// Parent is rejected.
	            			if (sPageContext != null) {
		            			if (nPageContextIndex == 0 || sPageContext.length() == 0) {
		                            StringBuffer sbFullReference = StringBufferFactory.acquire();
		                            for (int j = 0; j < aReference.size(); j++) {
		                                sbFullReference.append(aReference.get(j));
		                                if ( (j+1) != aReference.size() )
		                                    sbFullReference.append('.');
		                            }
		                            aContext.addError(new StringBuffer().append("InvalidReference\t").append(StringBufferFactory.exchangeForString(sbFullReference)).append("\tCannot use parent on top-level reference").toString());
		                            continue;
		                        } else if (nPageContextIndex == -1 || alPageContextTiers == null) {
		                        	alPageContextTiers = getPageContextClasses( aContext, dictionary, 
		                        													dictionary.getClassInfo(aContext.getFUA().getBuilder().getDefinedPrimaryPageClass()), 
		                        													sPageContext );
		                        	if (alPageContextTiers == null) {
		                        		return null;
		                        	}
		                        	nPageContextIndex = alPageContextTiers.size() - 1; 
		                        }
		            			nPageContextIndex--; // Just move up one level
		                        pageClassName = (String)alPageContextTiers.get(nPageContextIndex);
		                        classInfo = (ClassInfoImpl)dictionary.getClassInfo(pageClassName);
		                        continue;
		            		} else {
		            			String msgDescr = "FUAInstance-ParentWithDeclarativeOnly";
		                        aContext.addError(msgDescr);
		                        continue;
		            		}
	            		}
                	}
            	}
            	// Any later symbolic Parent is reported as not at the start.
            	bUseOfParentPermitted = false;
            	
            	// The selector is the text between the last "(" and the final character:
            	// "Items(3)" is a list index, "Grp(abc)" a group key, "Items(<append>)" a list
            	// keyword, "Items(<current>)" neither, and "Items()" empty. Once set,
            	// hasEmptySelector stays set for the rest of the walk.
            	int indexOfParen = nextName.lastIndexOf("(");
            	String attribName = null;
            	isSelectorPresent = false;
            	if(indexOfParen >= 0) { 
            		isSelectorPresent = true;
            		String selectorString = nextName.substring(indexOfParen+1, nextName.length()-1);
            		if(selectorString.length()==0) {
            			hasEmptySelector = true;
            		}
            		attribName = nextName;
            		String selectorStringLC = selectorString.toLowerCase();
            		
            		boolean isSymbolicSelector = false;
            		if (oSelectorKeyWords.contains(selectorStringLC) || selectorStringLC.startsWith("<insert>")) {
            			if (!selectorStringLC.equalsIgnoreCase("<current>"))
            				isModeList = true;
            			isSymbolicSelector = true;
            		}		             
            		// The group-subscript marker counts as neither list nor group.
            		boolean isMarkedGroup = "pzPRNodeUtil_IsGroupSubscript".equals(selectorString);
            		if (isMarkedGroup == false && selectorString.length() > 0 && isSymbolicSelector == false) {
            			// Not current and not empty means index of some sort
            			try {
            				Integer.parseInt(selectorString); // A numeric index marks a list
            				isModeList = true;
            			} catch(NumberFormatException nfe) {
            				isModeGroup = true;
            			}
            		}
                    
                    // We need to use the attribNameOnly in getPropertyInfo to fetch the property.
                    String attribNameOnly = PropertyReference.removeSubscript(attribName);

                    propertyInfo = classInfo.getImmutablePropertyInfo(attribNameOnly, isDeclarativeRuleSoPermitWildCards); 
            		
            		if(propertyInfo != null) {
		            	if(propertyInfo.isModeList() && isModeGroup) {
		            		aContext.addError("Property-InvalidReference\tProperty "+attribNameOnly+" has an invalid index.");
		            	} else if(propertyInfo.isModeGroup() && isModeList) {
		            		aContext.addError("Property-InvalidReference\tProperty "+attribNameOnly+" cannot accept numeric index.");
		            	}
            		}
            	} else {
            		attribName = nextName;
            	}
            	
            	// propertyFromClass records which class supplied the definition; it can switch to
            	// the thread dictionary's class below.
            	ClassInfo propertyFromClass = classInfo;
                // The indexed attribName is used because the qualifying properties may be further indexed
                propertyInfo = classInfo.getImmutablePropertyInfo(attribName, isDeclarativeRuleSoPermitWildCards); 

            	String checkClass = classInfo.getClassName();
            	// A missing property on a non-symbolic class is searched for in the thread's
            	// dictionary while editing; if found it is used with a wrong-ruleset warning, and
            	// if still missing the node gets defaults for checkClass and the walk stops.
            	if(propertyInfo == null && symbolicClass==false) {
            		String definedClass = null;
            		// When editing, the property may be defined in another rule set
            		// visible to the current thread, so check there as well.
            		if (fuaInstance.isEditing()) {
            			Dictionary userDictionary = fuaInstance.getThread().getDictionary();
            			ClassInfoImpl userClassInfo = (ClassInfoImpl) userDictionary.getClassInfo(checkClass);
            			ImmutablePropertyInfo checkPropertyInfo = null;
            			String definedRuleSet = "";
            			String definedRuleSetVersion = "";
            			if(userClassInfo != null) { // Yes we found the Class in some rule set.
            				checkPropertyInfo = userClassInfo.getImmutablePropertyInfo(attribName, isDeclarativeRuleSoPermitWildCards); // Search for the property.
            				if(checkPropertyInfo!=null) {
            					ClipboardPage propDef = userClassInfo.getPropertyDefinition(attribName);
            					definedClass = propDef.getString("pyClassName");
            					definedRuleSet = propDef.getString("pyRuleSet");
            					definedRuleSetVersion = propDef.getString("pyRuleSetVersion");
            				}
            			}
            			if(definedClass != null) {
            				if(aFlagErrors) {
            					aContext.addWarning(new StringBuffer().append("Validate-ReferencesWrongRuleset\t").append(attribName).append("\t (found property ").append(definedClass).append('.').append(attribName).append(" in ").append(definedRuleSet).append(':').append(definedRuleSetVersion).append(')').toString());
            				}
                			propertyInfo = checkPropertyInfo;
    						propertyFromClass = userClassInfo;
                    	} else {
                    		if(aFlagErrors) {
                    			aContext.addWarning(new StringBuffer().append("UnknownProperty\t").append(checkClass).append('.').append(attribName).toString());
                    		}
                    	}
            		}
            		
            		if(oLog.isDebugEnabled()) {
            			oLog.debug(new StringBuffer().append("Found an invalid reference - ").append(aReference).toString());
            		}
            		if(propertyInfo==null) {
                		setDefaults(aPRReferenceNodeInfo, aReference, checkClass);
                		break;
                	}
            	} 
            	// The spelling written is compared with the name as defined to warn about case
            	// differences.
            	if(propertyInfo != null) { // Chance to issue case mismatch warnings.
            		if(aFlagErrors) {
            			// We need to use the attribNameOnly in getPropertyInfo to fetch the property.
                        String attribNameOnly = PropertyReference.removeSubscript(attribName);

            			ImmutablePropertyInfo pi = classInfo.getImmutablePropertyInfo(attribNameOnly);
            			if(pi == null) {
            				aContext.addWarning(new StringBuffer().append("PropertyDefNotFound\t").append(checkClass).append("\t").append(attribName).toString());
            			} else {
            				String definedPropertyName = ((DictionaryImpl) dictionary).getDefinedPropertyName(classInfo.getClassName(), attribNameOnly);
            				if(!definedPropertyName.equals(attribNameOnly)) {
                        		aContext.addWarning(new StringBuffer().append("PropertyCaseMismatch\t").append(checkClass).append("\t").append(attribName).append("\t").append(definedPropertyName).toString());
                        	}
            			}
            		}
	                char mode = propertyInfo.getMode(); 
	                char type = propertyInfo.getType();
	                String javaObjClass = propertyInfo.getJavaObjectClass();
	                String embeddedPageClass = propertyInfo.getEmbeddedPageClass();
	                String entryCode = propertyInfo.getEntryCode();
	                // Page, list and group properties move the walk into their embedded class;
	                // using a list or group mid-path without a subscript, or with an empty one
	                // outside declarative rules, is an error.
	                if(mode == 'S' || mode == 'L' || mode == 'G') {         	                    
	                    if(aFlagErrors && ( mode == 'L' || mode == 'G' ) && ( !isSelectorPresent || (hasEmptySelector && isDeclarativeRuleSoPermitWildCards==false) ) && (i+1)!=numberOfComponents) {
	                        aContext.addError(new StringBuffer().append("PegaEL-InvalidExpression\tList/group property reference ").append(attribName).append(" is missing a valid subscript value and cannot reference an embedded property.").toString());
	                    }
	                    
	                    classInfo = (ClassInfoImpl)dictionary.getClassInfo(embeddedPageClass);
	
	                    // An unknown embedded class makes the whole result null;
	                    // postProcessNodeInfo still runs and ignores it.
	                    if(classInfo == null)  {
	                        aPRReferenceNodeInfo = null;
	                        break;
	                    }
	                    // A symbolic embedded class before the end stops the walk, leaving a text
	                    // default with pageClassName as its class.
	                    if(i!=numberOfComponents-1 && oGuessedClassList.contains(StringUtils.toLowerCase(null,embeddedPageClass.trim()))) {
	                    	aPRReferenceNodeInfo.setClassName(pageClassName);
							aPRReferenceNodeInfo.setMode('s');
	                    	aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
	                    	break;
	                    }    
	                    // The class name follows every step, but property details, mode and types
	                    // are set only for the last component.
	                    aPRReferenceNodeInfo.setClassName(embeddedPageClass);
	                    // If this is the last propety set the mode; we don't want to change the mode otherwise 
	                    if(i==numberOfComponents-1) {
	                        aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
	                        aPRReferenceNodeInfo.setClassInfo(propertyFromClass);
	                        aPRReferenceNodeInfo.setPropertyName(attribName);
	                        aPRReferenceNodeInfo.setMode(mode);
	                        aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.getFromPropertyInfoType(type));
	                        aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);
	                        aPRReferenceNodeInfo.setEntryCode(entryCode);
	                    }
	                }
	                else {
	                    // A non-page property cannot be followed by more components, so the result
	                    // is null.
	                    if(i!=numberOfComponents-1) {
	                        aPRReferenceNodeInfo = null;
	                        break;
	                    }
	                    // If this is the last property value set the mode of the reference
	                    aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
	                    aPRReferenceNodeInfo.setClassInfo(propertyFromClass);
	                    aPRReferenceNodeInfo.setPropertyName(attribName);
	                    aPRReferenceNodeInfo.setMode(mode);
	                    
	                    aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.getFromPropertyInfoType(type));
	                    aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);
	                    aPRReferenceNodeInfo.setEntryCode(entryCode);
	                    
	                }
            	} else if(symbolicClass){
                    aPRReferenceNodeInfo.setClassName(pageClassName);
                    aPRReferenceNodeInfo.setMode('s'); 
                    aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
                    break;
                }
            }
        }  
        // Post-processing runs even after an early break or a null result, using the selector
        // flags of the last component processed.
        postProcessNodeInfo(aContext, aPRReferenceNodeInfo, aReference, isSelectorPresent, hasEmptySelector, isDeclarativeRuleSoPermitWildCards);
        return aPRReferenceNodeInfo;
    }

    private static void postProcessNodeInfo(TranslatorContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo, List aReference, boolean aIsSelectorPresent, boolean aHasEmptySelector, boolean aIsDeclarativeRuleSoPermitWildCards) {
        FirstUseAssembler aFUA = aContext.getFUA();

       // Any page-like type is normalized to INCLUDED_PAGE.
       if(aPRReferenceNodeInfo!=null && aPRReferenceNodeInfo.getPegaType().isPageLike()) {
		   aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
        }
         
        if(aPRReferenceNodeInfo!=null) {
        	ClassInfo classInfo = aPRReferenceNodeInfo.getClassInfo();
        	// The property is recorded as used against the class that defined it.
        	if(classInfo != null) {
        	   ((FUAInstance)aFUA).notePropertyUsed(classInfo.getClassName(), aPRReferenceNodeInfo.getPropertyName());
        	}
        	// Without a subscript, collection modes keep CLIPBOARD_PROPERTY as the Java type; with
        	// one, the mode maps to its element form, so "Items(1)" on mode 'L' becomes 'S', and
        	// 'l' or 'g' become 's'.
        	char referenceMode = aPRReferenceNodeInfo.getMode();
        	if(aIsSelectorPresent==false && (referenceMode == 'L' || referenceMode == 'G' || referenceMode == 'l' || referenceMode == 'g' 
        				|| referenceMode == 'O' || referenceMode == 'o' || referenceMode == 'U' || referenceMode == 'u')) {
        		aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
        	} else if(aIsSelectorPresent==true) {

        		if(referenceMode == 'l' || referenceMode == 'g') {
        			aPRReferenceNodeInfo.setMode('s');
        		} else if(referenceMode == 'O' || referenceMode == 'o') {
        			aPRReferenceNodeInfo.setMode('J');
        		} else if(referenceMode == 'U' || referenceMode == 'u') {
        			aPRReferenceNodeInfo.setMode('?');
        		} else if(referenceMode == 'L' || referenceMode == 'G') {
        			aPRReferenceNodeInfo.setMode('S');
        		}
        	}
        	
        	// If the rule is declarative, create a declarative reference to this property, too.
            if (aIsDeclarativeRuleSoPermitWildCards || aContext.getFUA().isDeclarativeInvoked()) {
	        	if (aPRReferenceNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
	        		createDeclarativeReference(aFUA, aReference, aPRReferenceNodeInfo, aContext);
	        	}
	        	// An empty selector yields the whole property collection as a value.
	        	if(aHasEmptySelector) {
					aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.CLIPBOARD_PROPERTY_COLLECTION);
					aPRReferenceNodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
	        	}
            }
        }
    }

    /**
     * Determines if last element is pxResults
     */
    private static boolean isPxResults(List aReference) {
        // The list must not be empty; the comparison is exact, case included.
        return (aReference.get(aReference.size() - 1)).equals("pxResults");
    }

    /**
     * A null node info is ignored; a trailing pxResults gets an included page with mode 'L', and
     * anything else gets text with mode 's', both under aClassName.
     */
    private static void setDefaults(PRReferenceNodeInfo aPRReferenceNodeInfo, List aReference, String aClassName) {
        if (aPRReferenceNodeInfo == null)
            return;

        if(isPxResults(aReference)) {
            // Since last element is pxResults, modify the defaults
            aPRReferenceNodeInfo.setClassName(aClassName);
            aPRReferenceNodeInfo.setMode('L'); 
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
            
        }
        else { 
            aPRReferenceNodeInfo.setClassName(aClassName);
            aPRReferenceNodeInfo.setMode('s'); 
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);            
        }    	
    }
    
    /**
     * Returns the classes along the page context, starting with the top-level class,
     * or null after reporting an error.
     * 
     * @param aContext .
     * @param aDictionary .
     * @param aTopLevelClass .
     * @param aPageContext .
     * @return .
     */
    public static ArrayList getPageContextClasses ( TranslatorContext aContext, Dictionary aDictionary, ClassInfo aTopLevelClass,  String aPageContext ){
    	// aTopLevelClass must not be null; the result always begins with its class, and an empty
    	// or null context returns just that.
    	String sCurrentClassName = aTopLevelClass.getClassName();
    	ArrayList alRetVal = new ArrayList();
    	alRetVal.add(sCurrentClassName);
    	
    	if (aPageContext == null || aPageContext.length() == 0)
    		return alRetVal;
    	// Parsing starts at index 1, skipping the context's first character; for ".A.B(1)" it
    	// reads "A" and then "B(1)", giving [top class, class of A, class of B].
    	int nPropStartIndex = 1;
    	int nPropEndIndex = -1;
    	while (nPropStartIndex != -1) {
    		nPropEndIndex = aPageContext.indexOf('.',nPropStartIndex);
    		String sPropName = nPropEndIndex == -1? aPageContext.substring(nPropStartIndex) : aPageContext.substring(nPropStartIndex, nPropEndIndex);
    		int nGroupIndex = sPropName.indexOf('(');
    		if (nGroupIndex != -1)
    			sPropName = sPropName.substring(0, nGroupIndex);
    		
    		// Each name must be a defined page, page list or page group property; a page must have
    		// no subscript, and a list or group must have one. Any violation adds an error and
    		// returns null.
    		ImmutablePropertyInfo ipiPageProp = aDictionary.getImmutablePropertyInfo(sCurrentClassName, sPropName);
    		if (ipiPageProp == null) {
    			aContext.addError(new StringBuffer().append("PropertyDefNotFound\t").append(sCurrentClassName).append("\t").append(sPropName).toString());
    			return null;
    		}
    		if (ipiPageProp.isModePage() || ipiPageProp.isModePageGroup() || ipiPageProp.isModePageList()) {
    			// All good here.
    		} else {
    			aContext.addError(new StringBuffer().append("InvalidReference\t").append(sCurrentClassName).append(".").append(sPropName).append("\tIt is not a valid page, page list, or page group property.").toString());
    			return null;
    		}
    		if (ipiPageProp.isModePage()) {
    			if (nGroupIndex != -1) {
    				aContext.addError(new StringBuffer().append("InvalidReference\t").append(sCurrentClassName).append(".").append(sPropName).append("\tIt is a page property; it must not be qualified with a subscript").toString());
        			return null;
    			}
    		} else { // List or Group
    			if (nGroupIndex == -1) {
    				aContext.addError(new StringBuffer().append("InvalidReference\t").append(sCurrentClassName).append(".").append(sPropName).append("\tIt is not a page property; it must be qualified with a subscript").toString());
        			return null;
    			}    				
    		}
    		// The embedded class of each property becomes the class in which the next name is
    		// looked up.
    		sCurrentClassName = ipiPageProp.getEmbeddedPageClass();
    		alRetVal.add(sCurrentClassName);
    		
    		if (nPropEndIndex == -1)
    			nPropStartIndex = -1;
    		else
    			nPropStartIndex = nPropEndIndex + 1;
    	}
    	
    	return alRetVal;
    }
  
}
