/*
 * Generates code for the "lookup" JSP tag, which shows localized text either for a field value (a
 * property plus a literal value) or for a record of a named class picked by nested key tags.
 * handleTag marks the assembler's code buffer and then calls assembleAndValidate. That method
 * checks every attribute, reports problems through addMessage, records rule and instance
 * dependencies, and, when all checks pass at runtime assembly, resolves the text now and emits it
 * as inlined Java. Where the emitted code needs a generic path, it calls the inherited handleTag
 * inside the generated else branch. If assembleAndValidate returns false, the buffered output is
 * rejected and the inherited handler generates the generic code instead.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.ReferenceInformation;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.internal.assembly.RuleDependencyInformationImpl;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.generation.internal.stream.runtime.jsp.ShowMeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.PositionalParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Handler for "lookup" tags.
 *
 * @see TagHandler
 */
public final class LookupTagHandler extends DefaultTagHandler
{
    /** Module version and checkin date. */
    private static final String VERSION =
    ModuleVersion.register("$Id: LookupTagHandler.java 49302 2013-03-18 14:23:11Z AlexSmith $");

    private static final LogHelper oLog = new LogHelper(LookupTagHandler.class);

   /**
    * Constructor, delegates to {@link DefaultTagHandler#DefaultTagHandler(StreamBuilderAssembler)}.
    *
    * @param aAssembler the nested page that tags should be added to
    */
    public LookupTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }


   //==========================================================================
   // Interface TagHandler
   //==========================================================================

    private final String[] oTagNames = { "lookup" };
    /**
     * Return the names of the JSP tags handled.
     * Called by the stream builder.
     *
     * @see TagHandler#getTagNames
     */
    @Override
    public String[] getTagNames()
    {
        // The same array instance is returned on every call; its single entry is the tag name this
        // handler is registered for.
        return oTagNames;
    }

    /**
     * @see TagHandler#handleTag
     */
    @Override
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException
    {
        //Generate tag, and if it could be inlined accept it, otherwise reject and call super.
        getAssembler().getCodeBuffer().mark();
        // assembleAndValidate runs before noInlining is tested, so validation messages and
        // dependency tracking happen even when inlining is switched off.
        if(assembleAndValidate(aTag,aVisitor) && noInlining() == false)
        {
            // Keeps everything emitted since mark(), which can include the inlined branch and the
            // fallback code produced by the nested inherited handleTag call.
            getAssembler().getCodeBuffer().acceptToMark();
        }
        else
        {
            getAssembler().getCodeBuffer().rejectToMark();
            // Falls back to the generic code generation of the inherited handler.
            super.handleTag(aTag, aVisitor);
        }
    }

   //==========================================================================
   // Private Methods
   //==========================================================================
    private final static String sAttributeProperty = "property";
    /**
     * Attribute names read from the tag; value is split into positional parameters before the
     * lookup, and mode is mapped to a byte by parseMode.
     */
    private final static String sAttributeValue = "value";
    private final static String sAttributeClassName = "className";
    private final static String sAttributeFormatOutput = "formatOutput";
    private final static String sAttributeMode = "mode";

    /**
     * Performs all relevant validation for this tag and, where possible,
     * generates the inlined version of it.
     * <p>
     * Any messages generated are logged through {@link #addMessage(String)}.
     *
     * @param aTag      the tag to validate
     * @param aVisitor the visitor that is walking the page
     * @return true if the inlined code was generated, false otherwise
     * @throws JSPException if the tag is erroneous in a way that cannot be expressed as a message
     */
    private boolean assembleAndValidate(JSPNode.CustomTag aTag,
                                        JSPGenerator.GenerateVisitor aVisitor)
    throws JSPException
    {
        // Starts true and is only ever set to false, so any single failed check blocks inlining
        // while the remaining checks still run and report their messages.
        boolean inline = true;

        // "scriptless" configuration prevents body content
        if (aTag.getBody() != null && aTag.getBody().size() > 0)
          inline = false;

        // validate className
        String className = aTag.getAttributeVal(sAttributeClassName);
        // Stays null unless className names a class the dictionary defines; the later instance
        // dependency block requires it to be non-null.
        ClassInfo classInfo = null;

        //True if Field Value lookup (getLocalizedTextForString instead of getLocalizedText)
        boolean isFieldValueLookup = true;


        // A className attribute turns this into a class record lookup, which is never inlined;
        // without it the tag is a field value lookup.
        if(className != null)
        {
            //When different than property handling differs a lot
            inline = false;

            //isFieldValueLookup determines which method call to use --
            //  getLocalizedTextForString or getLocalizedText
            isFieldValueLookup = false;

            // A runtime expression cannot be resolved now; clearing className skips both the
            // "class and value" conflict check and the dependency block.
            if(isJSPExpression(className) == true)
            {
                className = null;
                // don't bother validating because we don't know the actual class name at this point
            }
            else if (className.regionMatches(true, 0, "$THIS", 0, "$THIS".length()))
            {
                // The regionMatches test is case-insensitive and checks a prefix, so both "$this"
                // and "$This.Page" are rejected.
                addMessage("lookup tag: $this cannot be used for the className attribute");
                inline = false;
                className = null;
            }
            else
            {
                // Resolves the literal class name through the dictionary; an undefined class is
                // reported and treated as if no class were given.
                classInfo = getAssembler().getDictionary().getClassInfo(className);
                if(classInfo.isUndefined())
                {
                    // The message key and the class name are joined with a tab, the same layout as
                    // the other keyed messages in this method.
                    addMessage("FUAManager-BadClassName\t" + className);
                    inline = false;
                    classInfo = null;
                    className = null;
                }
            }
        }

        // These three values are filled only when the reference resolves in mode 's'; the inlined
        // code paths depend on them.
        String leafProperty = null;
        ClassInfo leafPropertyClass = null;
        ClassInfo startingClass = null;
        ReferenceInformation refInfo = null;

        // Trimmed before resolution so surrounding blanks do not change the reference; a missing
        // attribute stays null and blocks inlining.
        String property = aTag.getAttributeVal(sAttributeProperty);
        if(property != null)
        {
            property = property.trim();
        }
        if(property != null)
        {
            // Only field value lookups try to resolve the property; for class lookups it is kept
            // only for noteProperty at runtime.
            if(isFieldValueLookup == true)
            {
                // Any recognised reference type (a result other than -1) makes the property
                // unusable for a field value lookup, so it is reported and dropped.
                if (getStreamTools().getRefType(property) != -1)
                {
                    // property or {} not allowed
                    addMessage("JSP-NoSymbolInFieldValueLookup\tlookup", property);
                    property = null;
                    //Cannot inline since there is a message
                    inline = false;
                }
                else
                {
                    //The full property info is necessary since this is a field value
                    refInfo = getAssembler().createReferenceInformation(property, 1,
                            getAssembler().getDefinition().getProperty("pySourceStream"));
                    // Mode '?' leaves the reference unresolved, so the text cannot be computed at
                    // generation time.
                    if(refInfo.getMode() == '?')
                    {
                        inline = false;
                    }
                    else if (refInfo.getMode() == 's')
                    {
                        // Drops the first character of the leaf reference; for example a leaf of
                        // ".Status" becomes "Status", the bare field name used as a key below.
                        leafProperty = refInfo.getLeafProperty() == null ? null : refInfo.getLeafProperty().substring(1);
                        leafPropertyClass = refInfo.getClassLeafIsDefinedOn();
                        startingClass = refInfo.getInitialClass();
                        // All three are needed both for the property check and for the generated
                        // code, so any missing one disables inlining.
                        if(leafProperty == null || leafPropertyClass == null || startingClass == null)
                        {
                            inline = false;
                        }
                        else
                        {
                            // If the property cannot be resolved, report it
                            if(collectLightweightPropertyInfo(startingClass, property, leafPropertyClass, leafProperty,
                                                              refInfo.getParentsPageDesc(), true) == null)
                            {
                                // An unresolvable property is reported and cleared, which also
                                // skips noteProperty later.
                                addMessage("lookup tag: " + property + " is not a valid property in the class " + className);
                                inline = false;
                                property = null;
                            }
                        }
                    }
                }
            }
            else
            {
                // Class record lookups are never inlined.
                inline = false;
            }
        }
        else
        {
            // cannot inline if there is no property
            inline = false;
        }

        //Must not be a symbolic reference
        if(refInfo == null)
        {
            // refInfo is set only for field value lookups whose property is a plain reference, so
            // this also covers every class lookup and every rejected property.
            inline = false;
        }

        // validate value
        String val = aTag.getAttributeVal(sAttributeValue);

        // A class lookup picks its record through key tags, so a literal value as well is a
        // conflict; both attributes are dropped.
        if(className != null && val != null)
        {
            addMessage("lookup tag: You may not specify both a class and a value");
            className = null;
            val = null;
            inline = false;
        }

        // A value given as a runtime expression cannot be looked up now; only a literal value can
        // be inlined.
        if(isJSPExpression(val) == true)
        {
            val = null;
            inline = false;
        }

        // While editing, a literal field value lookup records a dependency on the field value rule
        // identified by field name, value and the class the leaf property is defined on.
        if(getAssembler().isEditing() && val != null && isFieldValueLookup == true
                && leafPropertyClass != null && leafProperty != null)
        {
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Obj-FieldValue");
            keys.putString("pyFieldName", leafProperty);
            keys.putString("pyFieldValue", val);
            keys.putString("pyClassName", leafPropertyClass.getClassName());

            // track the dependency
            try
            {
                // A database failure while opening the rule is rethrown as JSPException, so the
                // tag fails instead of being silently generated.
                getAssembler().openRule(keys, false);
            }
            catch (DatabaseException ex)
            {
                throw new JSPException(ex);
            }
        }

        String formatOutput = aTag.getAttributeVal(sAttributeFormatOutput);
        // A runtime expression for formatOutput is not known until runtime, so the generic path
        // must handle it.
        if(isJSPExpression(formatOutput) == true)
        {
            inline = false;
        }
        else if(formatOutput != null )
        {
            // The comparison ignores case; "true" always disables inlining and is reported as an
            // error for field value lookups.
            if(formatOutput.equalsIgnoreCase("true"))
            {
                inline = false;
                if(isFieldValueLookup == true)
                {
                    addMessage("lookup tag: The \"formatOutput\" attribute may not be set to \"true\" with field value lookups");
                }
            }
            else if(!formatOutput.equalsIgnoreCase("false"))
            {
                // Any value other than "true" or "false", in any case, is reported.
                addMessage("lookup tag: Only \"true\" or \"false\" are valid values for formatOutput");
                inline = false;
            }
        }

        // A null mode always means inline is false, so the Byte is non-null whenever the inlined
        // path unboxes it in getLocalizedTextForString.
        Byte mode = null;
        String modeSpec = aTag.getAttributeVal(sAttributeMode);
        if(isJSPExpression(modeSpec) == true)
        {
            mode = null;
            inline = false;
        }
        else
        {
            // A missing mode attribute parses to 1, the same as "normal".
            mode = parseMode(modeSpec);
            if ( mode == null)
            {
                inline = false;
                addMessage("lookup tag: " + modeSpec + " is not recognized as a valid input mode");
            }
        }

        // For class lookups, formatted output is only allowed with mode 1; for example
        // mode="literal" (0) with formatOutput="true" is reported.
        if (isFieldValueLookup == false && formatOutput != null && formatOutput.equalsIgnoreCase("true") && mode != null && mode.byteValue() != 1)
        {
            addMessage("lookup tag: cannot specify format with mode \"" + modeSpec + "\"");
            inline = false;
            mode = null;
        }


        //Add dependency if value and class is specified
        if (isFieldValueLookup == false && getAssembler().isEditing() && classInfo != null)
        {
            // The instance key starts with the class and takes each nested key tag's name and
            // value.
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", classInfo.getClassName());
            // A non-empty body has already disabled inlining at the start, so this loop only
            // serves dependency tracking.
            JSPNode.Nodes children = aTag.getBody();

            boolean missingKeys = false;

            if (children != null)
            {
                for (int childIdx=0; childIdx<children.size(); childIdx++)
                {
                    JSPNode node = children.getNode(childIdx);

                    if (node instanceof JSPNode.CustomTag)
                    {
                        JSPNode.CustomTag keyTag = (JSPNode.CustomTag) node;

                        // Matched on the short tag name; other nested tags are ignored.
                        if (keyTag.getShortName().equals("key"))
                        {
                            String keyName = keyTag.getAttributeVal("name");
                            String keyVal = keyTag.getAttributeVal("value");

                            if(keyName != null && keyVal != null)
                            {
                                keys.put(keyName, keyVal);
                            }
                            else
                            {
                                // A key tag without both name and value, for example one that uses
                                // ref, means the full key is unknown now, so no instance is
                                // opened.
                                missingKeys = true;
                            }
                        }
                    }
                }
            }
            if(!missingKeys)
            {
                 // The instance is opened only during runtime assembly, where it can be recorded
                 // as a dependency.
                 if (getAssembler().isRuntime())
                 {
                    ClipboardPage theInstance = null;
                    try
                    {
                        // A database failure is rethrown as JSPException; a null result simply
                        // records nothing.
                        theInstance = getAssembler().getDatabase().open(keys, true);
                    }
                    catch (DatabaseException ex)
                    {
                        throw new JSPException(ex);
                    }
                    if(theInstance != null)
                    {
                        getAssembler().noteInstanceUsed(theInstance);
                        if (property != null)
                        {
                            // Records the property as read from the looked-up class; property is
                            // null here if it was rejected above.
                            noteProperty(classInfo.getClassName(), property, null);
                        }
                    }
                 }
            }
        }

        if(getAssembler().isEditing())
        {
            // Key tag checks run only while editing, after all attribute checks.
            validateKeys(aTag, isFieldValueLookup);
        }

        // No inlining when it is turned off
        if (noInlining())
          return false;

        // Now, if we can, let=s build the optimized version
        if (getAssembler().isRuntime() && val != null && inline)
        {
            // Reached only at runtime assembly with a literal value and every check passed, so
            // leafPropertyClass, leafProperty and refInfo are set; the emitted comment stays only
            // if a later step returns true.
            getAssembler().addCode("\n/* Field value ")
                          .append(leafPropertyClass.getClassName()).append(" ").append(property)
                          .append(" ").append(StringUtils.escapeIntoJavaString(val))
                          .append(" */\n");

            // Two strategies follow: a leaf on the step page is guarded by a runtime class check,
            // while any other reference is inlined only for a single-level page reference.
            if (refInfo.isLeafOnTheStepPage())
            {
                ClassInfo currentStepPageClass = refInfo.getClassLeafIsDefinedOn();

                // The resolved class must equal the step page class this handler is assembling
                // for; any mismatch stops generation with full context in the exception.
                if(!currentStepPageClass.equals(getCurrentStepPageClass()))
                {
                    throw new IllegalStateException("Unexpected class mismatch. Expected step page class " +
                                                    getCurrentStepPageClass() + " but ref has class " +currentStepPageClass +
                                                    ". Field value is " + leafPropertyClass.getClassName() + "." + property +
                                                    ", val " + val + ". Assembling " + getAssembler().getKeys());
                }

                // Filled by the lookup with which rule produced the text; it then feeds the
                // dependency record and the show-me code.
                RuleDependencyInformation rdiLookup = new RuleDependencyInformationImpl();

                rdiLookup.setPageDescriptorUsedForRuleResolution(refInfo.getParentsPageDesc());

                rdiLookup.setRequestedClassName(currentStepPageClass.getClassName());

                //Get the localized text for the field value
                String result = getLocalizedTextForString(leafProperty,
                        new PositionalParameters("\\t").extractPositionalParameters(val), mode, rdiLookup);

                // We cannot use the optimized path if we found a field value that contains literal { }
                if(result != null && (result.indexOf('{') == -1))
                {

                    // When one rule is identified, the emitted code writes the precomputed text
                    // only if the step page's class matches at runtime, and otherwise runs the
                    // generic code.
                    if(rdiLookup.identifiesSpecificRule())
                    {
                        getAssembler().noteInstanceUsed(rdiLookup);
                        // Emits code shaped like: if(tools.getStepPage() != null &&
                        // "ClassA".equals(tools.getStepPage().getClassName())){ out.write("text");
                        // }else{ ...generic code... }.
                        getAssembler().addCode("if(tools.getStepPage() != null && \"")
                            .append(currentStepPageClass.getClassName()).append("\".equals(tools.getStepPage().getClassName())){\n")
                            .append("out.write(\"")
                            .append(StringUtils.escapeIntoJavaString(result)).append("\");\n")
                            .append("}else{\n");

                         //Call with super, we are wrapping the condition around this code.
                        super.handleTag(aTag, aVisitor);
                        // Closes the else branch opened above, after the inherited handler wrote
                        // the generic code into it.
                        getAssembler().addCode("\n}");

                        // The requested value is set just before generating the show-me code,
                        // which reads it from rdiLookup.
                        rdiLookup.setRequestedFieldValue(val);
                        ShowMeImpl.oFieldValue.generateInlinedShowMe(rdiLookup, getAssembler());

                        return true;
                    }
                    else
                    {
                        //In this case rdiLookup.identifiesSpecificRule() == false , which means we need to know which property/value tuple was used.
                        //We add the field value as a dependency and record the result.
                        StringMap fieldValuekeys = new HashStringMap();
                        // No specific rule was identified, so the dependency is keyed on the base
                        // class with the resolved text as the field value.
                        fieldValuekeys.putString("pxObjClass", "Rule-Obj-FieldValue");
                        fieldValuekeys.putString("pyClassName", "@baseclass");
                        fieldValuekeys.putString("pyFieldName", leafProperty);
                        fieldValuekeys.putString("pyFieldValue", result);
                        //Override the ins key.
                        String pzInsKey = "Rule-Obj-FieldValue @BASECLASS " + " " + leafProperty;
                        // The key text has two spaces before the field name; for leaf "Status" it
                        // is "Rule-Obj-FieldValue @BASECLASS  Status".
                        fieldValuekeys.putString("pzInsKey", pzInsKey);
                        fieldValuekeys.putString("pyRuleSet", "Pega-" + "RULES");
                        fieldValuekeys.putString("pyRuleSetVersion", "01-01-01");

                        // The class definition is needed both for the object class name and for
                        // computing the family name below.
                        ClassDefinition classDef = PREngineProvider.getData().getClass("Rule-Obj-FieldValue");

                        getAssembler().noteInstanceUsed(fieldValuekeys,refInfo.getParentsPageDesc());

                        // This branch writes the text with no runtime class check and no generic
                        // fallback.
                        getAssembler().addCode("out.write(\"")
                            .append(StringUtils.escapeIntoJavaString(result)).append("\");\n");

                        //Add the code for the showme statement
                        rdiLookup.setRequestedObjClass(classDef.getName());

                        rdiLookup.setFamilyName(PREngineProvider.getData().getInstanceName().getFamilyName(classDef, fieldValuekeys));

                        rdiLookup.setRequestedFieldValue(result);
                        rdiLookup.setRequestedProperty(leafProperty);
                        // Resolution for the show-me data uses the assembler's step page and the
                        // current step page class rather than the values set when rdiLookup was
                        // created.
                        rdiLookup.setPageDescriptorUsedForRuleResolution(getAssembler().getStepPage());
                        rdiLookup.setRequestedClassName(getCurrentStepPageClass().getClassName());
                        // Instance key and rule set are blanked, so the show-me code does not
                        // point at one specific rule instance.
                        rdiLookup.setInsKey("");
                        rdiLookup.setRuleSet("");

                        ShowMeImpl.oFieldValue.generateInlinedShowMe(rdiLookup, getAssembler());

                        return true;
                    }
                }
            }
            else
            {
                // Only references with exactly one '.' are inlined here; for "Page.Prop" both
                // indexes are 4, "Prop" returns false, and "A.B.C" falls through to the final
                // return false.
                int nFirstPropSep = property.indexOf('.');
                int nLastPropSep = property.lastIndexOf('.');

                if (nFirstPropSep == -1)
                    return false;

                if(nFirstPropSep == nLastPropSep)
                {
                    //First, we check whether the property reference resolves to a single page. If it does we can inline.
                    PageDescriptor definedClassPage = refInfo.getParentsPageDesc();
                    // Without a parent page descriptor there is no page name for the generated
                    // guard flag.
                    if(definedClassPage == null)
                    {
                        //Could not get parent page
                        return false;
                    }
                    // Names the generated guard variable; for page "Customer" the emitted code
                    // tests mInline_Customer.
                    String pageName = definedClassPage.getPageName();

                    RuleDependencyInformation rdiLookup = new RuleDependencyInformationImpl();

                    rdiLookup.setPageDescriptorUsedForRuleResolution(definedClassPage);

                    rdiLookup.setRequestedClassName(definedClassPage.getClassName());

                    //Get the localized text for the field value
                    String result = getLocalizedTextForString(property,
                            new PositionalParameters("\\t").extractPositionalParameters(val), mode, rdiLookup);

                    // We cannot use the optimized path if we found a field value that contains literal { }
                    if(result != null && (result.indexOf('{') == -1))
                    {

                        if(rdiLookup.identifiesSpecificRule())
                        {
                            getAssembler().noteInstanceUsed(rdiLookup);

                            rdiLookup.setRequestedFieldValue(val);
                            // Emits code shaped like: if (mInline_Customer) { out.write("text");
                            // show-me code } else { generic code }.
                            getAssembler().addCode("if (mInline_").append(pageName).append(") {\n");
                            getAssembler().addCode("\tout.write(\"")
                                .append(StringUtils.escapeIntoJavaString(result)).append("\");\n");

                            //Add the code for the showme statement
                            ShowMeImpl.oFieldValue.generateInlinedShowMe(rdiLookup, getAssembler());

                            getAssembler().addCode("} else {\n");

                             //Call with super, we are wrapping the condition around this code.
                            super.handleTag(aTag, aVisitor);
                            getAssembler().addCode("}\n");

                            // Registers the page name with its class on the assembler, since the
                            // generated branch depends on that page.
                            getAssembler().requirePage(pageName, definedClassPage.getClassName());

                            return true;
                        }
                        else
                        {
                            //In this case rdiLookup.identifiesSpecificRule() == false , which means we need to know which property/value tuple was used.
                            //We add the field value as a dependency and record the result.
                            StringMap fieldValuekeys = new HashStringMap();
                            fieldValuekeys.putString("pxObjClass", "Rule-Obj-FieldValue");
                            fieldValuekeys.putString("pyClassName", "@baseclass");
                            fieldValuekeys.putString("pyFieldName", leafProperty);
                            fieldValuekeys.putString("pyFieldValue", result);
                            //Override the ins key.
                            String pzInsKey = "Rule-Obj-FieldValue @BASECLASS " + " " + leafProperty;
                            fieldValuekeys.putString("pzInsKey", pzInsKey);
                            fieldValuekeys.putString("pyRuleSet", "Pega-" + "RULES");
                            fieldValuekeys.putString("pyRuleSetVersion", "01-01-01");

                            ClassDefinition classDef = PREngineProvider.getData().getClass("Rule-Obj-FieldValue");

                            // Same base-class dependency as on the step page path, but resolved
                            // against the referenced page instead of the step page.
                            getAssembler().noteInstanceUsed(fieldValuekeys,definedClassPage);

                            getAssembler().addCode("if (mInline_").append(pageName).append(") {\n");
                            getAssembler().addCode("\tout.write(\"")
                                .append(StringUtils.escapeIntoJavaString(result)).append("\");\n");

                            //Add the code for the showme statement
                            rdiLookup.setRequestedObjClass(classDef.getName());

                            rdiLookup.setFamilyName(PREngineProvider.getData().getInstanceName().getFamilyName(classDef, fieldValuekeys));

                            rdiLookup.setRequestedFieldValue(result);
                            rdiLookup.setRequestedProperty(leafProperty);
                            rdiLookup.setInsKey("");
                            rdiLookup.setRuleSet("");

                            ShowMeImpl.oFieldValue.generateInlinedShowMe(rdiLookup, getAssembler());

                            getAssembler().addCode("} else {\n");

                             //Call with super, we are wrapping the condition around this code.
                            super.handleTag(aTag, aVisitor);
                            getAssembler().addCode("}\n");

                            getAssembler().requirePage(pageName, definedClassPage.getClassName());

                            return true;
                        }
                    }
                }
            }
        }
        // Reached when not at runtime, with no literal value, with inlining blocked, or when the
        // result is null or contains '{'; handleTag then rejects the buffer and generates generic
        // code.
        return false;
    }

    /**
     * Parses the mode as set in the specifiedMode String
     *
     * @param aSpecifiedMode
     * @return the byte code matching the specification
     *      null if the mode was not recognized
     */
    private Byte parseMode(String aSpecifiedMode)
    {
        // Case-insensitive mapping: a missing mode and "normal" give 1, "literal" gives 0,
        // "javascript" gives 5, and anything else gives null, which the caller reports.
        if(aSpecifiedMode == null)
        {
            return (byte) 1;
        }
        else if(aSpecifiedMode.equalsIgnoreCase("literal"))
        {
            return (byte) 0;
        }
        else if(aSpecifiedMode.equalsIgnoreCase("normal"))
        {
            return (byte) 1;
        }
        else if(aSpecifiedMode.equalsIgnoreCase("javascript"))
        {
            return (byte) 5;
        }
        else
        {
            return null;
        }
    }

    /**
     * Resolves the localized text now through the thread's public API, passing the assembler and
     * rdiLookup so the resolved rule is recorded in it.
     */
    private String getLocalizedTextForString(String aProperty, String aVal, byte aMode, RuleDependencyInformation aRuleInfo)
    {
        PRThread thread = getAssembler().getThread();
        // The thread's public API object is cast to IExecutable, which provides the localized text
        // lookup.
        IExecutable executable = (IExecutable) thread.getPublicAPI();
        return executable.getLocalizedTextForString(aProperty,
                new PositionalParameters("\\t").extractPositionalParameters(aVal), aMode,aRuleInfo, getAssembler());
    }

    //aIsFieldValueLookup : if this is false we require that the key has a value or ref
    private void validateKeys(JSPNode.CustomTag aTag, boolean aIsFieldValueLookup)
    {
        JSPNode.Nodes nodes = aTag.getBody();

        // A tag without a body has no key tags to check.
        if (nodes == null)
            return;

        for (int nodeIdx=0; nodeIdx<nodes.size(); nodeIdx++)
        {
            JSPNode node = nodes.getNode(nodeIdx);

            if (node instanceof JSPNode.CustomTag)
            {
                JSPNode.CustomTag ctag = (JSPNode.CustomTag) node;

                // Matched on the full tag name, while the dependency loop above uses the short
                // name.
                if (ctag.getName().equals("key"))
                {
                    // Key tags belong only to class lookups; one message is enough, so checking
                    // stops at the first key tag.
                    if(aIsFieldValueLookup)
                    {
                        addMessage("key tag: The key tag requires that the lookup tag has a classname attribute specifying the class to lookup");
                        return;
                    }
                    String val = ctag.getAttributeVal("value");
                    String ref = ctag.getAttributeVal("ref");
                    // Exactly one of value and ref must be given; both conflict messages are
                    // independent of the ref check below.
                    if(val == null && ref == null)
                    {
                        addMessage("key tag: One of \"value\" or \"ref\" are required for this tag");
                    }
                    else if(val != null && ref != null)
                    {
                        addMessage("key tag: Only one of \"value\" or \"ref\" can be specified for this tag");
                    }



                    // A ref that is neither a runtime expression, a property nor a reserved word
                    // is reported, and checking stops at the first such key.
                    if((ref != null)
                        && !isJSPExpression(ref)
                        && !isProperty(ref)
                        && !isReserved(ref))
                    {
                        addMessage(
                            "key tag: " + ref + " starts with $, however it is not recognized as a valid reserved word");
                        return;
                    }


                }
            }
        }
    }
}
