package com.lanritec.belvarex.pub.runtime;

import java.util.List;

/**
  * @version $Id: RuleDeclareCollection.java,v 1.1 2006/10/04 19:03:28 Exp $
*/

public interface RuleDeclareCollection extends GeneratedJava
{
   String COPYRIGHT    = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = "$Id: RuleDeclareCollection.java,v 1.1 2006/10/04 19:03:28 bob Exp $";

   /**
     * Returns the rules.
     * @return List
     */
    public List getRules();
}
