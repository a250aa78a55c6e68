/*
 * Classifies a text expression as a String, number, date or boolean and resolves its value. The
 * value goes into outputArray[0], the type name goes into outputArray[1], and the method returns
 * false when a referenced property is absent. Quoted literals are unquoted, input starting with
 * '=' is split on '+' with each piece resolved through EvaluateExpression and concatenated, and
 * dotted references are read from the parameter page, the primary page or the step page. Remaining
 * literals are typed by their pattern. unquote, isDouble and isInteger hold no logic of their own:
 * each resolves a named library function through IdyLibraryCallLinkageHandler and invokes the
 * resulting call site, with CallSiteLinkage keeping either the site or the linking error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EvaluateExpression_080101__7814396193045062892 extends pega_rules_decision implements Function
{

    private static final LogHelper oLog = new LogHelper(pega_rules_decision.class);

    
    /**
     * Arguments are positional: PublicAPI, step page, input text, then a two-slot output array.
     * The boolean result is boxed for the Function interface.
     */
    public Object invoke(Object[] aoArgs) throws Exception
    {
        boolean pzReturnValue = EvaluateExpression08_01_01((PublicAPI)aoArgs[0], (ClipboardPage)aoArgs[1], (String)aoArgs[2], (String[])aoArgs[3]);
        return pzReturnValue;
    }

    public static final boolean EvaluateExpression08_01_01(PublicAPI tools, ClipboardPage myStepPage, String input, String[] outputArray) {
   // A null tools falls back to the current thread's PublicAPI. It stays null if no thread is
   // registered, and the param. and primary. branches then throw PRRuntimeError.
   if (tools == null)
   {
      PRThread thisThread = ThreadContainer.get();
      if (thisThread != null)
         tools = thisThread.getPublicAPI() ;
   }
   String expType = "String";
   String expValue = input;
   boolean retval = true;
   // input must be non-null, since length() and charAt are called on it. Empty input resolves to
   // "" of type String.
   if (input.length() == 0) {
      expValue = "";
   } else if (input.charAt(0) == '"') {
      expValue = unquote(expValue);
   } else if (input.charAt(0) == '=') {
      StringBuffer expressionBuf = new StringBuffer();
      StringTokenizer parts = new StringTokenizer(input.substring(1), "+");
      while (parts.hasMoreTokens()) {
         String piece = parts.nextToken().trim();
         String pieceInfo[] = new String[2];
         // A failing piece makes the overall result false, but the loop still appends its value
         // and continues with the remaining pieces.
         if (!EvaluateExpression(tools, myStepPage, piece, pieceInfo))
            retval = false;
         if (pieceInfo[1].equals("date")) {
            /* Date support - reformat date pieces for display */
            boolean bDateParseGood = true;
            String strDateValue = null;
            try {
               // A date piece is re-rendered in the datetime_4yshort format. The original piece
               // text is kept if parsing throws InvalidValueException, returns null, or formatting
               // yields an empty string.
               Date dtValue = PRDateFormat.parseAsDateTime(null, null, null,pieceInfo[0]);
               if (dtValue != null) {
                  strDateValue = PRDateFormat.format(null, null, "\tdatetime_4yshort", dtValue);
               }
            }
            catch(InvalidValueException e)
            {
               bDateParseGood = false;
            }

            if (bDateParseGood && strDateValue != null && !strDateValue.equals(""))
               pieceInfo[0] = strDateValue;
         }
         expressionBuf.append(pieceInfo[0]);
      }
      expValue = expressionBuf.toString();

   } else if (input.indexOf(".") > -1) {

      // Might be param or primary
      if (input.toLowerCase().startsWith("param.")) {
         // The prefix is matched case-insensitively but the remainder keeps its case, so
         // "Param.CaseID" looks up "CaseID". The 6 is the length of "param.".
         input = input.substring(6);
         if (tools == null)
            throw new PRRuntimeError("Can't get a PublicAPI reference."); 
         expValue = tools.getParamValue(input);
      } else if (input.toLowerCase().startsWith("primary.")) {
         // The 8 is the length of "primary.". The remainder is looked up on the primary page of
         // tools.
         input = input.substring(8);
         ClipboardProperty leftProp;
         try {
            if (tools == null)
               throw new PRRuntimeError("Can't get a PublicAPI reference.");

            leftProp = tools.getPrimaryPage().getIfPresent(input);
         }
         catch (InvalidReferenceException e) {
            // An invalid reference is not an error here. The worst step status is backed out, and
            // the raw reference text is returned as a String with true.
            tools.getStepStatus().backoutWorst();
            outputArray[0] = input;
            outputArray[1] = expType;
            return true;
         }
         // An absent property yields an empty value of type String and a false result.
         if (leftProp == null) {
            outputArray[0] = "";
            outputArray[1] = expType;
            return false;
         }
 
         expValue = leftProp.toString();
         // Type letters M and D map to date, N, R and A map to number, S maps to boolean, and any
         // other letter leaves the type as String.
         char pType = leftProp.getType();
         if (pType == 'M' || pType == 'D') {
            expType = "date";
         } else if (pType == 'N' || pType == 'R' || pType == 'A') {
            expType = "number";
         } else if (pType == 'S') {
            expType = "boolean";
         }

      } else {
         // Dotted text that is a decimal literal such as "3.5" is kept as a number. Only other
         // dotted text is looked up on myStepPage, which must then be non-null.
         if (isDouble(input)) {
            expType = "number";
         } else {
            ClipboardProperty leftProp;
            try {
               leftProp = myStepPage.getIfPresent(input);
            }
            catch (InvalidReferenceException e) {
               // The same backout as the primary branch is used, falling back to the thread's step
               // status when no PublicAPI was found.
               if (tools != null)
                  tools.getStepStatus().backoutWorst();
               else
                  ThreadContainer.get().getStepStatus().backoutWorst();

               outputArray[0] = input;
               outputArray[1] = expType;
               return true;
            }

            if (leftProp == null) {
               outputArray[0] = "";
               outputArray[1] = expType;
               return false;
            }

            expValue = leftProp.toString();
            char pType = leftProp.getType();
            if (pType == 'M' || pType == 'D') {
               expType = "date";
            } else if (pType == 'N' || pType == 'R'  || pType == 'A') {
               expType = "number";
            } else if (pType == 'S') {
               expType = "boolean";
            }
         }

      }
   } else if (input.equalsIgnoreCase("true") || input.equalsIgnoreCase("false")) {
      expType = "boolean";
   } else if (isInteger(input)) {
      expType = "number";
   } else if (input.indexOf("/") > -1) {
      // Try it as a date if it contains a slash
      expType = "date";
      try {
         
         if (tools != null) {
            java.util.Date inputDate = new java.util.Date(tools.getDateTimeUtils().parseDateString(input));
            expValue = tools.getDateTimeUtils().formatDateStamp(inputDate);
         } else {
            java.util.Date inputDate = new java.util.Date(ThreadContainer.get().getDateTimeUtils().parseDateString(input));
            expValue = ThreadContainer.get().getDateTimeUtils().formatDateStamp(inputDate);
         }
      } catch (IllegalArgumentException iae) {
         expType = "String";
      } catch (InvalidValueException ive) {
         expType = "String";
      }
   }

   // Reached by every branch that has no early return, so both output slots are always written on
   // those paths.
   outputArray[0] = expValue;
   outputArray[1] = expType;
   
   return retval;
   }

    /**
     * getRuleSetForUnqualifiedVersion reads entries 2 and 4 of this array, so their positions must
     * stay fixed.
     */
    private static final String[] pzMetadataString = {"EvaluateExpression","RULE-UTILITY-FUNCTION DECISION EVALUATEEXPRESSION #20180713T131434.678 GMT","08-01-01","20180713T131434.678 GMT","Pega-RULES","Yes"};

    /**
     * Returns the shared static array itself, not a copy.
     */
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    /**
     * Builds a new two-element array on each call, holding metadata entry 4 followed by entry 2.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4],pzMetadataString[2]};
    }

    // Library calls are linked lazily through IdyLibraryCallLinkageHandler and cached per cell
    private static String unquote(String text) {CallSiteLinkage linkage=CallSiteLinkage.linkCells.get(0);if(linkage==null){try {linkage=CallSiteLinkage.keep(0,CallSiteLinkage.site(EvaluateExpression_080101__7814396193045062892.linkFunctionHandle(),MethodHandles.lookup(),"unquote",EvaluateExpression_080101__7814396193045062892.unquoteType(),"pega_rules_default","unquote--(String)"),null);}catch(LinkageError e){linkage=CallSiteLinkage.keep(0,null,e);}}try {return (String)((CallSite)linkage.get()).getTarget().invokeExact(text);}catch(Throwable t){throw CallSiteLinkage.pass(t);}}
    /**
     * Cell 1 holds the handle to the static IdyLibraryCallLinkageHandler.linkFunction that every
     * helper uses to link. A reflective lookup failure is converted by failure() and stored, so
     * every later link attempt rethrows the same error.
     */
    private static MethodHandle linkFunctionHandle() {CallSiteLinkage linkage=CallSiteLinkage.linkCells.get(1);if(linkage==null){try {linkage=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",EvaluateExpression_080101__7814396193045062892.linkFunctionType()),null);}catch(ReflectiveOperationException e){linkage=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(e));} catch(LinkageError e){linkage=CallSiteLinkage.keep(1,null,e);}}return (MethodHandle)linkage.get();}
    /**
     * Matches the linkFunction signature (Lookup, String, MethodType, Object[]) returning
     * CallSite, which lets findStatic locate it.
     */
    private static MethodType linkFunctionType() {return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);}
    /**
     * Must match exactly, because unquote calls invokeExact with a String argument and casts the
     * result to String.
     */
    private static MethodType unquoteType() {return MethodType.methodType(String.class,String.class);}
    /**
     * Cell 2 links the function "isDouble" from library pega_rules_string. Throwables raised by
     * the target reach the caller unchanged through pass.
     */
    private static boolean isDouble(String text) {CallSiteLinkage linkage=CallSiteLinkage.linkCells.get(2);if(linkage==null){try {linkage=CallSiteLinkage.keep(2,CallSiteLinkage.site(EvaluateExpression_080101__7814396193045062892.linkFunctionHandle(),MethodHandles.lookup(),"isDouble",EvaluateExpression_080101__7814396193045062892.stringToBooleanType(),"pega_rules_string","isDouble--(String)"),null);}catch(LinkageError e){linkage=CallSiteLinkage.keep(2,null,e);}}try {return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(text);}catch(Throwable t){throw CallSiteLinkage.pass(t);}}
    /**
     * Shared by isDouble and isInteger, whose targets both take a String and return a boolean.
     */
    private static MethodType stringToBooleanType() {return MethodType.methodType(boolean.class,String.class);}
    /**
     * Cell 3 links the function "isInteger" from library pega_rules_string, following the same
     * pattern as isDouble.
     */
    private static boolean isInteger(String text) {CallSiteLinkage linkage=CallSiteLinkage.linkCells.get(3);if(linkage==null){try {linkage=CallSiteLinkage.keep(3,CallSiteLinkage.site(EvaluateExpression_080101__7814396193045062892.linkFunctionHandle(),MethodHandles.lookup(),"isInteger",EvaluateExpression_080101__7814396193045062892.stringToBooleanType(),"pega_rules_string","isInteger--(String)"),null);}catch(LinkageError e){linkage=CallSiteLinkage.keep(3,null,e);}}try {return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(text);}catch(Throwable t){throw CallSiteLinkage.pass(t);}}
    
    /**
     * Stores one linking outcome per cell, either a target or a LinkageError, never both. Because
     * a stored error is rethrown by get, a cell that failed once is never linked again.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Four cells: 0 for unquote, 1 for the linkFunction handle, 2 for isDouble, 3 for
         * isInteger.
         */
        static final AtomicReferenceArray<CallSiteLinkage> linkCells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object target, final LinkageError error){this.value=target;this.error=error;}

        /**
         * Threads racing on an empty cell may each link, but compareAndSet stores only the first
         * outcome, and every caller then uses that stored outcome.
         */
        static CallSiteLinkage keep(final int cellId, final Object target, final LinkageError error)
        {
            linkCells.compareAndSet(cellId, null, new CallSiteLinkage(target, error));
            return linkCells.get(cellId);
        }

        Object get()
        {
            if(null!=this.error)
                throw this.error;
            return this.value;
        }

        /**
         * methodArgs holds the lookup, the function name, the expected MethodType, the library and
         * the signature key; index 2 is the type checked against the site. Errors pass through
         * unchanged, while any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError. That wrapper
         * is a LinkageError, so callers store it in the cell.
         */
        static Object site(MethodHandle method, Object...methodArgs)
        {
            try
            {
                Object callSite = method.invokeWithArguments(methodArgs);
                if(!(callSite instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)callSite).getTarget().type().equals(methodArgs[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            }
            catch(Error bootstrapError)
            {
                throw bootstrapError;
            }
            catch(Throwable bootstrapError)
            {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. The handle's result is passed through an identity handle for the class in
         * methodArgs[2].
         */
        static Object constant(MethodHandle method, Object...methodArgs)
        {
            try
            {
                if(method.type().parameterCount()<2 || method.type().parameterType(0)!=MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)methodArgs[2]).invoke(method.invokeWithArguments(methodArgs));
            }
            catch(Error bootstrapError)
            {
                throw bootstrapError;
            }
            catch(Throwable bootstrapError)
            {
                throw new BootstrapMethodError(bootstrapError);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, with the original as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if(e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(e.getMessage());

            linkageError.initCause(null==e.getCause() ? e : e.getCause());
            return linkageError;
        }

        /**
         * T is inferred as RuntimeException at each call site, so any throwable, checked ones
         * included, is rethrown unwrapped. The declared return type only lets callers write throw
         * pass(t); the method never returns normally.
         */
        static<T extends Throwable> RuntimeException pass(Throwable e) throws T
        {
            throw (T)e;
        }
    }

}
