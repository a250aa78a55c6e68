package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.autostreams.StaticContentAssembly;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This is an inline tag handler to inline some cases of file tags.  Most of the inlining
 * is too complicated to perform for basic requirements and as such, will not be inlined.
 * Basically it will only inline a file that inside a tag that has all the needed information.
 */
public class FileTagHandler extends DefaultTagHandler {

  static private final String VERSION =
    ModuleVersion.register("$Id: FileTagHandler.java 113819 2014-11-21 18:46:16Z MeghaGupta $");

  private static final LogHelper oLog = new LogHelper(FileTagHandler.class);

  // Supported values of the static tag's type attribute
  public static final String sTagTypeScript = "script";
  public static final String sTagTypeStyle = "style";

  // Attribute names on the enclosing static tag
  private static final String sAttributeType = "type";
  private static final String sAttributeApp = "app";
  private static final String sAttributePath = "path";
  private static final String sAttributeSysgen = "sysGen";

  public FileTagHandler(StreamBuilderAssembler aAssembler) {
    super(aAssembler);
  }

  private final String[] oTagNames = new String[]{ "file" };

  public String[] getTagNames() {
    return oTagNames;
  }

  /**
   * This inlines a file if and only if the enclosing Static tag supplies a valid type and app.
   * Basically that we are setting these attributes in a enclosing Static tag and use it from there.
   * Otherwise it does a regular call though the tag library.
   */
  @Override
  public void handleTag(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException {
    // Code written during the inlining attempt is kept only when it succeeds; on failure it is
    // rolled back and the normal tag-library call is emitted with a comment giving the reason.
    getAssembler().getCodeBuffer().mark();
    String failureReason = assembleAndValidate(aTag, aVisitor);
    if (failureReason == null) {
      getAssembler().getCodeBuffer().acceptToMark();
    }
    else {
      getAssembler().getCodeBuffer().rejectToMark();
      addCode("/*\n");
      addCode(" * Could not inline ").append(getTagNames()[0]).append(" tag because: ").append(failureReason).append("\n");
      addCode(" */");
      super.handleTag(aTag, aVisitor);
    }
  }

  private String assembleAndValidate(JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor) throws JSPException {
    if (noInlining())
      return "noInlining was specified!";

    // cannotInlineReason stays null while inlining is possible; otherwise it holds
    // the reason why it is not.
    String cannotInlineReason = null;
    JSPNode parent = aTag.getParent();
    // Walks up to the nearest ancestor custom tag whose short name is "static"; other custom tags
    // in between are skipped.
    while ((parent != null) && ((!(parent instanceof JSPNode.CustomTag) ||
                                ((JSPNode.CustomTag) parent).getShortName().equals("static") == false))) {
      parent = parent.getParent();
    }
    if (parent == null) {
      cannotInlineReason = "Could not find enclosing static tag";
      // Validation continues after a failure, so cannotInlineReason ends up holding the last
      // problem found.
      addMessage("file tag: The file tag is only valid when it is nested within the static tag");
    }
    // Get name for validating
    String name = aTag.getAttributeVal("name");
    if ((name == null) || (name.length() == 0)) {
      name = null;
      cannotInlineReason = "name attribute is blank";
    }
    // Get type from parent Static element, also set cannot inline if this does not exist!
    String type = null;
    if (parent != null) {
      type = ((JSPNode.CustomTag) parent).getAttributeVal(sAttributeType);
      boolean bJsScriptType = false;
      // Only "script" and "style" static types can be inlined.
      if ((type != null) && (type.length() > 0)) {
        bJsScriptType = type.equals(sTagTypeScript);
        // But also needs to check for 'style' type attribute of the static tag type
        if ((bJsScriptType) || (type.equals(sTagTypeStyle)) == true) {
          // Validated
        }
        else {
          cannotInlineReason = "invalid type attribute \"" + type + "\" used for Static tag \"" + name + "\"";
        }
      }
      else {
        cannotInlineReason = "Could not find type attribute in enclosing static tag";
      }
    }
    String app = null;
    if (parent != null) {
      app = ((JSPNode.CustomTag) parent).getAttributeVal(sAttributeApp);
      if ((app == null) || (app.length() == 0)) {
        app = null;
        cannotInlineReason = "app attribute is blank";
        addMessage("file: app attribute is not defined in the parent static tag of " + ((name == null) ? "<unknown>" : name) + " file");
      }
      else if ((app.indexOf('$') > -1) || isJSPExpression(app)) {
        cannotInlineReason = "app attribute is an expression: \"" + app + "\"";
        app = null;
      }
    }
    boolean isSysgen = false;
    if (parent != null) {
      String sysgenValue = ((JSPNode.CustomTag) parent).getAttributeVal(sAttributeSysgen);
      if ((sysgenValue != null) && (sysgenValue.length() > 0))
        isSysgen = Boolean.valueOf(sysgenValue).booleanValue();
    }
    if (cannotInlineReason == null) {
      StaticContentAssembly sca = new StaticContentAssembly(getAssembler().getAssemblySupport(), type, addCode(""), true, isSysgen);
      sca.setApp(app);
      // A non-null return from fileAssembleInline is the failure reason and stops the inlining.
      cannotInlineReason = sca.fileAssembleInline(name);
      String sChecksum = sca.getChecksum();
      String sFileName = sca.getFileName();
      String sFileExtension = sca.getFileType();
      if (cannotInlineReason == null) {
        // All three values are needed to emit the addFile call; if any is missing the attempt is
        // treated as failed.
        if (sChecksum != null && sFileExtension != null && sFileName != null) {
          String staticRef = getAssembler().getUniqueID("pzStatic_");
          addCode("\tIStaticContentRuntime ").append(staticRef).append(" = (IStaticContentRuntime)pageContext.getAttribute(\"static_tag_fields\");\n");
          addCode("\t").append(staticRef).append(".addFile(\"").append(sFileName).append("\", \"").append(sChecksum).append("\", \"").append(sFileExtension).append("\");\n");
        }
        else {
          cannotInlineReason = "missing fields from validation logic";
        }
      }
    }
    return cannotInlineReason;
  }

}
