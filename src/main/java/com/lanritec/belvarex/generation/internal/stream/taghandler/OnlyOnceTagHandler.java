package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

/**
 * Handler for onlyonce tags.
 * <p>
 * Supports scriptless tags, and will generate a method for such tags.
 * <p>
 * In research mode the generated code skips the onlyonce check, so the
 * body is always run.
 *
 * @see TagHandler
 */
public class OnlyOnceTagHandler extends DefaultTagHandler
{
    /** Module version and checkin date. */
    private static final String VERSION =
    ModuleVersion.register("$Id: OnlyOnceTagHandler.java 12609 2011-07-29 16:39:33Z ChrisJones $");

    private static final LogHelper oLog = new LogHelper(OnlyOnceTagHandler.class);

    private final String[] oTagNames = { "onlyonce" };

    /**
     * Return the names of the JSP tags handled.
     * Called by the stream builder.
     *
     * @see TagHandler#getTagNames
     */
    @Override
    public String[] getTagNames()
    {
        return oTagNames;
    }

    /**
     * Constructor; passes its request to the super's constructor.
     *
     * @param aAssembler the nested page that calls are added to
     */
    public OnlyOnceTagHandler(StreamBuilderAssembler aAssembler)
    {
        super(aAssembler);
    }

    // From TagHandler
    @Override
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor)
        throws JSPException
    {
        getAssembler().getCodeBuffer().mark();

        // The value is null when inlining worked; otherwise it is the reason, which is written
        // into the generated comment.
        String cannotInlineBecause = assembleAndValidate(aTag, aVisitor);
        if (cannotInlineBecause == null)
         getAssembler().getCodeBuffer().acceptToMark();
        else
        {
         // The partly generated inline code is dropped before the reason comment and the generic
         // output are written.
         getAssembler().getCodeBuffer().rejectToMark();
         addCode("\n");
         addCode("/*\n");
         addCode(" * onlyonce tag\n");
         addCode(" * Cannot inline because: ").append(cannotInlineBecause).append("\n");
         addCode(" */\n");
         super.handleTag(aTag, aVisitor);
        }
    }

   //==========================================================================
   // Private Methods
   //==========================================================================

    private String assembleAndValidate(JSPNode.CustomTag aTag,
                                       JSPGenerator.GenerateVisitor aVisitor)
    throws JSPException
    {
        String name = aTag.getAttributeVal("name");

        if (getAssembler().isEditing())
        {
          checkName(name);
        }

        IGeneratedMethod theMethod = null;

        if (aTag.isScriptless())
        {
          // A scriptless body is generated as its own method; the focus switches to the support
          // code until restoreFocus.
          getAssembler().focusOnSupport();
          theMethod = getAssembler().createMethod("onlyOnce", true);

          addCode("/**\n");
          addCode(" * OnlyOnce condition: ").append(name).append("\n");

          // Inside a nested method the generated method returns a boolean so the caller can skip
          // the rest of the page.
          if( aVisitor.getMethodNesting() > 0 )
            addCode(" * @return true iff the remainder of the page should be skipped\n");

          addCode(" * @throws Throwable if there is a problem with a runtime tag handler\n");
          addCode(" */\n");
          addCode("private ");

          if( aVisitor.getMethodNesting() > 0 )
            addCode("boolean ");
          else
            addCode("void ");

          theMethod.insertMethodName(addCode(""));

          addCode("() throws Throwable {\n");
        }

        getAssembler().addImport("com.lanritec.belvarex.pub.util.StringUtils");
        // In research mode the check is skipped and the body always runs; otherwise checkOnlyOnce
        // decides by name whether the body runs.
        addCode("if (!pega.isResearchMode() && !pega.checkOnlyOnce(\"")
          .append(name)
          .append("\")) {\n");

        aVisitor.visitBody(aTag);
        addCode("}\n");

        if (aTag.isScriptless())
        {
          if( aVisitor.getMethodNesting() > 0 )
            addCode("return false;\n");

          addCode("}\n");

          // close() returns the final method name, which is then called at the original position
          // after focus is restored.
          String methodName = theMethod.close();

          getAssembler().restoreFocus();
          if( aVisitor.getMethodNesting() > 0 )
            addCode("if (").append(methodName).append("()) return true;\n");
          else
            addCode(methodName).append("();\n");
        }

        return null;
    }

    private void checkName(String aName)
    {
        // The name is only validated while editing; an invalid name produces a message but does
        // not stop generation.
        if( !BasicReference.isValidIdentifier(aName) )
        {
          addMessage("JSP-InvalidSymbolsInAttribute\tonlyonce\tname", aName);
        }
    }
}
