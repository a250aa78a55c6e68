/*
 * Builds the client-side validation markup for a control. The static method first writes the
 * pega_attributes parameter. Then, when a toolkit is active and client validation is switched on,
 * it joins the edit validator, the lowercased string type and the control's own validator into a
 * comma list, emits it as a validationType attribute and can add required-when data attributes.
 * invoke unpacks an argument array into that method. Two helpers it uses are linked lazily through
 * a bootstrap method handle, and each link, or the LinkageError it raised, is cached once in a
 * shared three-slot atomic array that later calls reuse.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.jsptags.WhenTag;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzAddClientValidation_080301_2535531563055607225 extends pega_uiengine_pzcontrol implements Function
{

    // Static log and error reporting helpers
    private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


    // invocation method of this function
    @Override
    public Object invoke(Object[] aArgs)  throws Exception
    {
        // aArgs must hold at least five elements in the order toolkit, pyOnInput, pyEditValidate,
        // pyStringType, validationString; a shorter array raises ArrayIndexOutOfBoundsException
        // and a wrong element type raises ClassCastException.
        pzAddClientValidation08_03_01((StreamBuilderToolKit) aArgs[0], (String) aArgs[1],
                                          (String) aArgs[2], (String) aArgs[3], (String) aArgs[4]);
        return null;
    }


    /* --------------------- Static Implementation --------------------------------- */

    /**
     * Function to determine validation attribute for a PegaControl
     * @param pyOnInput  Input string containing validations from pyOnInput
     * @param pyEditValidate Input string containing validations from pyEditValidate
     * @param pyStringType    Static validation string based on pyStringType or control type
     * @param validationString validation string from control
     */
  
    public static final void pzAddClientValidation08_03_01(StreamBuilderToolKit tools, String pyOnInput, String pyEditValidate, String pyStringType, String validationString)
    {

        // The pega_attributes value is written on every call, even when no active toolkit lets the
        // rest run.
        tools.appendString(tools.getParamValue("pega_attributes"));

        
        boolean bAddedValidationType = false;  
        boolean accessibleDateDD = false; 
        // A type such as AccDate (longer than three characters, prefix Acc) becomes Date and sets
        // accessibleDateDD, which later strips required; a bare Acc of exactly three characters is
        // left untouched.
        if (pyStringType != null && pyStringType.length() > 3 && "Acc".equals(pyStringType.substring(0, 3)))
        {
            pyStringType = pyStringType.substring(3);
            accessibleDateDD = true; 
        }
        
        // When getActive returns null, nothing after the pega_attributes value is written.
        if (tools.getActive() != null)
        {
            // Start with empty memory efficient builder
            StringBuilder validationAttr = StringBuilderFactory.acquire();
            // Client validation is built if any one source says so: the offline-template check,
            // the bClientValidation save value, or the PVClientVal or TreeGridClientVal parameters
            // equal to true.
            if (isForOfflineTemplate() || "true".equals(tools.getSaveValue("bClientValidation")) || "true".equals(tools.getParamValue("PVClientVal")) || "true".equals(tools.getParamValue("TreeGridClientVal")))
            {
                // Prefer the linked validation method to the base type
                if ("".equals(pyOnInput))
                {                   
                    if (!"".equals(pyEditValidate))
                    {
                        validationAttr.append(pyEditValidate);
                        bAddedValidationType = true;
                    }
                   
                    // A text type adds nothing, and any other type is appended in lowercase; with
                    // pyEditValidate required and type Date the list becomes required,date.
                    if (!"text".equalsIgnoreCase(pyStringType))
                    {
                        // The flag places a comma only when something already precedes, so the
                        // list never starts with a separator.
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        else
                        {
                            bAddedValidationType = true;
                        }                        
                        validationAttr.append(pyStringType.toLowerCase());
                        
                    }                   
                                        
                    // Insert Control defined validator if present
                    if (!"".equals(validationString))
                    {
                        if (bAddedValidationType)
                        {
                            validationAttr.append(",");
                        }
                        else
                        {
                            bAddedValidationType = true;
                        }                        

                        validationAttr.append(validationString);                        
                    }
                }
                else
                {
                    // Skip type validation when the pyDisableEditInputValidate setting is true
                    String disableClientValidate = tools.getSystemSettings().getDynamic("Pega-UIEngine", "pyDisableEditInputValidate");
                    
                    // With a non-empty pyOnInput, pyEditValidate is never included; only the type
                    // and the control validator are added, and only while the dynamic setting is
                    // absent or not exactly true.
                    if (disableClientValidate == null || !disableClientValidate.equals("true"))
                    {           

                        if (!"text".equalsIgnoreCase(pyStringType))
                        {
                            if (bAddedValidationType)
                            {
                                validationAttr.append(",");
                            }
                            else
                            {
                                bAddedValidationType = true;
                            }                            
                            validationAttr.append(pyStringType.toLowerCase());                          
                        }                       
                                            
                        // Insert Control defined validator if present
                        if (!"".equals(validationString))
                        {
                            // The flag is not updated here because nothing is appended after the
                            // control validator.
                            if (bAddedValidationType)
                            {
                                validationAttr.append(",");
                            }                                      
                            
                            validationAttr.append(validationString);
                        }
                        
                    }
                    
                }
            }
            
            // An empty list emits no attribute, and its builder goes back through release; the
            // non-empty path hands the builder to exchangeForString instead.
            if (validationAttr.length() > 0)
            {
                String validationAttrStr = StringBuilderFactory.exchangeForString(validationAttr);
                String requiredWhen = tools.getParamValue("REQUIRED_WHEN");
                String requiredWhenROC = tools.getParamValue("REQUIRED_WHEN_ROC");
                boolean genReqWhen = false; 
                boolean keep = true;
                // REQUIRED_WHEN values of empty, always or the text null leave the list as built.
                // never forces keep to false. Any other value is treated as a when-rule name
                // evaluated against the toolkit, and its result becomes keep.
                if (!"".equals(requiredWhen) && !"always".equals(requiredWhen) && !"null".equals(requiredWhen))
                {
                    if ("never".equals(requiredWhen)) 
                        keep = false; 
                    else 
                    {
                        genReqWhen = true;
                        StringMap whenKeys = new HashStringMap();
                        whenKeys.putString("pyBlockName", requiredWhen);
                        if (!WhenTag.evaluateWhen((PegaStreamAPI) tools, requiredWhen, null, false))
                            keep = false;
                    }
                    
                    // When the requirement is dropped and REQUIRED_WHEN_ROC is not true, every
                    // occurrence of required is cut out of the text, so required,date becomes
                    // ,date.
                    if (!keep && !"true".equals(requiredWhenROC)) {
                        
                        validationAttrStr = validationAttrStr.replace("required", ""); 
                        
                    }
                }   
                
                // Accessible types lose required unconditionally, even when the when-rule kept it.
                if (accessibleDateDD) {                
                    validationAttrStr = validationAttrStr.replace("required", ""); 
                }
                
                String validationType = new StringBuilder(" validationType='").append(validationAttrStr).append("'").toString();
                tools.appendFormatted(validationType, (byte) 0);     
                
                // Only when a real when-rule was evaluated and REQUIRED_WHEN_ROC is true: required
                // stays in validationType, and data attributes carry keep, the rule name and the
                // properties from getClientWhenProperties.
                if (genReqWhen && "true".equals(requiredWhenROC)) 
                {
                    String strRQWP = getClientWhenProperties(requiredWhen);
                    // Double quotes in the rule name become single quotes so they cannot close the
                    // double-quoted attribute value.
                    String reqWhenAttr = new StringBuilder(" data-required=\"").append(keep).append("\" data-required-when = \"").append(requiredWhen.replace('"', '\'')).append("\" data-required-when-props = \"").append(strRQWP).append("\" ").toString();
                    tools.appendFormatted(reqWhenAttr, (byte) 0);     
                
                }
                
               
            }
            else
            {
                StringBuilderFactory.release(validationAttr);
            }           
        
        }
    }


    /* --------------------- Versioning Implementation --------------------------------- */

    // Metadata of this function rule
    private static final String[] pzMetadataString = {
            "pzAddClientValidation", "RULE-UTILITY-FUNCTION PZCONTROL PZADDCLIENTVALIDATION #20190516T021112.900 GMT", "08-03-01",
            "20190516T021112.900 GMT", "Pega-UIEngine", "Final"};

    /**
     * Returns the metadata of this function rule
     */
        
    @Override
    public final String[] pzGetMetaData()
    {
        // Returns the shared array itself, so a caller writing into it changes the metadata seen
        // by every later call.
        return pzMetadataString;
    }

    /**
     * Provides rulesets and versions in order to resolve original rule when unqualified rule name/class
     * unmatched in rulesets/versions
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Index 4 holds the ruleset name and index 2 the version, returned in that order in a
        // fresh array.
        return new String[] {pzMetadataString[4], pzMetadataString[2]};
    }
    /**
     * Uses slot 0: the first call links a ()boolean call site through the bootstrap handle, and a
     * LinkageError from linking is stored in the slot instead, so every later call rethrows that
     * same error rather than retrying.
     */
    private static boolean isForOfflineTemplate() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzIsForOfflineTemplate", booleanNoArgsType(), "pega_uiengine_offlinesupport", "pzIsForOfflineTemplate--()"), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call type to match ()boolean exactly, which the boolean cast
            // supplies.
            return (boolean)((CallSite)linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass always throws, rethrowing any throwable unchanged, so the throw on its result
            // only lets the method end without returning a value.
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Slot 1 caches the handle for the static linkFunction shared by both linked helpers; a
     * reflective failure is turned into a LinkageError by failure, so the slot holds either a
     * handle or an error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch(ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch(LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Describes (Lookup, String, MethodType, Object[]) returning CallSite; findStatic throws
     * NoSuchMethodException unless linkFunction has exactly this signature.
     */
    private static MethodType linkFunctionType() {
        Class<?> cStr = String.class;
        Class<?> cObjArr = Object[].class;
        Class<?> cSite = CallSite.class;
        Class<?> cLook = MethodHandles.Lookup.class;
        Class<?>[] cs = new Class<?>[] {
            cLook,
            cStr,
            MethodType.class,
            cObjArr,
        };
        return MethodType.methodType(cSite, cs);
    }
    /**
     * An empty parameter array yields the type ()boolean.
     */
    private static MethodType booleanNoArgsType() {
        Class<?> cBool = boolean.class;
        Class<?>[] cs = new Class<?>[] {
        };
        return MethodType.methodType(cBool, cs);
    }
    /**
     * Same lazy pattern in slot 2 with type (String)String; it is reached only when
     * REQUIRED_WHEN_ROC is true and a when-rule was named.
     */
    private static String getClientWhenProperties(String arg0) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "GetClientWhenProperties", stringToStringType(), "pega_uiengine_harness", "GetClientWhenProperties--(String)"), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static MethodType stringToStringType() {
        Class<?> cStr = String.class;
        Class<?>[] cs = new Class<?>[] {
            cStr,
        };
        return MethodType.methodType(cStr, cs);
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking it, one
     * per slot of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots: 0 the offline-template call site, 1 the bootstrap handle, 2 the
         * client-when-properties call site.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int index, Object site, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link at once the
            // later result is discarded and both return the first stored cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(site, error));
            return cells.get(index);
        }
        Object get() {
            // A failed link keeps failing with the original error on every use.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name, type, library and signature; args[2] is the requested
                // MethodType, compared with the target type so a mismatch fails here instead of at
                // invokeExact.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and Lookup first; its result
                // is passed through an identity handle for the class in args[2], which converts it
                // to that type.
                if ((bootstrap.type().parameterCount() < 2) || !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is reused directly; otherwise the exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError.
            if ((e.getCause() instanceof LinkageError)) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if ((e instanceof IllegalAccessException)) {
                err = new IllegalAccessError(e.getMessage());
            }
            if ((e instanceof NoSuchMethodException)) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if ((e instanceof NoSuchFieldException)) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the wrapped exception's own cause when it has one, else the exception
            // itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked generic cast lets any throwable, checked ones included, leave a method
            // that declares none; pass never returns normally.
            throw (T)t;
        }
    }
}
