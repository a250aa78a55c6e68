/*
 * Writes one configured value into a JSON object, either directly at runtime or, when an assembler
 * is supplied, by emitting equivalent source text into the assembler inside a "{ ... }" block.
 * invoke unpacks ten positional arguments and calls the static worker, which first asks a library
 * isLiteral function whether the value is a literal. Literals go into json with quotes stripped,
 * while property, parameter and grid row-action references go into propRefJSON. The nested Linkage
 * class lazily links those library calls through method handles and caches each result, or its
 * linking error, in a shared three-slot array.
 */
package com.belvarex.generated;

import com.google.gson.JsonObject;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 *
 * Summary: This function takes a property name and property value and appends it to an json object.
 *
 * JComments: If this is a compose at runtime, we will append to the Json, otherwise,
 * if it is compose at assembly time, we will generate code to achieve that purpose
**/

/**
 * Generated Function:  pzActionAppendJsonValue
 */
public class pzActionAppendJsonValue_080301__3518603449605605739 extends pega_uiengine_pzcontrol  implements com.lanritec.belvarex.pub.runtime.Function {


    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_uiengine_pzcontrol.class);


    /**
    * @{inheritDoc}
    */
    @SuppressWarnings("unused")
    public Object invoke(Object[] aArgs) throws Exception {

    // Arguments are read by fixed position; the three Boolean values are unboxed when passed to
    // the worker, so a null there throws NullPointerException before any work is done.
    String tmp_param_1 = (String)aArgs[0];
    String tmp_param_2 = (String)aArgs[1];
    JsonObject tmp_param_3 = (JsonObject)aArgs[2];
    JsonObject tmp_param_4 = (JsonObject)aArgs[3];
    com.lanritec.belvarex.pub.clipboard.ClipboardPage tmp_param_5 = (com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[4];
    Boolean tmp_param_6 = (Boolean)aArgs[5];
    Boolean tmp_param_7 = (Boolean)aArgs[6];
    java.util.List tmp_param_8 = (java.util.List)aArgs[7];
    Boolean tmp_param_9 = (Boolean)aArgs[8];
    com.lanritec.belvarex.pub.generator.FirstUseAssembler tmp_param_10 = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aArgs[9];
    pzActionAppendJsonValue08_03_01(tmp_param_1,tmp_param_2,tmp_param_3,tmp_param_4,tmp_param_5,tmp_param_6,tmp_param_7,tmp_param_8,tmp_param_9,tmp_param_10);

        return null;
    }

    public final static void pzActionAppendJsonValue08_03_01(
            String configValue,
            String configName,
            com.google.gson.JsonObject json,
            com.google.gson.JsonObject propRefJSON,
            com.lanritec.belvarex.pub.clipboard.ClipboardPage cellPage,
            boolean bIsGrid,
            boolean bIsRowAction,
            java.util.List propRefList,
            boolean isUsedInClient,
            com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler
            )
            {

        com.lanritec.belvarex.pub.context.PRThread thrHandle  = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        com.lanritec.belvarex.pub.runtime.PublicAPI thrTools = thrHandle.getPublicAPI();
        // Stays true only when no assembler is given; every later branch uses it to choose between
        // writing to the JSON objects now and emitting code that does so later.
        boolean bIsRTOnly = true;
        
        com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit tools = null;

        if (assembler != null) {
            bIsRTOnly = false;
            //code generation at assembly time
            assembler.addCode("{");
        } else {
            // Only the runtime path needs the stream toolkit view of the public API; the cast
            // fails with ClassCastException if the API object is not one.
            tools = (com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit)thrTools;
        }

        if (isLiteral(configValue) == false) {

            // Property references are checked only while assembling, and only when the bDesignMode
            // parameter is exactly the string "true".
            if (!bIsRTOnly) { //compose function only during compose at assembly
                //only during design mode, validate the property reference
                if ("true".equals(thrTools.getParamValue("bDesignMode"))) {
                    pzValidatePropRef(configValue, cellPage, thrTools);
                }
            }

            if (bIsRowAction) {

                if (bIsRTOnly) {
                    propRefJSON.addProperty(configName, pzGridActionTokenizer(configValue, propRefList));
                } else {
                    String gridActionToken = pzGridActionTokenizer(configValue, propRefList);
                    // An empty token falls back to the check below: a value such as "Page.Prop"
                    // (no leading dot, but containing one) gets a delimited token call, while
                    // ".Prop" or "Prop" emits nothing for this name.
                    if (!gridActionToken.equals("")) {
                        assembler.addCode("propRefJSON.addProperty(\"" + configName + "\","
                            + " \"" + gridActionToken + "\""
                            + ");");
                    } else {
                        if (!configValue.startsWith(".") && configValue.contains(".")) {
                            String tokenSplSymbolsStart = "#~";
                            String tokenSplSymbolsEnd = "~#";
                            String strConfigValue =  configValue;
                            assembler.addCode("propRefJSON.addProperty(\"" + configName + "\",\"" +
                            tokenSplSymbolsStart + "\"+pzAuto.getUIComponentRuntime().generateActionToken(\""+strConfigValue+"\")+\""+tokenSplSymbolsEnd + "\");"
                            );
                        }
                    }


                }

            } else if ((configValue.toLowerCase().startsWith("param."))) {

                if (bIsRTOnly) {
                    // Resolves the reference to a token through the UI component runtime, reads
                    // the parameter of that name from the thread's API, and URL-encodes the result
                    // through the linked pzURLEncodeString call.
                    propRefJSON.addProperty(configName, encodeUrlValue(thrTools.getParamValue(((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)(thrTools)).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken(configValue))));
                } else {
                    // The emitted statement repeats the runtime lookup, and it names tools and
                    // pzAuto, so it only works where those names are in scope in the assembled
                    // code.
                    assembler.addCode("propRefJSON.addProperty(\"" + configName
                            + "\",pega_uiengine_pzcontrol.pzURLEncodeString(tools.getParamValue(pzAuto.getUIComponentRuntime().generateActionToken(\"" + configValue + "\"))));"
                            );
                }

            } else {
                // Reference
                String tokenSplSymbolsStart = "#~";
                String tokenSplSymbolsEnd = "~#";
                
                // Client-side use swaps the delimiters, so ".Name" becomes "^~.Name~^" instead of
                // "#~.Name~#".
                if (isUsedInClient) {
                    tokenSplSymbolsStart = "^~";
                    tokenSplSymbolsEnd = "~^";
                }
                // Each reference is recorded once, in the order it is first seen, whichever mode
                // is running.
                if (!propRefList.contains(configValue)) {
                    propRefList.add(configValue);
                }

                if (bIsRTOnly) {
                    // A grid value that starts with a dot is kept as written between the
                    // delimiters; for example ".pyLabel" is stored as "#~.pyLabel~#".
                    if (bIsGrid && configValue.startsWith(".")) {
                        propRefJSON.addProperty(configName, tokenSplSymbolsStart + configValue + tokenSplSymbolsEnd);
                    } else {
                        try {
                            propRefJSON.addProperty(configName, tokenSplSymbolsStart + ((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)(thrTools)).getAutoStreamRuntime().getUIComponentRuntime().generateActionToken (configValue) + tokenSplSymbolsEnd);
                        } catch (Exception userError) {
                            // If token generation throws, the raw reference is stored without
                            // delimiters, so the value is still written.
                            propRefJSON.addProperty(configName, configValue);
                        }
                    }
                } else {
                    assembler.addCode(
                            "propRefJSON.addProperty(\"" + configName + "\",\"" +
                            tokenSplSymbolsStart + "\"+pzAuto.getUIComponentRuntime().generateActionToken(\""+configValue+"\")+\""+tokenSplSymbolsEnd + "\");"
                            );
                }
            }

        } else {
            //Strip the quotes around a quoted literal value
            if (configValue.length() > 0 && ((configValue.trim().startsWith("\"") && configValue.trim().endsWith("\"")) || (configValue.trim().startsWith("'") && configValue.trim().endsWith("'")))) {
                String trimmedValue = configValue.trim();
                // For example, '  "abc" ' trims to "abc" in quotes and becomes abc; a lone quote
                // character matches both tests and becomes the empty string. An unquoted literal
                // keeps its surrounding whitespace.
                configValue = trimmedValue.length() > 1 ? trimmedValue.substring(1, trimmedValue.length() - 1) : "";
            }

            if (bIsRTOnly) {
                json.addProperty(configName, configValue);
            } else {

                // escapeJava keeps quotes and backslashes in the literal from breaking the string
                // literal in the emitted line; the emitted statement writes to jObject, which must
                // be in scope in the assembled code.
                assembler.addCode("jObject.addProperty(\"" + configName + "\", \"" + org.apache.commons.lang.StringEscapeUtils.escapeJava(configValue) + "\");");
            }
        }

        // Closes the block opened when the assembler was detected, so every assembly call emits a
        // balanced pair of braces.
        if (!bIsRTOnly) {
            assembler.addCode("}");
        }

    }


    /**   Keeps the ruleset and version information.
     */
    private static final String[] pzMetadataString = new String[]{
            "pzActionAppendJsonValue",                                  // Rule name
            "RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDJSONVALUE--(STRING8F901A9DF674B9184A2C782BF6532117 #20190219T093521.972 GMT",  // Instance ID
            "08-03-01",                                                   // Ruleset version name
            "20190219T093521.972 GMT",                                       // Date/Time
            "Pega-UIEngine",                      // Ruleset
            "Final"};                                                  // Ruleset version status

    /**
    * @return the meta data.
    */
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
    * @return the ruleset and the ruleset version name.
    */
    public static String[] getRuleSetForUnqualifiedVersion() {
        // Index 4 holds the ruleset and index 2 the ruleset version name, going by the table
        // above.
        String[] ruleSetInfo = new String[2];
        ruleSetInfo[0] = pzMetadataString[4];
        ruleSetInfo[1] = pzMetadataString[2];
        return ruleSetInfo;
    }

    private static boolean isLiteral(String value){
        // Slot 0 caches the isLiteral call site; the first call links it and later calls reuse it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links by name and method type, followed by the two identifying strings the link
                // function expects for the target.
                linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", MethodType.methodType(boolean.class, String.class), "pega_rules_string","isLiteral--(String)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to be exactly (String)boolean; Linkage.site
            // already checked that the target has the requested type.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            // Rethrows whatever the linked function threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkFunctionHandle(){
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up the static linkFunction(Lookup, String, MethodType, Object[]) returning
                // CallSite; it is stored in slot 1 and shared by both linked calls.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class })), null);
            } catch (ReflectiveOperationException reflectionError) {
                // Reflection failures are turned into the matching LinkageError, so callers only
                // ever see errors from this step.
                linked = Linkage.keep(1, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String encodeUrlValue(String url){
        // Slot 2 caches the URL-encoding call site, linked the same way as isLiteral.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzURLEncodeString", MethodType.methodType(String.class, String.class), "pega_uiengine_pzcontrol","pzURLEncodeString--(String)"), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(url);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches linked call sites and method handles, or the error raised while linking them.
     */
    private static final class Linkage {

      /**
       * One slot each for isLiteral, the link function handle and the URL-encoding call.
       */
      static final AtomicReferenceArray<Linkage> cells = //
              new AtomicReferenceArray<>(3);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error){
          // Only the first value stored in a slot is kept; a thread that loses the race gets back
          // the winner's entry, so all callers share one result.
          cells.compareAndSet(index, null, new Linkage(value, error));
          return cells.get(index);
      }

      /**
       * A cached error is rethrown on every later call, so a failed link fails the same way each
       * time and is never retried.
       */
      Object get() {
          if(error != null){
          throw error;
          }else{
          return value;
          }
      }

      static Object site(java.lang.invoke.MethodHandle lf, Object... args) {
          try {
              // Extra arguments after the link function handle are passed in order: lookup, name,
              // method type, then the identifying strings.
              Object callSite = lf.invokeWithArguments(args);
              if (!(callSite instanceof java.lang.invoke.CallSite))
              throw new ClassCastException();
              // args[2] is the requested method type; a target of any other type is rejected here
              // rather than failing later at invokeExact.
              if(!((java.lang.invoke.CallSite)callSite).getTarget().type().equals(args[2]))
              throw new java.lang.invoke.WrongMethodTypeException();
              return callSite;
          } catch (java.lang.Error e) {
              throw e;
          } catch (java.lang.Throwable t) {
              // Errors pass through unchanged, while any other throwable is wrapped so callers see
              // a LinkageError subtype.
              throw new java.lang.BootstrapMethodError(t);
          }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
          throw (T) t;
      }

      static Object constant(java.lang.invoke.MethodHandle lf, Object... args) {
          try {
              // Requires at least two parameters with a Lookup first; otherwise it fails before
              // invoking anything.
              if (lf.type().parameterCount() < 2 || lf.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class )
              throw new java.lang.BootstrapMethodError();
              // The identity handle for the class in args[2] passes the linked value through,
              // converting it to that type.
              return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(lf.invokeWithArguments(args));
          } catch (java.lang.Error e) {
              throw e;
          } catch (java.lang.Throwable t) {
              throw new java.lang.BootstrapMethodError(t);
          }
      }

      static LinkageError failure(ReflectiveOperationException exception){
          LinkageError error;
          // A LinkageError cause is returned as is. Otherwise the error type follows the
          // exception: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
          // IncompatibleClassChangeError for any other kind.
          if(exception.getCause() instanceof LinkageError){
            error = (LinkageError) exception.getCause();
          } else { 
            error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException){
              error = new IllegalAccessError(exception.getMessage());
            }
            if(exception instanceof NoSuchMethodException){
              error = new NoSuchMethodError(exception.getMessage());
            }
            if(exception instanceof NoSuchFieldException){
              error = new NoSuchFieldError(exception.getMessage());
            }     
            // The cause is the original exception's cause when it has one, else the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());   
          }
          return error;
      } 
    }        
}
