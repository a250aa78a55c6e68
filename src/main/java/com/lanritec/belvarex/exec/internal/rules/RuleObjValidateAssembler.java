package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Assembler to handle rule-obj-validate rules
 */
public class RuleObjValidateAssembler extends ActivityAssembler implements
  JavaGenerator
{

  private static final String VERSION = ModuleVersion.register("$Id: RuleObjValidateAssembler.java 43616 2013-01-14 16:49:12Z AlexMorgan $");
  
  public RuleObjValidateAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler) aFUA);
  }

  @Override
  /**
   * Tells what the class will implement: the reusable FUA interface
   * plus MetadataAvail.
   */
  public String getInterfaceName()
  {
    StringBuilder interfaceName = StringBuilderFactory.acquire(128);
    interfaceName.append(super.getFUAReuseableInterfaceName());
    interfaceName.append(", MetadataAvail");
    return StringBuilderFactory.exchangeForString(interfaceName);
  }
  
  /**
   * Specifies the code for the constructor.  
   */
  @Override
  public String getConstructorBody()
  {
    return "\t\tcleanForReuse(aContext);\n"; // Just clean ourselves up.
  }
  
  /**
   *  Adds the class name
   */
  @Override
  public void addClassHeader(StringBuffer aCode)
  {
    mAssemblerBase.addClassHeaderForFUAReusable(aCode);
  }
  
  /**
   * Overrides methodInit from ActivityAssembler.
   * Sets pyAuthenticatedOnly to false before the usual initialization.
   */
  @Override
  public void methodInit()
  {
    getDefinition().putString("pyAuthenticatedOnly", "false");
    super.methodInit();
  }
  
  /**
   * Overrides methodFinish from ActivityAssembler.
   * Generates the metadata field and the getMetadata() method.
   * The data for the metadata comes from the .pyMetaData property,
   * but if that property is empty, it is generated from the parameters
   * of the first step.
   */
  @Override
  public void methodFinish()
  {
    super.methodFinish();
    
    // The generated class holds one static map shared by all instances; each branch below must
    // assign it exactly once inside the static block opened here.
    addCode("/** Metadata for the rule */\n");
    addCode("private static final Map oMetaData;\n\n");
    addCode("// initialize metadata for the rule\n");
    addCode("static {\n");
    
    // An absent property and an empty one both fall through to the step-parameter path.
    ClipboardProperty rows = getDefinition().getIfPresent("pyMetaData");
    if(rows != null && rows.size() != 0)
    {
      generateMetaData(rows);
    }
    else
    {
      // This path may assign null to the metadata field, so callers of the generated getMetadata()
      // can receive null.
      generateMetaDataFromOldRule();
    }
    addCode("}\n\n");
    
    addCode("/** Returns metadata for this rule instance */\n");
    addCode("public Map getMetadata() {\n").
            append("return oMetaData;\n").
            append("}\n\n");
    
    // Imports are added after the code that uses them; the generated source only compiles because
    // the import list is collected separately from the body.
    addImport("java.util.Map");
    addImport("java.util.HashMap");
  }
  
  /**
   * Called from methodFinish to generate metadata from the .pyMetaData
   * property, one entry per row.
   *
   * @param aRows Contains the pyMetaData property.
   */
  private void generateMetaData(ClipboardProperty aRows)
  {
    addImport("java.util.HashMap");
    
    // The row count is used as the map's initial capacity, so a rule with three rows emits "new
    // HashMap(3)".
    addCode("final Map metadataTemp = new HashMap(").append(aRows.size()).append(");\n");
    Iterator validationIterator = aRows.iterator(); // Cycle through the rule-level rows
    while (validationIterator.hasNext())
    {
      // Get the metadata from one row
      ClipboardPage validationRow = ((ClipboardProperty)validationIterator.next()).getPageValue();
      String propertyName = validationRow.getString("PropertyName", true);
      // A property name of "." stands for the page itself and is stored under the empty-string
      // key.
      if(propertyName.equals("."))
      {
        propertyName = "";
      }
      
      // Row values are escaped before being spliced between quotes, so the generated string
      // literals stay valid.
      addCode("metadataTemp.put(\"").append(StringUtils.escapeIntoJavaString(propertyName)).append("\",");

      // Write out the string array with the metadata
      addCode("new String [] {").
              // 1) ValidateAs
              append("\"").append(StringUtils.escapeIntoJavaString(validationRow.getString("ValidateAs", true))).append("\",").
              // 2) Continue
              append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Continue", true))).append("\",").
              // 3) Default
              append("\"").append(StringUtils.escapeIntoJavaString(StringUtils.unquote(validationRow.getString("Default", true)))).append("\",").
              // 4) Required
              append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Required", true))).append("\",").
              // 5) Message
              append("\"").append(StringUtils.escapeIntoJavaString(StringUtils.unquote(validationRow.getString("ErrorMessage", true)))).append("\",").
              // 6) OnlyIfChanged
              append("\"").append(StringUtils.interpretBoolean(validationRow.getString("OnlyIfChanged", true))).append("\"").
              append("}").
              append(");\n");
    }
    addImport("java.util.Collections");
    // The map is built in a local first and published wrapped as unmodifiable, so callers of
    // getMetadata() cannot alter the shared static map.
    addCode("oMetaData = Collections.unmodifiableMap(metadataTemp);\n");
  }
  
  /**
   * Called from methodFinish to generate metadata from the .pyParamArray
   * of the first step in .pySteps, used when .pyMetaData is empty.
   */
  @SuppressWarnings("unchecked")
  private void generateMetaDataFromOldRule()
  {
    ClipboardProperty steps = getDefinition().getProperty("pySteps");
    if(steps != null && steps.size() != 0)
    {
      // Only one step.
      Iterator stepIter = steps.iterator();
      // Only the first step is read; any further steps are ignored.
      for(int i = 0; stepIter.hasNext() && i < 1; i++)
      {
        ClipboardPage nextStepRef = ((ClipboardProperty)stepIter.next()).getPageValue();
        // Get the parameter array
        ClipboardProperty rows = nextStepRef.getProperty("pyParamArray");
        // A first step without parameters yields null metadata rather than an empty map.
        if(rows == null || rows.size() == 0)
        {
          addCode("oMetaData = null;\n");
          return;
        }
        // Write the mapping into metadata for the call
        addCode("oMetaData = new HashMap(").append(rows.size()).append(");\n");
        Iterator validationIterator = rows.iterator();
        while (validationIterator.hasNext())
        {
          // Get the metadata from one row
          ClipboardPage validationRow = ((ClipboardProperty)validationIterator.next()).getPageValue();
          addCode("oMetaData.put(\"").append(StringUtils.escapeIntoJavaString(validationRow.getString("PropertyName", true))).append("\",");
          // Write out the metadata array
          addCode("new String [] {").
                  append("\"").append(StringUtils.escapeIntoJavaString(validationRow.getString("ValidateAs", true))).append("\",").
                  append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Continue", true))).append("\",").
                  append("\"").append(StringUtils.escapeIntoJavaString(StringUtils.unquote(validationRow.getString("Default", true)))).append("\",").
                  append("\"").append(StringUtils.interpretBoolean(validationRow.getString("Required", true))).append("\",").
                  append("\"").append(StringUtils.escapeIntoJavaString(StringUtils.unquote(validationRow.getString("ErrorMessage", true)))).append("\",").
                  append("\"").append(StringUtils.interpretBoolean(validationRow.getString("OnlyIfChanged", true))).append("\"").
                  append("}").
                  append(");\n");
        }
      }
    }
    else
    {
      addCode("oMetaData = null;\n");
    }
  }
}
