/*
 * Produces the whitelist text for an action section by handing the section page and the generated
 * Java page to a new ActionAssembly, which also gets the public API of the calling thread's
 * PRThread.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.internal.stream.actions.ActionAssembly;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IRuleAssembly;

public class RuleAssembly implements IRuleAssembly
{
  /**
   * ModuleVersion.register runs during class initialisation, so this identifier is registered
   * before any instance exists.
   */
  private static final String VERSION =
    ModuleVersion.register( "$Id: RuleAssembly.java 207693 2016-08-11 23:17:59Z Taylor $" );
  private FirstUseAssembler assembler;

  public RuleAssembly( FirstUseAssembler assembler )
  {
    this.assembler = assembler;
  }

  public String assembleWhiteList(
                                     ClipboardPage sectionPage, // Page containing Action  
                                     ClipboardPage pyGenJava // Page containing Generated java
                                     )
  {
    PRThread thrHandle = ThreadContainer.get();
    // A new ActionAssembly is built on each call, so no assembly state is carried between calls.
    return new ActionAssembly( sectionPage, pyGenJava, thrHandle.getPublicAPI() ).doAssembly();
  }

}
