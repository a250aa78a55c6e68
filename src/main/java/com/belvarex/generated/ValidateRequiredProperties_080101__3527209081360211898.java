/*
 * Emits, through the assembler object stored on the context page, the Java source of a boolean
 * method that checks a flow action's required fields at run time. The entry method reads the flow
 * action definition and picks one of four outcomes from its stream type, its auto-HTML flag and
 * its old stream type. In the full outcome it walks sections, then section bodies, then either
 * table cells or body elements, and appends one check for each required field. Each property name
 * goes through one of five quote helpers, which resolve a shared "quote" function once and cache
 * the call site, or the linking error, in Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * All members are static, so an instance keeps no state of its own and only serves as the Function
 * that invoke exposes.
 */
public class ValidateRequiredProperties_080101__3527209081360211898 extends pega_processengine_flowactionfua implements Function{
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

    public ValidateRequiredProperties_080101__3527209081360211898(){}

    /**
     * Expects args[0] to be the PublicAPI and args[1] the assembler context page; a wrong type
     * raises ClassCastException and a shorter array raises ArrayIndexOutOfBoundsException. The
     * generated code goes into the assembler, so the result is always null.
     */
    public Object invoke(Object args[]) throws Exception{
        ValidateRequiredProperties08_01_01((PublicAPI) args[0],(ClipboardPage) args[1]);
        return null;
    }

