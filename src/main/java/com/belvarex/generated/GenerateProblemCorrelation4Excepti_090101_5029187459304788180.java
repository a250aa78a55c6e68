package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GenerateProblemCorrelation4Excepti_090101_5029187459304788180 extends pegaaes_pegaaes implements Function
{

// +---------------------------------------------------------------------------+
// |                                                                           |
// |  Rule          : PegaAES-Utility-Function.GenerateProblemCorrelation4Exce |
// |                  ption                                                    |
// |  Version       : 09-01-01                                                 |
// |  Purpose       : Build ProblemCorrelation string for use with Overrides    |
// |                  group-by problem grouping.                               |
// |                                                                           |
// |  Calls         : pegaaes-utility-function.FormatStackTraceLine            |
// |                                                                           |
// +---------------------------------------------------------------------------+
// |                                                                           |
// |  Purpose: The function builds a ProblemCorrelation string for use with    |
// |           overrides group-by problem grouping.  The pattern is as follows:|
// |                                                                           |
// |     <classname><source>!<line>:<source>!<line>:<source>!<line>:           |
// |                                                                           |
// |  The result is stored in the ProblemCorrelation property of the           |
// |  exception page, or "???" when the page has no stack traces.              |
// |                                                                           |
// |  The function uses the stacktrace line formater (FormatStackTraceLine)    |
// |  to format some lines into a short form to minimize the size of the      |
// |  final string.                                                            |
// |                                                                           |
// +---------------------------------------------------------------------------+

    private static final LogHelper oLog = new LogHelper(pegaaes_pegaaes.class);

    // *****************************************************************************
    // **
    // ** Build ProblemCorrelation Group string...
    // **
    // *****************************************************************************

    public static final void GenerateProblemCorrelation4Exception09_01_01(ClipboardPage exceptionPage)
    {

        ClipboardProperty stackTraces = exceptionPage.getProperty("StackTraces");

        // With no stack traces the result is "???", so every exception page ends up with a
        // ProblemCorrelation value.
        if ( stackTraces.size() > 0 ) {

            // Only the first stack trace is used.

            ClipboardPage page = stackTraces.getPageValue(1);
            ClipboardProperty framesProp = page.getProperty("Frames");

            // The capacity is only a starting size; the buffer grows when there are many frames.
            StringBuffer sb = new StringBuffer(512);

            // base classname appears FIRST...
            sb.append(page.getString("ClassName"));

            // Now we check the message. If it starts with "ORA", we will
            // appened the first part (upt to the colon) to the string.
            // This will add the unique ORA-error code to the final string.

            String ExcpMessage = page.getString("Message");

            // Only Oracle-style messages add to the text; any other message leaves just the class
            // name before the frames. For "ORA-00942: table missing", "ORA-00942" is appended.
            if (ExcpMessage.startsWith("ORA-"))
            {
                int colon = ExcpMessage.indexOf(":");
                // With no colon the whole message is appended.
                sb.append(colon >= 0 ? ExcpMessage.substring(0, colon) : ExcpMessage);
            }

            // Set up a map to track straight java methods that we want to group
            // up. The iffect of this is to ignore subsequent lines

            // This map is key'd on a package name - all we need to check is
            // whether the method contains the one in question and if once is found
            // that is in the Map, that executes as normal, BUT sets the TRUE flag
            // to indicate that sebsequent occurrences are to be skipped.

            Map<String, Boolean> methods = new HashMap<String, Boolean>();

            // Every key starts FALSE so the first matching frame is kept; a key added here needs
            // no other change to get the same run collapsing.
            methods.put("sun.reflect", Boolean.FALSE);
            methods.put("com.lanritec.belvarex.data.internal.clipboard", Boolean.FALSE);

            boolean skip = false;

            int totalFrames = framesProp.size();
            int linesIncluded = 0;

            while ( linesIncluded < totalFrames)
            {

                // Clipboard page lists are 1-based while the counter is 0-based, hence the + 1.
                // For 3 frames, pages 1, 2 and 3 are read.
                ClipboardPage framePage = framesProp.getPageValue(linesIncluded + 1);

                String method = framePage.getString("Method");
                String lineNumber = framePage.getString("LineNumber");

                // If we're in the runtime layer, reformat line accordingly
                if (method.contains("com.belvarex.generated"))
                {
                    // Generated-class frames are never collapsed, but each is shortened and loses
                    // its line number, so the text does not depend on line numbers inside
                    // generated rule classes.
                    method = formatGeneratedFrameLine(method);
                    lineNumber = "*";
                }
                else
                {
                    // look for common lines. For each set, just take the
                    // first and skip subsequent ones.

                    for ( Map.Entry<String, Boolean> e : methods.entrySet()) {
                        // A key matches when it occurs anywhere in the method text, so both keys
                        // are checked for every frame and more than one can match at once.
                        if ( method.contains(e.getKey()) )
                        {

                            // The first frame of a run was already appended in shortened form with
                            // "*" as its line, so a TRUE value drops every later frame of that
                            // run.
                            if ( e.getValue() == true)
                            {
                                // Entry is true, so we've seen a skippable line
                                // Set skip flag
                                skip = true;
                            }
                            else
                            {
                                // Shorten the method with the line formatter
                                // and LineNumber with simple "*"

                                method = formatFrameLine(method);
                                lineNumber = "*";

                                // set map value to true now and no more
                                // on these lines are to be allowed.
                                methods.put(e.getKey(), Boolean.TRUE);

                            } 
                        }
                        else
                        {
                            // A frame that does not match resets that key, so only consecutive
                            // matching frames collapse into one entry; after a break in the run,
                            // the next matching frame is appended again.
                            methods.put(e.getKey(), Boolean.FALSE);
                        }
                    }

                }

                if (!skip)
                {

                    // append the method name and source line after a :
                    sb.append(method).append("!").append(lineNumber).append(":");

                }

                // The flag is cleared per frame, so a skip decision never carries over to the next
                // frame.
                skip = false;
                linesIncluded++;                        

            }

            // Now save the finalized string to the page under the "Problem..." property

            exceptionPage.putString("ProblemCorrelation",sb.toString());

        }
        else
        {

            exceptionPage.putString("ProblemCorrelation", "???");

        }
        return;

    }
    // end of func

    private final static String[] pzMetadataString = new String[] {
        "GenerateProblemCorrelation4Exception",
        "RULE-UTILITY-FUNCTION PEGAAES GENERATEPROBLEMCORRELATION4EXCEPTION--(CLIPBOARDPAGE) #20210617T022801.809 GMT",
        "09-01-01", // Version
        "20210617T022801.809 GMT", // pzInsKey creation timestamp
        "PegaAES", // PRARN
        "Yes"
    };
  
    public final String[] pzGetMetaData ()
    {
        return pzMetadataString;
    }

    // Expanded for unqualified RuleSet
    public static String[] getRuleSetForUnqualifiedVersion ()
    {
        // Returns the RuleSet name and version from the metadata, {"PegaAES", "09-01-01"}.
        return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    public Object invoke( final Object[] aGlobalArgs ) throws Exception
    {

        // Only the first argument is used, and it must be a ClipboardPage, or a ClassCastException
        // is thrown.
        GenerateProblemCorrelation4Exception09_01_01((ClipboardPage) aGlobalArgs[0]);
        return null;

    } // end of func

    // Calls FormatStackTraceLine through a lazily linked call site (cell 0)
    private static String formatFrameLine(final String line0) {
        // The call site is linked on first use and cached in cell 0. A linking failure is cached
        // too and rethrown on every later call, so linking is never tried twice.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.callSite(linkFunctionHandle(), MethodHandles.lookup(), "FormatStackTraceLine", formatStackTraceLineType(), "pegaaes_pegaaes", "FormatStackTraceLine--(String)"), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the cast to String to match the target type (String)String
            // exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line0);
        } catch (Throwable e) {
            // pass rethrows the original throwable unchanged, checked ones included, without
            // wrapping it.
            throw LinkageCell.pass(e);
        }
    }

    private static MethodHandle linkFunctionHandle() {
        // Cell 1 caches the bootstrap handle that both call sites share. A lookup failure is
        // turned into a LinkageError and cached.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (ReflectiveOperationException exc) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(exc));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkFunctionType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }

    private static MethodType formatStackTraceLineType() {
        return MethodType.methodType(String.class, new Class<?>[]{String.class});
    }

    // Calls FormatStackTraceLine through a second lazily linked call site (cell 2)
    private static String formatGeneratedFrameLine(final String line0) {
        // Same as formatFrameLine, but cached in cell 2, so the two call sites link and fail
        // independently.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.callSite(linkFunctionHandle(), MethodHandles.lookup(), "FormatStackTraceLine", formatStackTraceLineType(), "pegaaes_pegaaes", "FormatStackTraceLine--(String)"), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(line0);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }
    
    private static final class LinkageCell {
        /**
         * There are three cells: 0 and 2 hold call sites, 1 holds the bootstrap handle. An index
         * outside 0..2 throws.
         */
        final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object val, LinkageError err) {
            value = val;
            error = err;
        }
        static LinkageCell keep(int idx, Object res, LinkageError err) {
            // When two threads race, only the first cell stored wins, and both get that same cell
            // back, so every caller sees one value or one error.
            cells.compareAndSet(idx, null, new LinkageCell(res, err));
            return cells.get(idx);
        }
        Object get() {
            // A stored error is thrown again on every get.
            if (this.error != null)
                throw this.error;
            return value;
        }
        static CallSite callSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the expected MethodType, so a call site whose target type differs is
                // rejected here rather than at invokeExact.
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return (CallSite)result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            
            // IncompatibleClassChangeError is the fallback for any other reflective failure; the
            // checks below pick the error that matches the exception type.
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
    
            if (ex instanceof IllegalAccessException)
                err = new IllegalAccessError(ex.getMessage());
    
            if (ex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(ex.getMessage());
    
            if (ex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(ex.getMessage());
        
            err.initCause(ex.getCause() != null ? ex.getCause() : ex);
    
            return err;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }
    }
}
