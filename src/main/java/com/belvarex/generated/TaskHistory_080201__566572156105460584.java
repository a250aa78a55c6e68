/*
 * Generates Java source for a task-history step from a shape page: when the page's .pyAuditNote is
 * nonblank, it appends to the FirstUseAssembler a block that calls pega_procom_flow.AddTaskHistory
 * unless isTemporaryObject is true. It first tries to open a Rule-Obj-FieldValue rule keyed by the
 * note's leading segment. If it finds one, it emits code that builds an embedded work page copying
 * the rule's referenced properties; otherwise it emits the plain call. The string helpers reach
 * library functions through call sites that are linked on first use and cached in Linkage cells. A
 * failed link is cached too, so later calls rethrow the same error.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TaskHistory_080201__566572156105460584 extends pega_processengine_flowfua
    implements Function
{

    /**
     * Expects aArgs[0] to be the FirstUseAssembler and aArgs[1] the shape page; a shorter array or
     * other types fail with the usual array or cast exceptions, and the result is always null.
     */
    @Override
    public Object invoke(Object aArgs[])
        throws Exception
    {
        TaskHistory08_02_01((FirstUseAssembler)aArgs[0], (ClipboardPage)aArgs[1]);
        return null;
    }

    /**
     * The emitted text refers to tools, workPage, flowType, flowName and isTemporaryObject, so the
     * code it is spliced into must declare those names.
     */
    public static final void TaskHistory08_02_01(FirstUseAssembler fua, ClipboardPage pyShapeInfo)
    {
        ClipboardProperty pyHistoryText = pyShapeInfo.getProperty(".pyAuditNote");
        // A note that is empty after trimming emits nothing at all, not even the guard block.
        String strHistoryText = pyHistoryText.getStringValue().trim();
        if(strHistoryText.length() > 0)
        {
            fua.addCode("\t\t\tif (!isTemporaryObject)\n");
            fua.addCode("\t\t\t{\n");
            // Newlines are removed before the note is compiled as an expression; the unquoted copy
            // made next is used only for the rule key, while the generated call uses
            // theCodeHistory.
            strHistoryText = replaceAllString(strHistoryText, "\n", "");
            CodeGenerator theCodeHistory = fua.getJavaForExpression(strHistoryText, pyHistoryText, fua.getStringCodeGenerator(), true);
            strHistoryText = unquoteString(strHistoryText);
            boolean bIsFieldValue = true;
            // The rule key is the segment whatComesBeforeFirst returns for the first tab character
            // of the unquoted note.
            String fieldValueKey = whatComesBeforeFirst(strHistoryText, '\t');
            // Keys over 64 characters skip the rule lookup entirely; a 70-character key, for
            // example, goes straight to the plain AddTaskHistory call.
            if(fieldValueKey.length() > 64)
            {
                bIsFieldValue = false;
            } else
            {
                // The lookup is keyed by the definition's work class, the field name pyHistoryMemo
                // and the note key as field value.
                String workClass = fua.getDefinition().getString("pyWorkClass");
                HashStringMap mapFieldValue = new HashStringMap();
                mapFieldValue.putString("pxObjClass", "Rule-Obj-FieldValue");
                mapFieldValue.putString("pyClassName", workClass);
                mapFieldValue.putString("pyFieldName", "pyHistoryMemo");
                mapFieldValue.putString("pyFieldValue", fieldValueKey);
                try
                {
                    // A null page means no matching field-value rule, which also falls back to the
                    // plain call.
                    ClipboardPage pgFieldValue = fua.openRule(mapFieldValue, false);
                    if(pgFieldValue != null)
                    {
                        bIsFieldValue = true;
                        // Registers the opened rule with the assembler against a page descriptor
                        // for the work class before any code that depends on it is emitted.
                        fua.noteInstanceUsed(pgFieldValue, fua.createPageDescriptor(null, workClass, false, false, false));
                        // The generated code creates workPageToEmbed in the work class; the copy
                        // lines emitted by the loop below fill it.
                        fua.addCode(new StringBuilder().append("\t\t\t\tClipboardPage workPageToEmbed = tools.createPage(\"").append(workClass).append("\", \"\");\n").toString());
                        ClipboardProperty pxPropertyReferences = pgFieldValue.getProperty(".pxPropertyReferences");
                        // Each entry of .pxPropertyReferences yields one emitted line copying that
                        // property's string from workPage to workPageToEmbed; with no entries the
                        // embedded page is passed with nothing copied.
                        for(Iterator propRefs = pxPropertyReferences.iterator(); propRefs.hasNext();)
                        {
                            ClipboardProperty propRefPageRef = (ClipboardProperty)propRefs.next();
                            ClipboardPage propRefPage = propRefPageRef.getPageValue();
                            ClipboardProperty propRef = propRefPage.getProperty(".pxPropertyName");
                            String propName = propRef.getStringValue();
                            fua.addCode(new StringBuilder().append("\t\t\t\tworkPageToEmbed.putString(\"").append(propName).append("\", ").append("workPage.getString(\"").append(propName).append("\"));\n").toString());
                        }

                        // Emits the eight-argument AddTaskHistory call, with the shape's name and
                        // id as string literals, theCodeHistory.getTertiary() as the note argument
                        // and workPageToEmbed last.
                        fua.addCode(new StringBuilder().append("\t\t\t\tpega_procom_flow.AddTaskHistory(tools, workPage, flowType, flowName, \"").append(pyShapeInfo.getString("pyMOName")).append("\", ").append("\"").append(pyShapeInfo.getString(".pyMOId")).append("\", ").append(theCodeHistory.getTertiary()).append(", workPageToEmbed);\n").toString());
                    } else
                    {
                        bIsFieldValue = false;
                    }
                }
                catch(DatabaseException de)
                {
                    // On a database error the failure is logged and the plain AddTaskHistory call
                    // below is emitted instead.
                    oLog.error(de);
                    bIsFieldValue = false;
                }
            }
            // Reached when the key is too long, the rule is missing or the lookup failed; it emits
            // the seven-argument call without an embedded page.
            if(!bIsFieldValue)
            {
                fua.addCode(new StringBuilder().append("\t\t\t\tpega_procom_flow.AddTaskHistory(tools, workPage, flowType, flowName, \"").append(pyShapeInfo.getString(".pyMOName")).append("\", ").append("\"").append(pyShapeInfo.getString(".pyMOId")).append("\", ").append(theCodeHistory.getTertiary()).append(");\n").toString());
            }
            // Closes the isTemporaryObject guard opened at the start, so both branches end up
            // inside it.
            fua.addCode("\t\t\t}\n");
            fua.addCode("\t\t\t\n");
        }
    }

    // Calls pega_rules_string.replaceAll through a lazily linked, cached call site.
    private static String replaceAllString(String p0, String p1, String p2)
    {
        // Cell 0 holds the linked call site; an empty cell means this is the first call, and a
        // cached LinkageError makes every later call rethrow it from get.
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "replaceAll", replaceAllType(), "pega_rules_string", "replaceAll--(String,String,String)"), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the exact (String,String,String)String type, which Linkage.site
            // already checked against replaceAllType when linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1, p2);
        }
        catch(Throwable thrown)
        {
            // Checked exceptions from the target propagate unchanged without being declared.
            throw Linkage.pass(thrown);
        }
    }

    // Resolves and caches the library function bootstrap handle.
    private static MethodHandle linkHandle()
    {
        // Cell 1 caches the bootstrap handle shared by all three helpers, so the lookup of
        // linkFunction is done at most once per successful store.
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch(ReflectiveOperationException error)
            {
                // Reflective failures are turned into the matching LinkageError so the cell always
                // stores a LinkageError type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches the bootstrap's signature: Lookup, name, MethodType, and trailing Object[] arguments
     * that receive the library name and function signature strings.
     */
    private static MethodType linkFunctionType() {
        return MethodType.methodType(CallSite.class, new Class[] {
            MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
        });
    }

    private static MethodType replaceAllType() {
        return MethodType.methodType(String.class, new Class[] {
            String.class, String.class, String.class
        });
    }

    // Calls pega_rules_default.unquote through a lazily linked, cached call site.
    private static String unquoteString(String p0)
    {
        // Cell 2 caches the unquote call site, following the same link-once pattern as
        // replaceAllString.
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "unquote", unquoteType(), "pega_rules_default", "unquote--(String)"), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        try
        {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType unquoteType() {
        return MethodType.methodType(String.class, new Class[] {
            String.class
        });
    }

    // Calls pega_rules_string.whatComesBeforeFirst through a lazily linked, cached call site.
    private static String whatComesBeforeFirst(String p0, char p1)
    {
        // Cell 3 caches the whatComesBeforeFirst call site.
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "whatComesBeforeFirst", whatComesBeforeFirstType(), "pega_rules_string", "whatComesBeforeFirst--(String,char)"), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Character.TYPE is primitive char, so invokeExact with the char argument matches the linked
     * type.
     */
    private static MethodType whatComesBeforeFirstType() {
        return MethodType.methodType(String.class, new Class[] {
            String.class, Character.TYPE
        });
    }

    @Override
    public final String[] pzGetMetaData()
    {
        // Returns the shared metadata array itself.
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // Returns metadata entries 4 and 2, in that order.
        return (new String[] {
            pzMetadataString[4], pzMetadataString[2]
        });
    }

    public TaskHistory_080201__566572156105460584()
    {
    }

    /**
     * The logger is created for the parent class, so errors appear under its name.
     */
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
    private static final String pzMetadataString[] = {
        "TaskHistory", "RULE-UTILITY-FUNCTION FLOWFUA TASKHISTORY #20181025T195011.890 GMT", "08-02-01", "20181025T195011.890 GMT", "Pega-ProcessEngine", "Final"
    };

    // Holds a linked value or the linkage error, cached per call-site cell.
    private static final class Linkage
    {

        /**
         * Four cells: 0 for replaceAll, 1 for the bootstrap handle, 2 for unquote and 3 for
         * whatComesBeforeFirst.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(4);

        static final Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet stores only into an empty cell and the result is read back, so when
            // threads race, each of them uses the first stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        final Object get()
        {
            // Exactly one of error and value is meaningful; a stored error is thrown again on
            // every access.
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * arguments[2] is the expected MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type, otherwise a ClassCastException or WrongMethodTypeException
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                // Errors pass through unwrapped, so a LinkageError reaches the caller's catch and
                // is cached.
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Requires a bootstrap whose first parameter is a Lookup and which takes at least
                // two parameters.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the bootstrap result through identity for the class in arguments[2]
                // converts it to that type or fails.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        // Maps a reflective lookup failure to the matching linkage error.
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception; a LinkageError cause is returned directly.
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast is erased, so any throwable leaves as is; callers write throw
            // Linkage.pass(...) so the compiler treats the path as ending.
            throw (T)thrown;
        }

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
    }

}
