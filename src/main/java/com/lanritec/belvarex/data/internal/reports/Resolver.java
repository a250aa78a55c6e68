/*
 * Chains resolvers in a singly linked list and runs each one on the same step and parameter pages.
 * process runs resolve on this resolver and then passes the pages to the next one. resolve skips
 * the content when the pre-condition is false. The post-condition can stop the rest of the chain
 * only by throwing.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public abstract class Resolver
{

   private static final String VERSION = ModuleVersion.register("$Id: Resolver.java 163643 2015-11-17 08:20:01Z JohnSmith $");

   private Resolver next;

   public Resolver()
   {
   }

   /**
    * Returns the argument, so a.setNext(b).setNext(c) builds the chain a, b, c.
    */
   public Resolver setNext(final Resolver resolver)
   {
      next = resolver;
      return resolver;
   }
   
   public final void process(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      resolve(stepPage, paramPage);
      if (next != null) next.process(stepPage, paramPage);
   }   

   protected boolean isValidPreConditions(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      return true;
   }

   protected boolean isValidPostConditions(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      return true;
   }   

   protected abstract void resolveContent(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException;

   public final void resolve(final ClipboardPage stepPage, final ParameterPage paramPage) throws SkipProcessingException
   {
      if (!isValidPreConditions(stepPage, paramPage)) return;
      resolveContent(stepPage, paramPage);
      // The result of this check changes nothing; only an exception from it stops later resolvers.
      if (!isValidPostConditions(stepPage, paramPage)) return;
   }   

}
