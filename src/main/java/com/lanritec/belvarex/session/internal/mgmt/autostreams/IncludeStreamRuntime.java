/*
 * Includes another stream into the stream being generated. emitIncludeStreamReference resolves the
 * name, optionally from a reference. For types other than JSP, it climbs the class hierarchy from
 * the JSP base class to find a class code, maps the type, and chooses an input mode, which can
 * temporarily switch the tools' input state. getStream then builds rule keys from the type and
 * name, adjusts input and show-me settings, appends the included stream to the writer and may run
 * the show-me insert. Both methods change shared state on the tools API and restore it in finally
 * blocks whether or not the include succeeds.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.generator.JSPRuntimeException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;

import java.util.Map;

import javax.servlet.jsp.JspTagException;

public class IncludeStreamRuntime {

    /**
     * Registers the source revision string with the module version registry at class load.
     */
    private static final String VERSION = ModuleVersion
            .register("$Id: IncludeStreamRuntime.java 55345 2013-05-14 13:00:29Z asmith $");

    private static final long serialVersionUID = -1048871165043470679L;

    private static final LogHelper oLog = new LogHelper(IncludeStreamRuntime.class);

    public static void emitIncludeStreamReference(AutoStreamRuntimeImpl aTools, String aName, String aReference,
            String aInputMode, String aType, ParameterPage aParamPage) {
        // A null mInput means keep the current input mode; it becomes NoInput below when input is
        // currently off, before any type-based override.
        String mInput = null;
        boolean mDisableInput = false;
        // Tracks a saved input state: 0 means nothing is saved, 1 means input was enabled, and -1
        // means it was disabled; the finally block restores from it.
        int savedInputState = 0;

        // If aInputMode is not specified then we need to determine if we need to turn the
        // input mode to "NoInput" or leave it as is. On the other hand if aInputMode is specified
        // we need to set and restore input mode if the new input mode is different from the old.
        if (aTools.getToolsAPI().hasInputEnabled() == true) {
            // Do nothing, just leave it as is.
        } else {
            // Turn off Input
            mInput = "NoInput";
        }

        try {

            // A non-null reference replaces aName with the value it resolves to through the tools
            // API.
            if (aReference != null) {
                aName = aTools.getStreamTools().getValue(aReference, aTools.getToolsAPI());
            }

            // JSP includes skip the class lookup and input rules; the name and type pass through
            // unchanged.
            if (!"Rule-Obj-JSP".equalsIgnoreCase(aType)) {
                boolean bContinueSearch = true;
                // A class code of -2 means none was assigned yet; the loop climbs parents until a
                // code is found, @BASECLASS is reached, or the parent is null.
                int classCode = -2;
                EngineClassDefinition.I cdiCurrent = PREngineProvider.getData().getClass(((StreamBuilderTools) aTools.getToolsAPI()).getJspBaseClass());
                while (classCode == -2 && bContinueSearch && cdiCurrent != null) {
                    classCode = aTools.getStreamTools().assignClassCode(cdiCurrent);
                    if (classCode == -2) {
                        // @BASECLASS is the top of the hierarchy, so the search stops there with
                        // classCode still -2; the continue re-tests the loop condition, which is
                        // now false.
                        if (cdiCurrent.getUCName().equals("@BASECLASS")) {
                            bContinueSearch = false;
                            continue;
                        }

                        EngineClassDefinition.I cdiTemp = null;
                        // Classes that use pattern inheritance climb through the pattern parent;
                        // the others climb through the directed parent.
                        if (cdiCurrent.usesPatternInheritance()) {
                            cdiTemp = (EngineClassDefinition.I) cdiCurrent.getPatternParent(); // use the parent
                                                                                               // class if no stream is
                                                                                               // found
                        } else {
                            cdiTemp = (EngineClassDefinition.I) cdiCurrent.getDirectedParent(); // use the parent class
                                                                                                // if no stream is found
                        }
                        cdiCurrent = cdiTemp;
                    }
                }
                // assignType maps the requested type and the found class code, possibly -2, to the
                // type actually used.
                aType = aTools.getStreamTools().assignType(aType, classCode);

                // If the type is Standard, set the input based on if the
                // Edit or Add property is visibile
                if (aType.equalsIgnoreCase("standard") || aType.equalsIgnoreCase("noinput") || aInputMode != null) {

                    // Class codes 0, 1, 2 and 8 share the rules below, and 3 has its own; any
                    // other code leaves mInput as set earlier.
                    switch (classCode) {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                        // If the the current input mode is input enabled then leave it
                        // as is, unless the user has explitly passed in an aInputMode.
                        if ((!"noinput".equalsIgnoreCase(aType) && aTools.getToolsAPI().hasInputEnabled() == true)
                                && aInputMode == null) {
                            // do nothing, just leave as it is.
                        } else if (aInputMode != null) {
                            // An explicit mode of "NoInput" (in any case) turns input off, and any
                            // other value turns it on. For example, with input enabled and mode
                            // "NoInput", savedInputState becomes 1, input is set to false, and the
                            // finally block sets it back to true.
                            boolean state = false;
                            if ("NoInput".equalsIgnoreCase(aInputMode)) {
                                state = false;
                                mInput = "NoInput";
                            } else {
                                state = true;
                                mInput = "InputEnabled";
                            }

                            if (savedInputState == 0) {
                                savedInputState = (aTools.getToolsAPI().hasInputEnabled() ? 1 : -1);
                                aTools.getToolsAPI().setInput(state);
                            } else {
                                throw new PRRuntimeException("saveInputState - two saves in same context");
                            }

                        } else {
                            // Reached for a noinput type, or when input is off with no explicit
                            // mode; getStream then disables input while the stream renders.
                            mInput = "NoInput";
                            mDisableInput = true;
                        }
                        break;
                    case 3:
                        // For class code 3 the choice is: "editable" gives InputEnabled; otherwise
                        // disabled input gives NoInput, mode input gives InputEnabled, and
                        // anything else gives Display.
                        if ("editable".equalsIgnoreCase(aInputMode)) {
                            mInput = "InputEnabled";
                        } else if (!aTools.getToolsAPI().hasInputEnabled()) {
                            mInput = "NoInput";
                        } else if (aTools.getToolsAPI().useModeInput()) {
                            mInput = "InputEnabled";
                        } else {
                            mInput = "Display";
                        }

                        break;
                    default:
                        break;
                    }
                }
            }
            getStream(aTools, aName, aType, mInput, mDisableInput, aParamPage);
        } catch (JspTagException e) {
            // The checked tag exception is rewrapped as an unchecked runtime exception, keeping
            // its message and cause.
            throw new JSPRuntimeException(e.getMessage(), e);
        } finally {
            // Restores input only when this method changed it explicitly; an input change made
            // inside getStream is undone there.
            if (savedInputState != 0) {
                aTools.getToolsAPI().setInput((savedInputState == 1));
                savedInputState = 0;
            }
        }
    }

    private static void getStream(AutoStreamRuntimeImpl aTools, String aName, String aType, String aInput,
            boolean aDisableInput, ParameterPage aParamPage) throws JspTagException {

        // save current values
        boolean previousInputMode = aTools.getToolsAPI().hasInputEnabled();

        // These are saved so the outer finally can restore the including stream's input, edit mode
        // and properties after the include replaces them.
        boolean previousEditMode = aTools.getToolsAPI().hasEditableEnabled();
        Map includingStreamProperties = aTools.getToolsAPI().getStreamProperties();

        // The key map comes from a thread-local factory and is released in the outer finally, so
        // it must not be used after this method returns.
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        StringMap keys = smFactory.acquire();
        try {
            String nameParam = aName;

            keys.putString("pxObjClass", aType);
            if (aType.equals("Rule-Obj-XML")) {
                // The name is split at its first dot, so "Order.Summary" gives stream name Order
                // and XML type Summary; with no dot, only pxObjClass is set.
                int dotIndex = nameParam.indexOf(".");
                if (dotIndex != -1) {
                    keys.putString("pyStreamName", nameParam.substring(0, dotIndex));
                    keys.putString("pyXMLType", nameParam.substring(dotIndex + 1));
                }
            } else if (aType.equals("Rule-Obj-Corr") || aType.equals("Rule-Corr-Fragment")) {
                // Correspondence names are split the same way, with the part after the dot going
                // into pyCorrType.
                int dotIndex = nameParam.indexOf(".");
                if (dotIndex != -1) {
                    keys.putString("pyStreamName", nameParam.substring(0, dotIndex));
                    keys.putString("pyCorrType", nameParam.substring(dotIndex + 1));
                }
            } else {
                String strName;
                // Other types may use a reserved string reference, which is resolved to its value
                // before it becomes the stream name.
                byte stringType = aTools.getStreamTools().isReservedStringRef(nameParam);
                // -1 means the name is not a reserved string reference
                if (stringType == -1) {
                    keys.putString("pyStreamName", nameParam);
                    strName = nameParam;
                } else {
                    strName = aTools.getStreamTools().getStringValue(nameParam, aTools.getToolsAPI(), stringType);
                    keys.putString("pyStreamName", strName);
                }

                if (aType.equalsIgnoreCase("Rule-Obj-FlowAction")) {
                    // Flow actions are also keyed by action name, using the resolved name.
                    keys.putString("pyActionName", strName);
                }
            }

            // The three show-me flags are saved here and restored by the inner finally, even if
            // the include fails.
            boolean prevShowMeInsertEnabled = aTools.getToolsAPI().isShowMeInsertEnabled();
            boolean prevShowMePropertyEnabled = aTools.getToolsAPI().isShowMePropertyEnabled();
            boolean prevShowMeDeclarativesEnabled = aTools.getToolsAPI().isShowMeDeclarativeEnabled();
            if (aTools.getToolsAPI().getStepPage() != null) {
                // The step page's class name is added to the keys only when a step page exists.
                keys.putString("pyClassName", aTools.getToolsAPI().getStepPage().getClassName());
            }

            if (aInput != null) {
                // pzInput is added only when a mode was chosen; a null input leaves the key out.
                keys.putString("pzInput", aInput);
            }

            if (aDisableInput) {
                // Input is turned off while the included stream renders. The outer
                // finally restores the previous input mode.
                aTools.getToolsAPI().setInput(!aDisableInput);
            }

            // For included xml streams no personalization is needed
            if (keys.getString("pxObjClass").equals("Rule-Obj-XML")) {
                // Show-me personalization is turned off for XML includes and restored afterwards.
                aTools.getToolsAPI().enableShowMeProperty(false);
                aTools.getToolsAPI().enableShowMeInsert(false);
                aTools.getToolsAPI().enableShowMeDeclarative(false);
            }

            try {
                IStreamBuilderTools sbTools = (IStreamBuilderTools) aTools.getToolsAPI();
                // When a thread is present, the keys are registered for tampering mitigation under
                // the thread's name before the stream is appended.
                if (aTools.getToolsAPI().getThread() != null) {
                    ((IPRRequestor) aTools.getToolsAPI().getRequestor()).registerStreamForTamperingMitigation(
                            aTools.getToolsAPI().getThread().getName(), keys);
                }
                // The included stream is written into the current writer, keeping its stream
                // properties, with the step page and the caller's parameter page.
                sbTools.appendStreamKeepProperties(keys, aTools.getToolsAPI().getStepPage(), true, aParamPage,
                        sbTools.getWriter());
                Map includedStreamProperties = sbTools.getStreamProperties();
                ShowMe showMeInsert = PREngineProvider.getGen().getShowMeInsert();
                // The included stream's properties are compared with the including stream's to
                // decide whether to run the show-me insert.
                if (showMeInsert.shouldShowMeBePerformed(includingStreamProperties, includedStreamProperties,
                        null, aTools.getToolsAPI())) {
                    showMeInsert.doShowMe(aTools.getToolsAPI(), aTools.getToolsAPI().getActive(),
                            includedStreamProperties, sbTools.getWriter());
                }
            } catch (Exception ex) {
                oLog.error("Received Exception Processing Include", ex);
                // Any failure is logged with its stack trace and rethrown as a tag exception
                // naming the keys; the caller turns that into a runtime exception.
                throw new JspTagException("Exception caught while including " + keys.toString() + ": "
                        + ex.getMessage());
            } finally {
                aTools.getToolsAPI().enableShowMeProperty(prevShowMePropertyEnabled);
                aTools.getToolsAPI().enableShowMeInsert(prevShowMeInsertEnabled);
                aTools.getToolsAPI().enableShowMeDeclarative(prevShowMeDeclarativesEnabled);
            }
        } finally {
            // Runs on every path, returning the including stream's properties, input and edit
            // modes, and handing the key map back to its factory.
            aTools.getToolsAPI().setStreamProperties(includingStreamProperties);
            aTools.getToolsAPI().setInput(previousInputMode);
            aTools.getToolsAPI().setEditable(previousEditMode);
            smFactory.release(keys);
        }
    }

}
