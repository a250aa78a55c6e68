package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.autostreams.StaticContentAssembly;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * A tag handler which handles the bundle tag.
 * If the bundle can be inlined, then the request will be generated
 * differently than default bundle requests.
 */
public class BundleTagHandler extends DefaultTagHandler {

    private static final String VERSION = ModuleVersion.register("$Id: BundleTagHandler.java 113819 2014-11-21 18:46:16Z jdoe $");
    private static final LogHelper oLog = new LogHelper(BundleTagHandler.class);

    public static final String sTagTypeScript = "script";
    public static final String sTagTypeStyle = "style";

    private static final String sAttributeType = "type";


    /**
     * Default constructor.
     *
     * @param aAssembler is the assembler driving the process
     */
    public BundleTagHandler(StreamBuilderAssembler aAssembler) {
        super(aAssembler);
    }   // BundleTagHandler(StreamBuilderAssembler)

    private final String[] oTagNames = new String[] { "bundle" };

    /**
     * Return the name of the tag that this module handles.
     *
     * @return bundle
     */
    @Override
    public String[] getTagNames() {
        return oTagNames;
    }   // getTagNames()

    /**
     * Handle the bundle custom tag.
     *
     * @param aTag is the custom tag.
     * @param aVisitor is the visitor used to traverse through nodes.
     * @throws JSPException if the tag is not properly handled
     */
    @Override
    public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException {
        // The mark lets a failed inline attempt be undone; assembleAndValidate may already have
        // emitted declarations and addBundle calls before it discovers a reason not to inline.
        getAssembler().getCodeBuffer().mark();

        // validate and assemble
        String cannotInlineReason = assembleAndValidate(aTag, aVisitor);

        if (cannotInlineReason == null) {
            getAssembler().getCodeBuffer().acceptToMark();
        } else {
            // already added some code, so must back up
            getAssembler().getCodeBuffer().rejectToMark();
            addCode("/*\n");
            addCode(" * Could not inline bundle tag because: ").append(cannotInlineReason).append("\n");
            addCode(" */");

            // On any failure the tag falls back to default bundle handling, preceded by a
            // generated comment giving the reason.
            super.handleTag(aTag, aVisitor);
        }

    }   // handleTag(JSPNode.CustomTag, JSPGenerator.GenerateVisitor)

    /**
     * Marshall through JSP, locate the enclosing static tag, and then attempt to inline the assembly of bundle.
     * @param aTag The pega:bundle Tag to assemble.
     * @param aVisitor The JSP visitor (for local var tracing)
     * @return null if successful.  A string giving a reason if not possible
     * @throws JSPException if unable to assemble the code.
     */
    private String assembleAndValidate(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException {

        // Checks run in order and each later failure overwrites cannotInlineReason, so the
        // returned reason is the last problem found, not the first.
        if (noInlining()) {
            return ("noInlining was specified!");
        }

        // find the static tag inside which this must be nested.
        String cannotInlineReason = null;

        JSPNode oParent = aTag.getParent();
        // Walks up through any depth of nesting until a custom tag whose short name is "static";
        // stops at the root with null if none exists.
        while(oParent != null &&
              (!(oParent instanceof JSPNode.CustomTag) || !((JSPNode.CustomTag)oParent).getShortName().equals("static"))) {
            oParent = oParent.getParent();
        }

        if (oParent == null) {
            cannotInlineReason = "Could not find enclosing static tag";
            addMessage("bundle tag: The bundle tag is only valid when it is nested within the static tag");
        }


        // Got the enclosing static tag, sanity-check the values.
        String sName = aTag.getAttributeVal("name");
        if (sName == null || sName.length() == 0) {
            cannotInlineReason = "name attribute is blank";
            addMessage("bundle tag: name attribute is blank");
            sName = null;
        }

        String sType = null;
        boolean bJsScriptType = false;

        // The type comes from the enclosing static tag, not from the bundle tag; only "script" and
        // "style" are accepted, compared case-sensitively before the later lowercasing.
        if (oParent != null) {
            sType = ((JSPNode.CustomTag) oParent).getAttributeVal(BundleTagHandler.sAttributeType);

            if (sType == null || sType.length() <= 0) {
                // no type attribute found
                cannotInlineReason = "Could not find type attribute in enclosing static tag";
                sType = null;
            } else {
                bJsScriptType = sType.equals(BundleTagHandler.sTagTypeScript);
                if (!bJsScriptType && !sType.equals(BundleTagHandler.sTagTypeStyle)) {
                    cannotInlineReason = "invalid type attribute \"" + sType + "\" used for Static tag \"" +
                                                sName + "\"";
                    addMessage("bundle tag: invalid type attribute \"", sType, "\" used for Static tag \"", sName, "\"");
                    sType = null;
                }
            }
        }


        // Assembly is attempted only when both name and type survived validation; otherwise the
        // reason set above is returned unchanged.
        if (sName != null && sType != null) {

            // Force to lowercase
            sType = StringUtils.toLowerCase(null, sType);
            sName = StringUtils.toLowerCase(null, sName);

            // provide a code buffer for hash code capturing...
            StaticContentAssembly sca = new StaticContentAssembly(getAssembler().getAssemblySupport(),
                                                                  sType,
                                                                  addCode(""),
                                                                  true,
                                                                  false);

            // Assemble the bundle and capture its checksum.
            cannotInlineReason = sca.bundleAssembleInline(sName);
            // The checksum is read after assembly; even a successful assembly is rejected if no
            // checksum was produced, since the runtime call needs it.
            String sChecksum = sca.getChecksum();

            if (cannotInlineReason == null) {
                if (sChecksum != null) {
                    // Add checksum call to the stream for render-time validation
                    String sTagObjectHandle = getAssembler().getUniqueID("pzStatic_");

                    // Emits a uniquely named local so several bundle tags in one stream do not
                    // collide on the variable name.
                    addCode("\tIStaticContentRuntime ").append(sTagObjectHandle).append(" = (IStaticContentRuntime)pageContext.getAttribute(\"static_tag_fields\");\n");
                    addCode("\t").append(sTagObjectHandle).append(".addBundle(\"").append(sName).append("\", \"").append(sChecksum).append("\");\n");
                } else {
                    cannotInlineReason = "missing checksum from validation logic";
                }
            }

        } // sName && sType

        return(cannotInlineReason);

    }   // assembleAndValidate(JSPNode.CustomTag, JSPGenerator.GenerateVisitor)
}        // class BundleTagHandler
