/*
 * Keeps a stack of TriggerDetails in an ArrayDeque: push adds at the tail, pop drops the tail, and
 * getExecutionPath reads from head to tail, so each push needs a matching pop for the path to stay
 * accurate.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The triggers a declarative context is running, innermost last: pushed when a trigger starts,
 * popped when it ends, so a trigger fired from another one shows the chain that led to it.
 */
public class TriggerTracker
{
   private final Deque<TriggerDetails> mTriggers = new ArrayDeque<TriggerDetails>();

   public void push(TriggerDetails aTrigger)
   {
      // ArrayDeque rejects null elements, so pushing a null trigger throws NullPointerException.
      mTriggers.addLast(aTrigger);
   }

   public void pop()
   {
      // pollLast returns null on an empty deque, so an extra pop is ignored rather than throwing.
      mTriggers.pollLast();
   }

   /**
    * The running triggers from the outermost to the innermost, one a line.
    */
   public String getExecutionPath()
   {
      StringBuilder path = new StringBuilder();
      for (Iterator<TriggerDetails> it = mTriggers.iterator(); it.hasNext();)
      {
         path.append(it.next());
         // The arrow and line break go only between entries: two triggers give "R1 (I1) ->" then
         // "R2 (I2)" on the next line, and an empty stack gives an empty string.
         if (it.hasNext())
            path.append(" ->\n");
      }
      return path.toString();
   }
}
