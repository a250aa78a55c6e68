/*
 * Turns a parameter page into a flat comparison container named "Param", with one
 * ParameterScalarAdaptor per entry using the entry key as its name. Clipboard property values
 * contribute their string value and string values are used as is; any other value type stops
 * construction with a RuntimeException. Insert and remove return null, so this container produces
 * no differences of those kinds.
 */
package com.lanritec.belvarex.data.internal.compare.parameters;

import com.lanritec.belvarex.data.internal.compare.AbstractPageContainer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;
import java.util.Map;

public class ParameterPageAdaptor extends AbstractPageContainer
{

   private static final String VERSION = ModuleVersion.register("$Id: ParameterPageAdaptor.java 11113 2011-05-29 18:41:12Z asmith $");

   public ParameterPageAdaptor(ParameterPage aParams)
   {
      super("Param");
      
      Iterator<Map.Entry> iterContent = aParams.entrySet().iterator();
      while (iterContent.hasNext())
      {
         Map.Entry meParam = iterContent.next();
         // Keys are cast to String, so a key of any other type throws ClassCastException.
         String sKey = (String)meParam.getKey();
         Object objValue = meParam.getValue();
         String sValue = null;
         if (objValue instanceof ClipboardProperty)
         {
            sValue = ((ClipboardProperty)objValue).getStringValue();
         }
         else if (objValue instanceof String)
         {
            sValue=(String)objValue;
         }
         else
         {
            throw new RuntimeException("Compare Tools doesn't yet support values other than strings");
         }
         
         // Children are added in the entry set's iteration order.
         addChild(new ParameterScalarAdaptor(sKey, sValue));
      }
      
   }
   
   public String getReference()
   {
      // This fixed reference is the same "Param" prefix that ParameterScalarAdaptor puts in front
      // of each name.
      return "Param";
   }
   
   @Override
   public String getLabel( )
   {
      return null;
   }

   @Override
   public Difference generateInsert()
   {
      return null;
   }

   @Override
   public Difference generateRemove()
   {
      return null;
   }

}
