/*
 * Turns a harness page into generated Java. One HarnessContainerStreamSupport is created on the
 * shared assembler for each entry of pySections and assembled at once, and the method names it
 * returns are collected into call statements. Only after all containers are emitted is the work
 * area's own method opened and filled with those calls. setGenJava must come before assembly,
 * because the stored page is handed to every container.
 */
package com.lanritec.belvarex.generation.internal.stream.component;

import com.lanritec.belvarex.generation.internal.stream.AssemblyStreamSupport;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.UIAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IComponentStreamAssembly;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;

import java.util.Iterator;

/**
 * Assembles the work area of a page-view harness: the harness's sections (pySections) are laid
 * out one after the other inside the work area's content, each assembled as a harness container
 * (HarnessContainerStreamSupport) in a method of its own; the work area's method calls them in
 * order, skipping none (visibility is each container's own when condition).
 */
public class HarnessWorkAreaStreamSupport extends AssemblyStreamSupport implements IComponentStreamAssembly
{
  private static final String VERSION = ModuleVersion.register("$Id: HarnessWorkAreaStreamSupport.java $");

  private static final LogHelper oLog = new LogHelper(HarnessWorkAreaStreamSupport.class);

  /**
   * Null until setGenJava runs; assembly passes whatever it holds on to each container unchanged.
   */
  private ClipboardPage pyGenJava = null;

  public HarnessWorkAreaStreamSupport(StreamBuilderAssembler aCaller)
  {
    super(aCaller);
  }

  /**
   * @param harnessXML the harness rule's page
   * @return the name of the generated method that renders the work area
   */
  @Override
  public String assembly(ClipboardPage harnessXML)
  {
    String harnessName = harnessXML.getString("pyStreamName");
    ClipboardProperty sections = harnessXML.getProperty("pySections");

    // each container's method is generated before the work area's method that calls them
    StringBuilder calls = new StringBuilder();
    int sectionIndex = 0;
    for (Iterator it = sections.iterator(); it.hasNext();)
    {
      // Incremented before use, so indices and IDs start at 1: a harness named Main gets
      // MainWorkAreaSection1, MainWorkAreaSection2 and so on.
      sectionIndex++;
      ClipboardPage section = ((ClipboardProperty) it.next()).getPageValue();
      HarnessContainerStreamSupport containerAssembly = new HarnessContainerStreamSupport(getAssembler());
      containerAssembly.setSectionID(harnessName + "WorkAreaSection" + sectionIndex);
      containerAssembly.setSectionIndex(sectionIndex);
      containerAssembly.setGenJava(pyGenJava);
      containerAssembly.setHarnessUIAssembly((UIAssembly) getUIAssembly());
      // assembly returns the generated method's name, so appending the call suffix turns it into
      // one call statement per section, in pySections order.
      calls.append(containerAssembly.assembly(section)).append("();\n");
    }
    // An empty section list is only logged; the work area method is still generated, with an empty
    // body.
    if (sectionIndex == 0)
      oLog.warn("Work area of harness " + harnessName + " has no sections");

    // Created only after every container is assembled, so the containers' methods are emitted
    // first and this one last.
    IGeneratedMethod buildWorkArea = createMethod("buildWorkArea", true);
    emit("public void ");
    buildWorkArea.insertMethodName(buildWorkArea.put(""));
    emitln("() {").increaseIndent();
    emit(calls.toString());
    decreaseIndent().emitln("}");
    // close yields the generated method's name, which the caller uses to call the work area.
    return buildWorkArea.close();
  }

  /**
   * The work area has no metadata of its own: each of its containers generates its metadata as
   * it is assembled.
   */
  @Override
  public void generateMetaData(ClipboardPage aPage)
  {
  }

  @Override
  public void generateRenderer()
  {
  }

  @Override
  public void setGenJava(ClipboardPage aPyGenJava)
  {
    pyGenJava = aPyGenJava;
  }
}
