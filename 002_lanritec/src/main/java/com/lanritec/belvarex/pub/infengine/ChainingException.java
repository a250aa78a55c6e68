package com.lanritec.belvarex.pub.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * The base class of exceptions that can be thrown from the inference engine
 * when a goal or property cannot be resolved, such as missing property and
 * indeterminate goal.
 */
public class ChainingException
   extends PRRuntimeException 
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
   public static final String VERSION = ModuleVersion.register("$Id: ChainingException.java 0 2019-10-10 14:59:55Z - $");

   static final long serialVersionUID = 1605070119251920001L;

   private ClipboardPage mPage = null;       // the page where the goal/property was being resolved
   private String mReference = null;         // the reference that could not be determined
   private String mFullReference = null;     // the fully qualified reference, evaluated lazily

   /**
    * The detail passed to the base class is the page name (or "(unknown page)" when the page is
    * null) and the reference, separated by a tab.
    */
   public ChainingException(String aCause, ClipboardPage aPage, String aReference)
   {
      super(aCause, (aPage != null ? aPage.getName() : "(unknown page)") + "\t" + aReference);

      mPage = aPage;
      mReference = aReference;
   }

   /**
    * Same as the three-argument form, with the reason appended as a third tab-separated field.
    */
   public ChainingException(String aCause, ClipboardPage aPage, String aReference, String aReason)
   {
      super(aCause, (aPage != null ? aPage.getName() : "(unknown page)") + "\t" + aReference + "\t" + aReason);

      mPage = aPage;
      mReference = aReference;
   }

   final public ClipboardPage getPage()
   {
      return mPage;
   }

   /**
    * Returns null only when the reference was null; the result is cached, so later changes to the
    * page reference are not reflected.
    */
   final public String getReference()
   {
      // Lazy evaluation: the stored reference may be relative to the page
      // (it may start with a "."), so it is prefixed with the page reference on first use
      if (mFullReference == null && mReference != null)
      {
         mFullReference = mReference;
         if (mFullReference.startsWith(".") && mPage != null)
         {
            // A page reference "P" and a stored reference ".Prop" yield "P.Prop"; references
            // without the leading dot are returned unchanged.
            mFullReference = StringUtils.concat(0, mPage.getReference(), mFullReference);
         }
      }
      return mFullReference;
   }
}
