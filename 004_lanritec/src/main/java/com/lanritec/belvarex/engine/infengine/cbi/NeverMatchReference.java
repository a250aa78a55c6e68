package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

/**
 * This object is designed to express the concept of "when-to-chain: never"
 * as an implementation concept.  Rather than having to support a null
 * {@link ITrackableReference} (which would imply "never chain"), we 
 * instead return this sentinel which always returns false when determining
 * matches to forward chaining rules and whether autochain should fire.
 * 
 **/

public class NeverMatchReference implements ITrackableReference
{
  static final public String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: NeverMatchReference.java,v 1.2 2007/04/30 16:07:27 devuser Exp $");
  private static final NeverMatchReference gInstance = new NeverMatchReference();
  
  /**
   * There is only one instance, so callers may compare it by identity.
   */
  protected static final NeverMatchReference getInstance()
  {
    return(gInstance);
  }
  
  private NeverMatchReference ()
  {
  }

  public boolean matches(AtomicChangeReference aChangeRef)
  {
    // Here's the real work. We always return false, since (by definition) we
    // represent the "when-to-chain: never" state.
    return(false);
  }
  
  public String getChangeType()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }

  public String getLeafChangeClass()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }

  public String getLeafChangeProperty()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }

  /**
   * Returns null rather than an empty list. LegacyNetwork treats null as "no rules" and moves on.
   */
  public List getMatchingForwardChaininingRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference)
  {
    return(null);
  }

  public boolean isAutoChainMatch(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference)
  {
    return(false);
  }

  /**
   * Returns null, which LegacyNetwork's loops treat as having no applicable rules.
   */
  public List getAllApplicableRules(PRThreadImpl aThread, ClipboardPage aTopLevelPage, PropertyReference aChangeReference)
  {
    return(null);
  }

  public String getOriginalReference()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }

  public String getRelativeQualifiedReference()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }
  
  public String getUnmodifiedReference()
  {
    throw (new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing."));
  }


}