    /**
     * Appends exactly one complete method to the assembler on every path: a header, a body that
     * ends in a return, and the closing brace at the end. Nothing is returned; the caller reads
     * the source back from the assembler.
     */
    public static final void ValidateRequiredProperties08_01_01(final PublicAPI tools, final ClipboardPage aAssemblerContext)
    { FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    	
        // The count makes the emitted method name unique per circumstance; with a count of 2 the
        // header reads "private boolean ValidateRequiredProperties_circum2()".
        int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

        // Pull the stream definition
        ClipboardPage pgFlowAction = fua.getDefinition();
        String strOldStreamType = pgFlowAction.getProperty("pyOldStreamType").getStringValue();
        fua.addCode("\tprivate boolean ValidateRequiredProperties_circum"+aCircumstanceCount+"()\n");
        fua.addCode("\t{\n");

        //this FlowAction uses a separate HTML rule
        if(!pgFlowAction.getString(".pyStreamType").equals(
        "Rule-Obj-FlowAction"))
        {
        // nothing to validate here
            fua.addCode("		// This FlowAction uses a separate html rule; nothing to validate here"+"\n");
            // A stream type other than Rule-Obj-FlowAction gets a body that always returns true,
            // so this method adds no required-field messages for it.
            fua.addCode("		return true;\n");
        } else if(!pgFlowAction.getString("pyAutoHTML").equals("true"))
        {
            // pyAutoHTML must be exactly the string "true" to reach the full case; any other
            // value, including an empty string, yields an always-true method.
            fua.addCode("		// This FlowAction has hand-crafted html; nothing to validate here"+"\n");
            fua.addCode("		return true;\n");
        } else
        if(strOldStreamType.equals("") || strOldStreamType.equals("Rule-Obj-FlowAction"))
        {
            // The emitted method declares these locals once at its top and reuses them across all
            // the checks appended below, so each check only assigns them.
            fua.addCode("		ClipboardProperty cp_requiredProperty;" +"\n");
            fua.addCode("		String strRequiredValue;" +"\n");
            fua.addCode("		ClipboardPage pg_requiredPage;" +"\n");

            fua.addCode("		ClipboardProperty cp_pageListProperty = null;" +"\n");
            fua.addCode("		ClipboardProperty cp_thisPageListProperty;" +"\n");
            fua.addCode("		ClipboardPage pg_thisPageListProperty;" +"\n");
            fua.addCode("		boolean retVal = true;" +"\n");
            fua.addCode("		" +"\n");
            // The emitted code calls tools.getRequestor() and reads mFlowActionHandle and, further
            // on, interestPage, none of which the emitted method declares. They must therefore be
            // in scope in the class being assembled. The message key is the handle only when
            // show-me validation is enabled, and null otherwise.
            fua.addCode("String keyToPass = ((com.lanritec.belvarex.priv.context.PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled()? mFlowActionHandle : null;\n");

            // for each p3tab in pySections
            //   for each property in pySectionBody.pySectionBodyElement
            //       add quick validation line

            ClipboardProperty cp_sections = pgFlowAction.getProperty("pySections");
            Iterator iter_sections = cp_sections.iterator();

            ClipboardProperty cp_thisSection;
            ClipboardPage pg_thisSection;
            ClipboardProperty cp_sectionBody;
            Iterator iter_sectionBody;
            ClipboardProperty cp_thisSectionBody;
            ClipboardPage pg_thisSectionBody;
            ClipboardProperty cp_sectionBodyElements;
            Iterator iter_sectionBodyElements;
            ClipboardProperty cp_thisSectionBodyElement;
            ClipboardPage pg_thisSectionBodyElement;
            String strFieldName;
            String strRequired;
            String strBodyType;
            ClipboardProperty cp_pyTable;
            ClipboardProperty cp_pyRows;
            Iterator iter_pyRows;
            ClipboardProperty cp_thisRow;
            ClipboardPage pg_thisRow;
            ClipboardProperty cp_pyCells;
            Iterator iter_pyCells;
            ClipboardProperty cp_thisCell;
            ClipboardPage pg_thisCell;
            int versionNumber;
            String strValue;
            String strType;
            String strPageListProperty;
            boolean bRequired;

            // Only a version of exactly 1 uses the pyTable, pyRows and pyCells layout; every other
            // value, including 0 from an empty property, reads pySectionBodyElements.
            versionNumber = pgFlowAction.getProperty("pyHTMLVersion").toInteger();
            // Checks are appended in the order sections, bodies, rows and cells or elements
            // appear, and the emitted method runs them in that same order.
            while (iter_sections.hasNext())
            {
               cp_thisSection= (ClipboardProperty) iter_sections.next();
               pg_thisSection = cp_thisSection.getPageValue();
               cp_sectionBody = pg_thisSection.getProperty("pySectionBody");
               iter_sectionBody = cp_sectionBody.iterator();

               while (iter_sectionBody.hasNext())
               {
                   // do the section body elements
                   cp_thisSectionBody = (ClipboardProperty) iter_sectionBody.next();
                   pg_thisSectionBody = cp_thisSectionBody.getPageValue();

                   // The comparison ignores case, so "repeating" and "Repeating" also take the
                   // per-row path below.
                   strBodyType = pg_thisSectionBody.getString("pyBodyType");
                   if(strBodyType.equalsIgnoreCase("REPEATING"))
                   {
                   // get the pageList property
                       strPageListProperty = pg_thisSectionBody.getString("pyPageListProperty");
                       // With an empty name no assignment is emitted, so the checks for this body
                       // use whatever the emitted cp_pageListProperty last held. That is the value
                       // from an earlier repeating body, or null, which makes the guard skip them.
                       if(!strPageListProperty.equals(""))
                       {
                           // The quoted name becomes the argument of getProperty in the emitted
                           // source, so the lookup happens on interestPage at run time, not now.
                           fua.addCode("		cp_pageListProperty = interestPage.getProperty("+quotePageListProperty(strPageListProperty)+");\n");
                       }
                   }

                   if(versionNumber == 1)
                   {
                       cp_pyTable = pg_thisSectionBody.getProperty("pyTable");
                       cp_pyTable.getPageValue();
                       cp_pyRows = cp_pyTable.getProperty("pyRows");
                       iter_pyRows = cp_pyRows.iterator();
                       while (iter_pyRows.hasNext())
                       {
                         cp_thisRow = (ClipboardProperty) iter_pyRows.next();
                         pg_thisRow = cp_thisRow.getPageValue();
                         cp_pyCells = pg_thisRow.getProperty("pyCells");
                         iter_pyCells = cp_pyCells.iterator();
                         while (iter_pyCells.hasNext())
                         {
                            cp_thisCell = (ClipboardProperty) iter_pyCells.next();
                            pg_thisCell = cp_thisCell.getPageValue();
                            strType =  pg_thisCell.getString("pyType");
                            strValue = pg_thisCell.getString("pyValue");
                            // only field cell type can possibly be required
                            if(strType.equals("FIELD") && strValue.length() > 0)
                            {
                                // A cell counts only if its type is FIELD, its pyValue names a
                                // property, and pyRequired converts to true; other cells emit
                                // nothing.
                                bRequired = pg_thisCell.getProperty("pyRequired").toBoolean();
                                if(bRequired)
                                {
                                    // The repeating form checks the property on every row of the
                                    // page list, while the other form checks one property on
                                    // interestPage.
                                    if(strBodyType.equalsIgnoreCase("REPEATING"))
                                    {
                                        // The emitted null guard lets the method run when no page
                                        // list property was assigned; in that case the checks for
                                        // this body are skipped.
                                        fua.addCode("\t\tif (cp_pageListProperty != null)" +"\n");
                                        fua.addCode("\t\t{" +"\n");
                                        // The iterator is declared inside the braced block, so the
                                        // same name can be emitted again for each required field
                                        // without clashing.
                                        fua.addCode("\t\t\tjava.util.Iterator iter_pagelistProperty = cp_pageListProperty.iterator();" +"\n");
                                        fua.addCode("\t\t\twhile(iter_pagelistProperty.hasNext())" +"\n");
                                        fua.addCode("\t\t\t{" +"\n");
                                        fua.addCode("\t\t\t\tcp_thisPageListProperty = (ClipboardProperty)iter_pagelistProperty.next();" +"\n");
                                        fua.addCode("\t\t\t\tpg_thisPageListProperty  = cp_thisPageListProperty.getPageValue();" +"\n");
                                        fua.addCode("\t\t\t\tcp_requiredProperty =  pg_thisPageListProperty.getProperty("+quoteRepeatingCellProperty(strValue)+");" +"\n");
                                        fua.addCode("\t\t\t\tstrRequiredValue = cp_requiredProperty.getStringValue();" +"\n");
                                        // A message is added only when the value is empty and the
                                        // property has no messages yet, so an existing error is
                                        // not doubled. The emitted method sets retVal to false and
                                        // keeps going, which flags every missing field rather than
                                        // stopping at the first.
                                        fua.addCode("\t\t\t\tif (strRequiredValue.equals(\"\") && cp_requiredProperty.getMessageCount() == 0)" +"\n");
                                        fua.addCode("\t\t\t\t{" +"\n");
                                        fua.addCode("\t\t\t\t\t// add the message to the property" +"\n");
                                        fua.addCode("\t\t\t\t\tcp_requiredProperty.addMessageWithKey(\"ValueRequired\", keyToPass);" +"\n");
                                        fua.addCode("\t\t\t\t\tretVal = false;" +"\n");
                                        fua.addCode("\t\t\t\t}" +"\n");
                                        fua.addCode("\t\t\t}" +"\n");
                                        fua.addCode("\t\t}" +"\n");
                                    } else
                                    {
                                        // For a non-repeating body with required cell ".Name",
                                        // this emits a lookup of that quoted name on interestPage
                                        // followed by the same empty-value test.
                                        fua.addCode("\t\tcp_requiredProperty = interestPage.getProperty("+quoteCellProperty(strValue)+");" +"\n");
                                        fua.addCode("\t\tstrRequiredValue = cp_requiredProperty.getStringValue();" +"\n");
                                        fua.addCode("\t\tif (strRequiredValue.equals(\"\") && cp_requiredProperty.getMessageCount() == 0)" +"\n");
                                        fua.addCode("\t\t{" +"\n");
                                        fua.addCode("\t\t\t// add the message to the property" +"\n");
                                        fua.addCode("\t\t\tcp_requiredProperty.addMessageWithKey(\"ValueRequired\", keyToPass);" +"\n");
                                        fua.addCode("\t\t\tretVal = false;" +"\n");
                                        fua.addCode("\t\t}" +"\n");
                                    }
                                }
                            }
                         }
                      }
                   } else {
                   // This is the non-version-1 layout, where each element page carries its field
                   // name in pyField and a required flag stored as text.
                   cp_sectionBodyElements = pg_thisSectionBody.getProperty("pySectionBodyElements");
                   iter_sectionBodyElements = cp_sectionBodyElements.iterator();
                   while (iter_sectionBodyElements.hasNext())
                   {
                       cp_thisSectionBodyElement = (ClipboardProperty) iter_sectionBodyElements.next();
                       pg_thisSectionBodyElement = cp_thisSectionBodyElement.getPageValue();

                       strFieldName = pg_thisSectionBodyElement.getString("pyField");
                       // pyRequired is compared as the string "true" here, unlike the cell path,
                       // which converts it to a boolean.
                       strRequired = pg_thisSectionBodyElement.getString("pyRequired");
                       if (strRequired.equals("true") && strFieldName.length() > 0)
                       {
                           if (strBodyType.equalsIgnoreCase("REPEATING"))
                           {
                            //loop through each row to see if it has a value
                                fua.addCode("		// check if each row has a value for this element" +"\n");
                                // This is the same guarded per-row loop as the cell path, but the
                                // property name is quoted by a separate helper.
                                fua.addCode("		if(cp_pageListProperty!=null)" +"\n");
                                fua.addCode("		{" +"\n");
                                fua.addCode("\t\t\tjava.util.Iterator iter_pagelistProperty = cp_pageListProperty.iterator();" +"\n");
                                fua.addCode("\t\t\twhile(iter_pagelistProperty.hasNext())" +"\n");
                                fua.addCode("\t\t\t{" +"\n");
                                fua.addCode("\t\t\t\tcp_thisPageListProperty = (ClipboardProperty)iter_pagelistProperty.next();" +"\n");
                                fua.addCode("\t\t\t\tpg_thisPageListProperty  = cp_thisPageListProperty.getPageValue();" +"\n");
                                fua.addCode("\t\t\t\tcp_requiredProperty =  pg_thisPageListProperty.getProperty("+quoteRepeatingElementField(strFieldName)+");" +"\n");
                                fua.addCode("\t\t\t\tstrRequiredValue = cp_requiredProperty.getStringValue();" +"\n");
                                fua.addCode("\t\t\t\tif(strRequiredValue.equals(\"\") && cp_requiredProperty.getMessageCount() == 0)" +"\n");
                                fua.addCode("\t\t\t\t{" +"\n");
                                fua.addCode("\t\t\t\t\t// add the message to the property" +"\n");
                                fua.addCode("\t\t\t\t\tcp_requiredProperty.addMessageWithKey(\"ValueRequired\", keyToPass);" +"\n");
                                fua.addCode("\t\t\t\t\tretVal = false;" +"\n");
                                fua.addCode("\t\t\t\t}" +"\n");
                                fua.addCode("\t\t\t}" +"\n");
                                fua.addCode("		}" +"\n");
                           } else
                           {
                                // A single check on interestPage, added once for each required
                                // element with a non-empty field name.
                                fua.addCode("\t\t// Check if this field has some value" +"\n");
                                fua.addCode("\t\tcp_requiredProperty = interestPage.getProperty("+quoteElementField(strFieldName)+");" +"\n");
                                fua.addCode("\t\tstrRequiredValue = cp_requiredProperty.getStringValue();" +"\n");
                                fua.addCode("\t\tif(strRequiredValue.equals(\"\") && cp_requiredProperty.getMessageCount() == 0)" +"\n");
                                fua.addCode("\t\t{" +"\n");
                                fua.addCode("\t\t\t// add the message to the property" +"\n");
                                fua.addCode("\t\t\tcp_requiredProperty.addMessageWithKey(\"ValueRequired\", keyToPass);" +"\n");
                                fua.addCode("\t\t\tretVal = false;" +"\n");
                                fua.addCode("\t\t}" +"\n");
                           }
                       }
                   }
                  }
                }
            }
         // The emitted method returns false if any emitted check added a message, and true
         // otherwise, including when no field was required.
         fua.addCode("		return retVal;" +"\n");
      } else
       {
         // we really have nothing to do here
            fua.addCode("		// This flow action does not use the first tab to define the html"+"\n");
            // An old stream type that is neither empty nor Rule-Obj-FlowAction also yields an
            // always-true method.
            fua.addCode("		return true;\n");
       }
    // The closing brace and blank line are appended outside the branches, so all four outcomes end
    // the method the same way.
    fua.addCode("	}"+"\n");
    fua.addCode("\n");
    }

