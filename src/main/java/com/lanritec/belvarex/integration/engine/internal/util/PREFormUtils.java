/*
 * Holds the thread and the calling rule's PublicAPI that an EFormUtils instance is made for. Both
 * are set once in the constructor and kept in protected final fields, so subclasses can reach
 * them; the class adds no behaviour of its own.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.EFormUtils;

/**
 * The electronic form (eForm) services of a rule's public API, made by the integration engine
 * provider for a thread and the stack frame of the rule that asks for them. EFormUtils declares no
 * member yet, so this holds only the context they would run in.
 */
public class PREFormUtils implements EFormUtils
{
  protected final PRThread mThread;

  protected final PublicAPI mTools;

  public PREFormUtils(PRThread aThread, PublicAPI aStackPtr)
  {
    mThread = aThread;
    mTools = aStackPtr;
  }
}
