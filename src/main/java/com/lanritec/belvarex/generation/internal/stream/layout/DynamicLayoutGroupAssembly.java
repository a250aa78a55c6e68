/*
 * Generates Java source that renders a layout group once for each page of a named page list.
 * doAssembly first emits a separate method whose body is the LayoutGroupAssembly output under a
 * step page of the list's class. It then emits inline code that may open a templating component,
 * loops over the list pushing each page as a stack frame around a call to that method, and closes
 * the component. setting reads each layout setting from the section page, falling back to its
 * parent.
 */
package com.lanritec.belvarex.generation.internal.stream.layout;

import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

/**
 * The repeating layout group: one layout group (as LayoutGroupAssembly generates it) per page of
 * the page list the layout names (pyPageListProperty, of class pyPageListPropertyClass). The
 * group is generated once, into a method assembled in the context of the list's class; at
 * runtime each list page becomes the step page in turn and the method renders its group. With
 * templating on, the groups sit inside one DynamicLayoutGroup component.
 */
public class DynamicLayoutGroupAssembly extends ComponentAssembly implements IUIComponentAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: DynamicLayoutGroupAssembly.java $");

  private static final LogHelper oLog = new LogHelper(DynamicLayoutGroupAssembly.class);

  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

  private static final String DLG_METADATA = "pg_dlgMeta";

  private final ClipboardPage aSectionPage;

  private final Object[] args;

  /**
   * @param layoutPage the layout page, when the caller has one apart from the section page
   * @param sectionPage the layout group's section page
   * @param args args[0] is the Boolean localize flag
   */
  public DynamicLayoutGroupAssembly(ClipboardPage layoutPage, ClipboardPage sectionPage, ClipboardPage pyGenJava, Object[] args)
  {
    // The base class gets the layout page when one is given, otherwise the section page. Settings
    // below are still read from the section page.
    super(layoutPage == null ? sectionPage : layoutPage, pyGenJava);
    this.aSectionPage = sectionPage;
    this.args = args;
  }

  @Override
  public String doAssembly()
  {
    oStreamAssemblyLog.debug(getClass().getSimpleName() + ": " + aSectionPage.getReference());
    String pageList = setting("pyPageListProperty");
    String pageListClass = setting("pyPageListPropertyClass");
    // Without a page list there is nothing to loop over, so the error is logged and no code is
    // emitted at all, not even the item method.
    if (pageList.length() == 0)
    {
      oLog.error("Repeating layout group " + aSectionPage.getReference() + " names no page list; nothing generated");
      return null;
    }

    // the group of one list page, generated in the context of the list's class
    IGeneratedMethod itemMethod = assembler.createMethod("repeatLayoutGroupItem", true);
    assembler.emit("\n\npublic void ");
    // The name goes into the method header through the generated-method handle rather than being
    // written literally.
    itemMethod.insertMethodName(itemMethod.put(""));
    assembler.emitln("() {").increaseIndent();
    // Pushing the list's class as the step page makes property references in the group resolve
    // against a list page. The finally pop keeps the step page stack balanced even if the group's
    // assembly throws.
    assembler.pushStepPage(null, pageListClass, true, false);
    try
    {
      new LayoutGroupAssembly(aSectionPage, pyGenJava, args).doAssembly();
    }
    finally
    {
      assembler.popStepPage();
    }
    assembler.decreaseIndent().emitln("}");
    String itemMethodName = itemMethod.close();

    String format = setting("pyLayoutGroupTemplateType");
    // With template type Other, the custom format in pyLayoutGroupFormatOther is used. An empty
    // result leaves the format metadata out.
    if ("Other".equals(format))
      format = setting("pyLayoutGroupFormatOther");

    // Templating is decided by the generated code at runtime: the component is opened, and later
    // closed, only when the runtime status is 'Y'.
    assembler.emitln("boolean bDLGTemplating = pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y';");
    assembler.emitln("IUIComponent cc_dlg = null;");
    assembler.emitln("if (bDLGTemplating) {").increaseIndent();
    assembler.getUIAssembly().emitNewMetadataInstance(DLG_METADATA);
    assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYISREPEATLAYOUTGROUP.getNormalizedName(), "\"true\"", DLG_METADATA);
    if (format.length() > 0)
      assembler.getUIAssembly().emitMetadataAsRaw(UIComponentConstants.PYLAYOUTGROUPFORMAT.getNormalizedName(), "\"" + format + "\"", DLG_METADATA);
    assembler.emitln("cc_dlg = pzAuto.getUIComponent();");
    assembler.emitln("cc_dlg.beginComponent(\"DynamicLayoutGroup\", " + DLG_METADATA + ");");
    assembler.decreaseIndent().emitln("}");

    // each page of the list is the step page of its group
    assembler.emitln("ClipboardProperty cpDLGSource = tools.getProperty(\"" + pageList + "\");");
    // Each element of the property is unwrapped to its page value before use.
    assembler.emitln("java.util.Iterator dlgPages = cpDLGSource.iterator();");
    assembler.emitln("while (dlgPages.hasNext()) {").increaseIndent();
    assembler.emitln("ClipboardPage dlgItemPage = ((ClipboardProperty) dlgPages.next()).getPageValue();");
    // Each list page is pushed as a stack frame for one call only. The finally pops it even when
    // the item method throws.
    assembler.emitln("PRStackFrame dlgItemFrame = pega.pushStackFrame(\"DynamicItem\", null, dlgItemPage, true, false);");
    assembler.emitln("try {");
    assembler.emitln(itemMethodName + "();");
    assembler.emitln("} finally {");
    assembler.emitln("pega.popStackFrame(dlgItemFrame, false);");
    assembler.emitln("}");
    assembler.decreaseIndent().emitln("}");
    assembler.emitln("if (bDLGTemplating) {");
    assembler.emitln("cc_dlg.endComponent();");
    assembler.emitln("}");
    // Always null, because all output has already gone to the assembler stream.
    return null;
  }

  /** A setting of the layout, from the section page or (for a group) its parent page. */
  private String setting(String aName)
  {
    String value = aSectionPage.getStringIfPresent(aName);
    // Falls back to the parent page only when the value is absent or empty. For example, a group
    // with no pyPageListProperty of its own uses its parent layout's value.
    if ((value == null || value.length() == 0) && aSectionPage.getParentPage() != null)
      value = aSectionPage.getParentPage().getStringIfPresent(aName);
    return value == null ? "" : value;
  }
}
