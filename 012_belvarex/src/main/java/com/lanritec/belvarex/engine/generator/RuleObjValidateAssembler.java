package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Produces for an Object-Validate rule the Java methods
 * for the generated Java object.
 * <p>
 * The generated activity class also implements the MetadataAvail interface 
 * based on the information held in this rule. 
 */
public class RuleObjValidateAssembler extends ActivityAssembler implements JavaGenerator {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: RuleObjValidateAssembler.java,v 1.2 2006/04/26 21:10:21 builder Exp $");

   public RuleObjValidateAssembler(FirstUseAssembler aFUA) {
      super((FUAInstance) aFUA);
   }

   /**
    * Appends MetadataAvail to the parent's interface list, e.g. "Activity, X" becomes "Activity,
    * X, MetadataAvail".
    */
   public String getInterfaceName() {
      final StringBuffer interfaceName = StringBufferFactory.acquire(128);
      interfaceName.append(super.getInterfaceName()).append(", MetadataAvail");
      return StringBufferFactory.exchangeForString(interfaceName);
   }

   /**
    * Runs the parent's finish first, then appends a static metadata map and its getMetadata
    * accessor to the generated class.
    */
   public void methodFinish() {
      super.methodFinish();
      // now add the code to support the MetadataAvail interface...

      // add the metadata definition and its static initializer
      addCode("/** Metadata for the rule */\n");
      addCode("private static final Map metadata;\n\n");
      addCode("// initialize metadata for the rule\n");
      addCode("static {\n");
      final ClipboardProperty steps = getDefinition().getProperty("pySteps");
      // A missing or empty step list still emits an assignment, because a static final field must
      // be assigned exactly once in the static block.
      if (steps == null || steps.size() == 0) {
        addCode("metadata = null;\n");
      } else {
        // only the first step carries the validation rows
        Iterator stepIter = steps.iterator();
        // The bound i < 1 limits this loop to the first step; later steps never contribute
        // metadata.
        for (int i = 0 ; stepIter.hasNext() && i < 1 ; i++) {
           final ClipboardPage nextStepRef = ((ClipboardProperty)stepIter.next()).getPageValue();
           final ClipboardProperty rows = nextStepRef.getProperty("pyParamArray");
           // A first step without rows yields a null map, so getMetadata returns null rather than
           // an empty map.
           if (rows == null || rows.size() == 0) {
              addCode("metadata = null;\n");
              break;
           }
           // The map is sized to the row count, e.g. 5 rows gives new HashMap(5).
           addCode("metadata = new HashMap(").append(rows.size()).append(");\n");
           for (Iterator validationIterator = rows.iterator() ; validationIterator.hasNext() ; ) {
              final ClipboardPage validationRow = ((ClipboardProperty) validationIterator.next()).getPageValue();
              // Each row becomes one entry keyed by property name; a repeated name overwrites the
              // earlier entry at class load.
              addCode("metadata.put(\"").append(validationRow.getString("PropertyName")).append("\",");
              // The array order is fixed: validateAs, continue, default, required, errorMessage,
              // onlyIfChanged, so index 3 is the required flag.
              addCode("new String [] {").// property - validateAs - continue - default - required - errorMessage - onlyIfChanged
                      append("\"").append(validationRow.getString("ValidateAs")).append("\",").
                      append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Continue"))).append("\",").
                      append("\"").append(StringUtils.unquote(validationRow.getString("Default"))).append("\",").
                      append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Required"))).append("\",").
                      append("\"").append(StringUtils.unquote(validationRow.getString("ErrorMessage"))).append("\",").
                      append("\"").append(StringUtils.interpretBoolean(validationRow.getString("OnlyIfChanged"))).append("\"").
                      append("}").append(");\n");
           } // end for each row
         } // end for each step
      }
      addCode("}\n\n"); // for the static init
      // add the method for the MetadataAvail interface
      addCode("/** Returns metadata for this rule instance */\n");
      addCode("public Map getMetadata() {\n").
         append("return metadata;\n").
         append("}\n\n");
      // The imports are registered because the emitted code uses the simple names Map and HashMap.
      addImport("java.util.Map");
      addImport("java.util.HashMap");
      } // end methodFinish

}
