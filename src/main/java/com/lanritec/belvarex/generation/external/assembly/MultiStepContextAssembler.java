/*
 * Generates Java source text that opens and closes named scoped step contexts around a block of
 * generated code. createScopedContextFromExpression turns a page expression into a ScopedContext
 * holding the code that fills a page variable, its class name and fresh variable names.
 * ScopedContextProvider then takes a map of these: open() emits flag declarations, an opening try
 * and the push calls, and close() emits the finally that pops them. ScopedContextSwitcher moves
 * the generated myStepPage into an existing scope and back. Each open() also pushes assembler
 * state that its close() pops, so the two must be called as a pair, with the caller's generated
 * body placed between them.
 */
package com.lanritec.belvarex.generation.external.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 ******************************************************************************
 * This class enables code generation with scoped context retention across steps.
 ******************************************************************************
 */
public abstract class MultiStepContextAssembler
                                      extends Assembler
{
    private static final String VERSION =
        ModuleVersion.register ("$Id: MultiStepContextAssembler.java 69724 2013-09-24 19:19:02Z DevUserB $");

    /**
     * Holds one scope entry whose fields are final and set once. ScopedContextProvider reads the
     * package-private fields directly while emitting code.
     */
    public static class ScopedContext
    {
        /**
         * Already escaped and quoted, so it can be spliced into generated code as a Java string
         * literal.
         */
        final String mDescription;
        final String mGeneratedCode;
        final String mType;
        /**
         * Name of a generated boolean local. open() declares it false before the try and assigns
         * it the push result, and close() pops the scope only when it is true.
         */
        final String mFailureVar;
        /**
         * Name of the generated ClipboardPage local. In contexts built by
         * createScopedContextFromExpression, mGeneratedCode assigns it, and open() passes it to
         * the push call.
         */
        final String mPageVar;
        /**
         * When true, open() emits the push directly. When false, it wraps the push in a
         * ScopedContextSwitcher for the same scope name.
         */
        final boolean mIsPrimaryReference;
        
        public String getGeneratedCode() { return mGeneratedCode; }
        public String getType() { return mType; }
        public String getPageVar() { return mPageVar; }
        public boolean isPrimaryReference() { return mIsPrimaryReference; }
        
        public ScopedContext(String aGeneratedCode,
                             String aType,
                             String aFailureVar,
                             String aPageVar,
                             String aDesc, 
                             boolean aIsPrimaryRef)
        {
            // save a ref to this so we don't have to quote and escape every time we use it.
            mDescription = StringUtils.quote(StringUtils.escapeIntoJavaString(aDesc));
            mIsPrimaryReference = aIsPrimaryRef;
            mGeneratedCode = aGeneratedCode;
            mFailureVar = aFailureVar;
            mPageVar = aPageVar;
            mType = aType;
        }
    }

    /**
     * Inner class, so it uses the enclosing assembler's pushScopedContext, popScopedContext and
     * createScopedContextSwitcher.
     */
    public class ScopedContextProvider
    {
        /**
         * Scope name to context. This is the constructor's map itself, not a copy, and open() and
         * close() both iterate it.
         */
        private final Map<String, ScopedContext> mContexts;
        /**
         * Scope name to page class name. It is filled during open() and then pushed, so it stays
         * empty until open() has run.
         */
        private final Map<String, String> mContextClasses;

        ScopedContextProvider(Map<String,ScopedContext> aContexts)
        {
            mContexts = aContexts;
            mContextClasses = new HashMap<String, String>();
        }

        /**
         * Must follow open() on the same provider. It emits the finally and the closing brace for
         * the try that open() left open, and pops the assembler scope that open() pushed.
         */
        public String close()
        {
            // An empty map gives empty strings from both open() and close() with no push or pop,
            // which keeps the two sides balanced.
            if (mContexts.size() > 0) {
                popScopedContext();
                StringBuilder buffer = StringBuilderFactory.acquire(1024);
                buffer.append("} finally {\n");
                // Iterates the same unmodified HashMap as open(), so every flag tested here was
                // declared by open(). For scope "A" with flag f, this emits if (f) {
                // ...popScopedStepContext("A"); }.
                for (Map.Entry<String,ScopedContext> entry : mContexts.entrySet()) {
                    buffer.append("if (")
                          .append(entry.getValue().mFailureVar)
                          .append(") {\n")
                          .append("pega.popScopedStepContext(")
                          .append(StringUtils.quote(entry.getKey()))
                          .append(");\n")
                          .append("}\n");
                }
                buffer.append("} // return to previous scope\n");

                return StringBuilderFactory.exchangeForString(buffer);
            }
            return "";
        }

        /**
         * Emits one false flag per context, then try {, then for each context its page code and a
         * push under the scope name. The try is left open for close().
         */
        public String open()
        {
            if (mContexts.size() > 0) {
                StringBuilder buffer = StringBuilderFactory.acquire(1024);

                buffer.append("/* entering new scope */\n");
                // Flags are declared before the try because the finally from close() must read
                // them. A flag stays false if its context's code throws before the push, so that
                // scope is not popped.
                for (ScopedContext context : mContexts.values()) {
                    buffer.append("boolean ")
                          .append(context.mFailureVar)
                          .append(" = false;\n");
                }

                buffer.append("try {\n");

                for (Map.Entry<String,ScopedContext> entry : mContexts.entrySet()) {

                    ScopedContext context = entry.getValue();
                    mContextClasses.put(entry.getKey(), context.mType);

                    buffer.append("/* push '")
                          .append(context.mDescription)
                          .append("' to scope ")
                          .append(entry.getKey())
                          .append(" */\n");

                    // Primary contexts push directly. Others push inside a switcher, which changes
                    // the step page only if that scope name already exists when this code is
                    // generated.
                    if (context.mIsPrimaryReference) {
                        buffer.append("ClipboardPage ").append(context.mPageVar).append(" = null;\n");
                        buffer.append(context.mGeneratedCode);
                        buffer.append(context.mFailureVar)
                              .append(" = pega.pushScopedStepContext(")
                              .append(StringUtils.quote(entry.getKey()))
                              .append(", ")
                              .append(context.mDescription)
                              .append(", ")
                              .append(context.mPageVar)
                              .append(");\n");
                    }
                    else {

                        ScopedContextSwitcher switcher = createScopedContextSwitcher(entry.getKey(), StringUtils.quote("switching to update "+entry.getKey()));
                        buffer.append(switcher.open());
                        // The Java finally makes switcher.close() run, so its popStepPage balances
                        // the switcher's pushScopeAsStep even if appending throws.
                        try {
                            buffer.append("ClipboardPage ").append(context.mPageVar).append(" = null;\n");
                            buffer.append(context.mGeneratedCode);
                            buffer.append(context.mFailureVar)
                                  .append(" = pega.pushScopedStepContext(")
                                  .append(StringUtils.quote(entry.getKey()))
                                  .append(", ")
                                  .append(context.mDescription)
                                  .append(", ")
                                  .append(context.mPageVar)
                                  .append(");\n");
                        }
                        finally {
                            buffer.append(switcher.close());
                        }
                    }
                }
                // Pushed only after every context is written, so the switchers above looked up
                // scope names in the state from before this block. close() pops it.
                pushScopedContext(mContextClasses);
                return StringBuilderFactory.exchangeForString(buffer);
            }
            return "";
        }

        /**
         * Returns the live map, which is empty until open() has run.
         */
        public Map<String, String> getContextClasses() { return mContextClasses; }
    }

    /**
     * Emits code that points the generated myStepPage at the page under an existing scope name and
     * later restores it. open() must be called before close() on one instance.
     */
    public class ScopedContextSwitcher
    {
        /**
         * Set by open() and read by close(). A close() without a prior open() sees false and emits
         * nothing.
         */
        private boolean mOpenedSwitch;
        private final String mContext;
        /**
         * Frame variable name from getUniqueID with the ctxt_frame prefix. open() declares it and
         * close() passes it to the pop call.
         */
        private final String mFrame;
        private final String mDesc;

        ScopedContextSwitcher(String aContext, String aDesc)
        {
            mFrame = getUniqueID("ctxt_frame");
            mContext = aContext;
            mDesc = aDesc;
        }

        public String close()
        {
            if (mOpenedSwitch) {
                StringBuilder buffer = StringBuilderFactory.acquire(96);
                buffer.append("} finally {\n")
                      .append("\tmyStepPage = pega.popStackFrameAndReturnStepPage(")
                      .append(mFrame)
                      .append(");\n")
                      .append("} // return to previous step page\n");
                // Undoes the pushScopeAsStep from open(), keeping the assembler's step-page stack
                // in step with the generated code.
                popStepPage();
                return StringBuilderFactory.exchangeForString(buffer);
            }
            else {
                return "";
            }
        }

        public String open()
        {
            // If the assembler knows no scope of this name at generation time, nothing is emitted
            // and close() emits nothing either.
            mOpenedSwitch = getScopedContext(mContext) != null;
            if (mOpenedSwitch) {
                StringBuilder buffer = StringBuilderFactory.acquire(1024);
                buffer.append("// switch step page to scope ").append(mContext).append("\n");
                // For scope "A" and frame f, this declares f as null, opens a try, sets f to a new
                // stack frame over the page held for "A", and sets myStepPage from f.
                buffer.append("PRStackFrame ")
                      .append(mFrame)
                      .append(" = null;\n")
                      .append("try {\n")
                      .append(mFrame)
                      .append(" = ")
                      .append("pega.pushStackFrame(")
                      .append(StringUtils.quote(StringUtils.escapeIntoJavaString(mDesc)))
                      .append(", null, ")
                      .append("pega.getScopedStepContext(")
                      .append(StringUtils.quote(mContext))
                      .append("), false, false);\n")
                      .append("myStepPage = ")
                      .append(mFrame)
                      .append(".getStepPage();\n");
                // Mirrors the generated frame push on the assembler side. close() reverses it with
                // popStepPage.
                pushScopeAsStep(mContext, false);
                return StringBuilderFactory.exchangeForString(buffer);
            }
            else {
                return "";
            }
        }
    }

    /**
     * Both constructors only hand their argument to Assembler.
     */
    public MultiStepContextAssembler(Assembler aFromAssembler)
    {
        super(aFromAssembler);
    }

    public MultiStepContextAssembler(FUAManager aManager)
    {
        super(aManager);
    }

    public ScopedContextSwitcher createScopedContextSwitcher(String aContext, String aDesc)
    {
        return new ScopedContextSwitcher(aContext,aDesc);
    }

    /**
     * Reads the property's trimmed string value and returns null when it is empty. The value
     * primary uses the primary page and class. Any other value is resolved as a step-page
     * reference while the scope is pushed as a step. If the property has messages or its class
     * can't be guessed, the code falls back to myStepPage.getPage on the expression, with type
     * $ANY.
     */
    public ScopedContext createScopedContextFromExpression(String aContext, ClipboardProperty aProperty, boolean aIfPresent)
    {
        String expr = aProperty.getStringValue().trim();
        if (expr.length() > 0) {
            // Example: " Primary " trims to Primary and matches in any case, so open() will push
            // it without a switcher. "primaryPage" does not match.
            boolean isPrimary = expr.equalsIgnoreCase("primary");
            String pageVar = getUniqueID("ctxt_page");
            String failVar = getUniqueID("pop_ctxt_page");
            String contextName = aContext;
            String type = null;
            String code = null;
            if (isPrimary) {
                type = getPrimaryDescriptor().getClassName();
                code = pageVar+" = tools.getPrimaryPage();\n";
            }
            else {
                // Keeps the scope pushed while the reference is generated and its class guessed.
                // The finally pops only when this call returned true, so it never pops a step it
                // did not push.
                boolean pushScope = pushScopeAsStep(contextName, true);
                try {
                    code = (PREngineProvider.getExec()).getAssemblerHelper().generateStepPageReferenceWithoutAppend(this, aProperty, true, "", pageVar, aIfPresent);
                    // Read while the scope is pushed. When it is null, the guess uses the primary
                    // descriptor's class, and the null check itself is passed as the third
                    // argument.
                    PageDescriptor topOfContextDescriptor = getScopedContext(contextName);
                    // Counts every message on the property, whether it came from the generation
                    // call above or was there before. Any non-zero count skips the class guess and
                    // takes the fallback.
                    boolean hasReferenceMessages = aProperty.getMessageCount() != 0;
                    if (!hasReferenceMessages) {
                        try {
                            type = (PREngineProvider.getExec()).getAssemblerHelper().guessPageClass(this, expr, topOfContextDescriptor != null, topOfContextDescriptor == null ? getPrimaryDescriptor().getClassName() : topOfContextDescriptor.getClassName());
                        }
                        catch (InvalidReferenceException invalidReference) {
                            // A reference that is not a page gets an InvalidPageName message. Its
                            // generated code is replaced by a direct getPage lookup of the escaped
                            // expression, typed $ANY.
                            aProperty.addMessage(StringUtils.concat(0, "InvalidPageName\t",
                                                                    expr, " - property must be of mode Page"));
                            code = pageVar + " = myStepPage.getPage(" + StringUtils.quote(StringUtils.escapeIntoJavaString(expr)) + ");\n";
                            type = "$ANY";
                        }
                    }
                    else {
                        code =
                             pageVar + " = myStepPage.getPage(" + StringUtils.quote(StringUtils.escapeIntoJavaString(expr)) +
                             ");\n";
                        type = "$ANY";
                    }
                }
                finally {
                    if (pushScope) {
                        popStepPage();
                    }
                }
            }

            // The description is the trimmed expression, and isPrimary decides whether open() uses
            // a switcher.
            return new ScopedContext(code, type, failVar, pageVar, expr, isPrimary);
        }
        return null;
    }

    /**
     * Builds every context here, before any open(), so each class guess sees the assembler's scope
     * state as it stands at this call.
     */
    public ScopedContextProvider createScopedContextProviderFromExpressions(Map<String,ClipboardProperty> aNewContext)
    {
        Map<String,ScopedContext> contexts = new HashMap<String, ScopedContext>(aNewContext.size());
        // contexts with an empty expression are skipped
        for (Map.Entry<String,ClipboardProperty> entry : aNewContext.entrySet()) {
            ScopedContext context = createScopedContextFromExpression(entry.getKey(), entry.getValue(), false);
            if (context != null) {
                contexts.put(entry.getKey(), context);
            }
        }
        return new ScopedContextProvider(contexts);
    }

    /**
     * Wraps the given map without building anything. The provider keeps this same map, so changes
     * made before open() or close() affect what they emit.
     */
    public ScopedContextProvider createScopedContextProviderFromScopedContexts(Map<String,ScopedContext> aNewContext)
    {
        return new ScopedContextProvider(aNewContext);
    }
}