    /**
     * The array is filled once in the static block and returned as is by pzGetMetaData.
     */
    private static final String pzMetadataString[];

    static
    {
        pzMetadataString = (new String[] {
            "ValidateRequiredProperties", "RULE-UTILITY-FUNCTION FLOWACTIONFUA VALIDATEREQUIREDPROPERTIES #20180713T133137.596 GMT", "08-01-01", "20180713T133137.596 GMT", "Pega-ProcessEngine", "Final"
        });
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes what every
     * later caller sees.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    /**
     * Builds a new two-element array of element 4 then element 2 of the metadata on every call.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }

    /**
     * Quotes a page list property name for the emitted source using cell 0. The first call
     * resolves a call site for "quote" with type (String)String; later calls reuse the cached
     * Linkage.
     */
    private static String quotePageListProperty(String id)
    {
        Linkage linked = Linkage.cells.get(0);
        Object site;
        // If two threads both find the cell empty, both resolve, but keep stores only the first
        // result and both go on with that one.
        if(linked == null)
            try
            {
                site = Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)");
                // Only a LinkageError is cached as a failure; any other exception from site
                // propagates and leaves the cell empty, so a later call tries again.
                linked = Linkage.keep(0, site, null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(0, null, e);
            }
        try
        {
            // get rethrows a cached LinkageError, so after one failed resolution every call fails
            // the same way without resolving again.
            java.lang.invoke.CallSite callsite = (java.lang.invoke.CallSite)linked.get();
            return (String)callsite.getTarget().invokeExact(id);
        }
        catch(Throwable tame)
        {
            // pass rethrows any Throwable from invokeExact unchanged, so checked exceptions reach
            // the caller undeclared.
            throw Linkage.<RuntimeException>pass(tame);
        }
    }

    /**
     * Looks up the static linkFunction bootstrap method once and caches its handle in cell 1,
     * which all five quote helpers share.
     */
    private static MethodHandle linkFunctionHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null)
            try
            {
                // The type must match linkFunctionType exactly, (Lookup, String, MethodType,
                // Object[]) returning CallSite, or findStatic fails.
                MethodHandle result = MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType());
                linked = Linkage.keep(1, result, null);
            }
            catch(ReflectiveOperationException reggie)
            {
                // Reflective lookup failures are turned into the matching LinkageError, so a
                // missing or inaccessible method is cached and rethrown like any other linking
                // error.
                linked = Linkage.keep(1, null, Linkage.failure(reggie));
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(1, null, e);
            }
        return (MethodHandle)linked.get();
    }

    /**
     * Builds the type the bootstrap lookup uses: lookup, name, requested type and an object array,
     * returning CallSite.
     */
    private static MethodType linkFunctionType()
    {
        return 
            MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] {
                java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class
            });
    }

    /**
     * This is the type every quote call site must have; site checks the resolved target against it
     * so that invokeExact(String) matches.
     */
    private static MethodType quoteType()
    {
        return 
            MethodType.methodType(java.lang.String.class, new Class[] {
                java.lang.String.class
            });
    }

    /**
     * Same resolve-and-cache steps as quotePageListProperty, but kept in cell 2 for names of
     * required table cells on repeating rows.
     */
    private static String quoteRepeatingCellProperty(String id)
    {
        Linkage linked = Linkage.cells.get(2);
        Object site;
        if(linked == null)
            try
            {
                site = Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)");
                linked = Linkage.keep(2, site, null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(2, null, e);
            }
        try
        {
            java.lang.invoke.CallSite callsite = (java.lang.invoke.CallSite)linked.get();
            return (String)callsite.getTarget().invokeExact(id);
        }
        catch(Throwable tame)
        {
            throw Linkage.<RuntimeException>pass(tame);
        }
    }

    /**
     * Cell 3 variant, used for required table cells checked on interestPage.
     */
    private static String quoteCellProperty(String id)
    {
        Linkage linked = Linkage.cells.get(3);
        Object site;
        if(linked == null)
            try
            {
                site = Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)");
                linked = Linkage.keep(3, site, null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(3, null, e);
            }
        try
        {
            java.lang.invoke.CallSite callsite = (java.lang.invoke.CallSite)linked.get();
            return (String)callsite.getTarget().invokeExact(id);
        }
        catch(Throwable tame)
        {
            throw Linkage.<RuntimeException>pass(tame);
        }
    }

    /**
     * Cell 4 variant, used for required body-element fields on repeating rows.
     */
    private static String quoteRepeatingElementField(String id)
    {
        Linkage linked = Linkage.cells.get(4);
        Object site;
        if(linked == null)
            try
            {
                site = Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)");
                linked = Linkage.keep(4, site, null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(4, null, e);
            }
        try
        {
            java.lang.invoke.CallSite callsite = (java.lang.invoke.CallSite)linked.get();
            return (String)callsite.getTarget().invokeExact(id);
        }
        catch(Throwable tame)
        {
            throw Linkage.<RuntimeException>pass(tame);
        }
    }

    /**
     * Cell 5 variant, used for required body-element fields checked on interestPage.
     */
    private static String quoteElementField(String id)
    {
        Linkage linked = Linkage.cells.get(5);
        Object site;
        if(linked == null)
            try
            {
                site = Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", quoteType(), "pega_rules_default", "quote--(String)");
                linked = Linkage.keep(5, site, null);
            }
            catch(LinkageError e)
            {
                linked = Linkage.keep(5, null, e);
            }
        try
        {
            java.lang.invoke.CallSite callsite = (java.lang.invoke.CallSite)linked.get();
            return (String)callsite.getTarget().invokeExact(id);
        }
        catch(Throwable tame)
        {
            throw Linkage.<RuntimeException>pass(tame);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError that resolving it raised, and is published
     * once per cell index.
     */
    private static final class Linkage
    {

        /**
         * Six cells, indexed 0 to 5: 0 and 2 to 5 hold the quote call sites, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        static Linkage keep(int key, Object v, LinkageError e)
        {
            final Linkage linkage = new Linkage(v, e);
            Linkage candidate = linkage;
            // compareAndExchange stores the candidate only if the cell is still null; otherwise
            // the value another thread stored first wins and is returned in place of this one.
            Linkage linked = Linkage.cells.compareAndExchange(key, null, candidate);
            if(linked == null)
                return linkage;
            else
                return Linkage.cells.get(key);
        }

        /**
         * Once a cell holds an error, every call through it throws that same error instance.
         */
        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        Linkage(Object v, LinkageError e)
        {
            value = v;
            error = e;
        }

        /**
         * Calls the bootstrap handle with the given arguments, where the third is the requested
         * MethodType, and returns the CallSite only if its target has exactly that type.
         */
        static Object site(MethodHandle resolver, Object... arguments)
        {
            try
            {
                Object value = (Object)resolver.invokeWithArguments(arguments);
                if(!(value instanceof java.lang.invoke.CallSite))
                    throw (ClassCastException)new ClassCastException();
                java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite)value;
                // arguments[2] is the MethodType passed by the quote helpers, so a site whose
                // target type differs is rejected here rather than failing later in invokeExact.
                if(cs.getTarget().type().equals(arguments[2]))
                    return cs;
                else
                    throw (WrongMethodTypeException)new WrongMethodTypeException();
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                // An Error such as a LinkageError passes through as is, while any other Throwable
                // from resolving is wrapped in a BootstrapMethodError.
                throw Linkage.<BootstrapMethodError>pass(new BootstrapMethodError(t));
            }
        }

        static Object constant(MethodHandle resolver, Object... arguments)
        {
            try
            {
                if(resolver.type().parameterCount() < 2 || resolver.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    BootstrapMethodError e = (BootstrapMethodError)new BootstrapMethodError();
                    throw e;
                } else
                {
                    Object value = (Object)resolver.invokeWithArguments(arguments);
                    MethodHandle cast = MethodHandles.identity((Class)arguments[2]);
                    return (Object)cast.invoke(value);
                }
            }
            catch(Error e)
            {
                throw e;
            }
            catch(Throwable t)
            {
                throw Linkage.<BootstrapMethodError>pass(new BootstrapMethodError(t));
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned directly; otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reggie)
        {
            if(reggie.getCause() instanceof LinkageError)
                return (LinkageError)reggie.getCause();
            LinkageError e = new IncompatibleClassChangeError(reggie.getMessage());
            if(reggie instanceof IllegalAccessException)
                e = new IllegalAccessError(reggie.getMessage());
            if(reggie instanceof NoSuchMethodException)
                e = new NoSuchMethodError(reggie.getMessage());
            if(reggie instanceof NoSuchFieldException)
                e = new NoSuchFieldError(reggie.getMessage());
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            e.initCause(reggie.getCause() != null ? reggie.getCause() : reggie);
            return e;
        }

        /**
         * Because of generic erasure, the cast to T does nothing at run time, so any Throwable is
         * thrown unchecked. The RuntimeException return type lets callers write "throw pass(...)",
         * and that method never actually returns.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(Throwable taunt)
            throws T
        {
            throw (T)taunt;
        }
    }

}
