/*
 * Generates Java source for UI components by writing lines through the IAssemblyStreamSupport
 * given to the constructor. Layout, tree-grid, repeating-layout, layout-group and section-include
 * requests are each handed to a dedicated assembly object whose doAssembly() does the work. The
 * emit* methods write statements that create metadata objects and put values into them. Each
 * instance keeps its own unique-ID counter, stream hash and non-template flag, while the set of
 * template component names is shared and filled once when the class loads.
 */
package com.lanritec.belvarex.generation.internal.stream;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.generation.internal.stream.controls.ParagraphAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.DynamicLayoutGroupAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.HierarchyTreeGridAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.LayoutContainerAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.LayoutGroupAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.LayoutHeaderAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.RepeatingDynamicLayoutAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.SectionIncludeAssembly;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentDefaults;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IUIAssembly;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class UIAssembly implements IUIAssembly 
{
  private static final String VERSION = ModuleVersion.register("$Id: UIAssembly.java 207693 2016-08-11 23:17:59Z DevUserSix $");

  protected static final LogHelper oLog = new LogHelper(UIAssembly.class);
  
  /**
   * Entries must stay lowercase, because isTemplateComponent(String) lowercases its argument
   * before the lookup.
   */
  private static final String[] templateComponents = {"link","dropdown","label","radiogroup","icon","text","datepicker","dynamiclayout","sectioninclude","sub_section","dynamicrepeating","pxlink","dynamiccolumn","button","pxbutton","layoutgroup","dynamiclayoutgroup","repeatingdynamiclayoutgroup","acdefaultview"};
  private static Set templatizedSet = new HashSet();
  private IAssemblyStreamSupport assembler = null;
  private String streamHash = null;
  /**
   * Pre-incremented by getUnitqueCounter, so the first ID an instance issues is 1.
   */
  private int uniqueCounter = 0;
  private boolean hasNonTemplateComponent = false;
  /**
   * Matches a Param. reference at the start of a line, or one preceded by a character other than a
   * quote, word character or dot, in any case. For example, "a+Param.x" matches through the '+',
   * while "'Param.x'" and "obj.Param.x" do not.
   */
  private Pattern regex =
      Pattern.compile("^Param\\.|[^'\"\\w\\d.]Param\\.+",  Pattern.CASE_INSENSITIVE | Pattern.MULTILINE
          | Pattern.UNICODE_CASE); 

  
  public UIAssembly(IAssemblyStreamSupport assembly)
  {
    this.assembler = assembly;
  }
  
  static
  {
    for(String i : templateComponents)
      templatizedSet.add(i);
    
  }
  
  /**
   * Only a pyType of PARAGRAPH (any case) has an assembly. Any other or missing type is logged as
   * an error and returns null.
   */
  @Override
  public String assembleControl(ClipboardPage cellPage, ClipboardPage pyGenJava)
  {
    IUIComponentAssembly componentAssembly = null;
    String controltype = cellPage.getString("pyType");
    if("PARAGRAPH".equalsIgnoreCase(controltype))
    {
      componentAssembly = new ParagraphAssembly(cellPage,pyGenJava);
    }
    
    if(componentAssembly == null)
    {
      oLog.error("Control Assembly not found for "+controltype);
      return null;
    }
    
    return componentAssembly.doAssembly();
  }

  @Override
  public boolean isTemplateComponent(String aName)
  {
    // A null aName throws NullPointerException; "DropDown" matches "dropdown".
    return templatizedSet.contains(aName.toLowerCase());
  }
  


  @Override
  public void assembleLayoutContainer(ClipboardPage aSectionPage,
      ClipboardPage aLayoutPage, ClipboardPage aPyGenJava, HashStringMap args)
  {
    new LayoutContainerAssembly(aSectionPage, aLayoutPage, aPyGenJava, args).doAssembly();
    
  }

@Override
public void assembleLayoutHeader(ClipboardPage aSectionPage,
		ClipboardPage aLayoutPage, ClipboardPage aPyGenJava, HashStringMap aArgs) {
	new LayoutHeaderAssembly(aSectionPage, aLayoutPage, aPyGenJava, aArgs).doAssembly();
}

  @Override
  public String assembleTreeGrid(ClipboardPage sectionPage, ClipboardPage layoutPage, ClipboardPage aPyGenJava, HashStringMap aArgs)
  {
	return new HierarchyTreeGridAssembly(sectionPage, layoutPage, aPyGenJava, aArgs).doAssembly();
  }
  
  /*
   * Identify if the section body is converted to Templatizer components,
   * based on the grid properties of its second layout.
   */
  @Override
  public boolean isTemplateComponent(ClipboardPage sectionPage)
  {
	boolean isTemplate = false;
	ClipboardProperty cp_sectionBody = sectionPage.getProperty("pySectionBody");
    // Any body size other than three returns false without reading grid properties.
    if (cp_sectionBody.size() == 3) {
      ClipboardPage secondPage = cp_sectionBody.getPageValue(2);
      ClipboardPage pg_pyGridProps = secondPage.getPage("pyGridProps");
      // True when pyNextGenGrid is exactly "true" or pyNextGenTreeGrid is exactly "false"; empty
      // values never count.
      isTemplate = "true".equals(pg_pyGridProps.getString("pyNextGenGrid")) || "false".equals(pg_pyGridProps.getString("pyNextGenTreeGrid"));
    }
    return isTemplate;
  }

  @Override
  public void assembleRepeatingDynamicLayout(ClipboardPage aSectionPage,
      ClipboardPage aLayoutPage, ClipboardPage aPyGenJava, Object[] aArgs)
  {
    new RepeatingDynamicLayoutAssembly(aSectionPage, aLayoutPage, aPyGenJava, aArgs).doAssembly();
    
  }

  @Override
  public void assembleDynamicLayoutGroup(ClipboardPage aLayoutPage,
      ClipboardPage aSectionPage, ClipboardPage aPyGenJava, Object[] aArgs)
  {
    new DynamicLayoutGroupAssembly(aLayoutPage, aSectionPage, aPyGenJava, aArgs).doAssembly();
    
  }

  @Override
  public void assembleLayoutGroup(ClipboardPage aSectionPage,
      ClipboardPage aPyGenJava, Object[] aArgs)
  {
    new LayoutGroupAssembly(aSectionPage, aPyGenJava, aArgs).doAssembly();
    
  }

  /**
   * Writes the put only when UIComponentDefaults says the value is not already the component's
   * default. For example, property "size", value "10", object "md" emits md.put("size","10");.
   */
  public void emitMetadata(String propertyName, String value, String metadataObjectName, String componentName)
  {
    if(!UIComponentDefaults.isDefaultExist(componentName,propertyName,value,metadataObjectName))
    {
      assembler.emitln(concat(metadataObjectName,".put(","\"",propertyName,"\",","\"",value,"\");"));
    }
  }

  /**
   * Null, empty or whitespace-only values are skipped before the default check.
   */
  public void emitMetadataIfNotEmpty(String propertyName, String value, String metadataObjectName, String componentName)
  {
    if(!StringUtils.isBlank(value))
    {
      emitMetadata(propertyName,value,metadataObjectName, componentName);
    }
  }

  /**
   * Declares and assigns in one statement; emitNewMetadataInstanceWithNull followed by
   * emitMetadataInitialization splits this into a declaration and a later assignment.
   */
  public void emitNewMetadataInstance(String metadataObjectName)
  {
    assembler.emitln(concat("IUIComponentMetadata ",metadataObjectName," = pzAuto.getUIComponentRuntime().createMetadata();"));


  }

  /**
   * Unlike emitMetadata, the value is written unquoted as a Java expression and no default check
   * is made. For example, value "x.size()" gives md.put("n",x.size());.
   */
  public void emitMetadataAsRaw(String propertyName, String value, String metadataObjectName)
  {
    assembler.emitln(concat(metadataObjectName,".put(","\"",propertyName,"\",",value,");"));
  }

  public void emitMetadataAsRawIfNotEmpty(String propertyName, String value, String metadataObjectName)
  {
    if(!StringUtils.isBlank(value))
    {
      emitMetadataAsRaw(propertyName,value,metadataObjectName);
    }
  }

  /**
   * The source variable must already be declared in the generated code, or that code will not
   * compile.
   */
  public void emitEmbedMetadata(String propertyName, String srcMetadataObjectName, String targetMetadataObjectName)
  {
    assembler.emitln(concat(targetMetadataObjectName,".putMetadata(\"",propertyName,"\",",srcMetadataObjectName,");"));
  }

  public void emitEmbedMetadataInArray(String propertyName, String srcMetadataObjectName, String targetMetadataObjectName)
  {
    assembler.emitln(concat(targetMetadataObjectName,".addMetadataInArray(\"",propertyName,"\",",srcMetadataObjectName,");"));
  }

  public void emitNewMetadataInstanceWithNull(String metadataObjectName)
  {
    assembler.emitln(concat("IUIComponentMetadata ",metadataObjectName, " = null;  "));
  }

  public void emitMetadataInitialization(String metadataObjectName)
  {
    assembler.emitln(concat(metadataObjectName,  " = pzAuto.getUIComponentRuntime().createMetadata();  "));

  }

  /*
   * Returns an unique  string for each component
   */
  public String getStreamUniqueID()
  {
      // Returns a Java expression, not a literal. The counter is fixed at generation time, while
      // pxUniqueStreamHash is resolved in the generated code; for example, the third call yields
      // pxUniqueStreamHash+"_3".
      return "pxUniqueStreamHash+\"_"+getUnitqueCounter()+"\"";
  }
  
  /*
   * Unique counter managed per assembly instance
   */
  public int getUnitqueCounter()
  {
      // Every call advances the counter, so calling it only to read the value uses up an ID.
      return ++uniqueCounter;
  }

  public void setStreamHash(String hash)
  {
    streamHash = hash;
  }
  
  public String getStreamHash()
  {
    return streamHash;
  }

  public String assembleSectionInclude(ClipboardPage incInfoPage, String type)
  {
	  // Both overloads pass this instance's assembler, so the include's output goes into the same
	  // stream.
	  return new SectionIncludeAssembly(incInfoPage,assembler,type).doAssembly();
  }

  public String assembleSectionInclude(ClipboardPage incInfoPage, String type,ClipboardPage pyGenJava)
  {
	  return new SectionIncludeAssembly(incInfoPage,assembler,type,pyGenJava).doAssembly();
  }
  
  @Override
  public void emitNonTemplateMarker()
  {
    // Both marker methods set the flag. This one emits the statement itself, while
    // getNonTemplateMarker returns it for the caller to place.
    hasNonTemplateComponent = true;
    assembler.emitln("pxIsNonTemplateStream = true;");
  }
  
  @Override
  public String getNonTemplateMarker()
  {
    hasNonTemplateComponent = true;
    return "pxIsNonTemplateStream = true;";
  }

  @Override
  public boolean isValidClientExpression(String expression)
  {
    // Blank expressions count as valid; otherwise any Param. reference the regex finds makes the
    // expression invalid.
    if(!StringUtils.isBlank(expression))
      return !regex.matcher(expression).find();
    return true;
  }

  @Override
  public boolean hasNonTemplateComponent()
  {
    return hasNonTemplateComponent;
  }
  
  /**
   * Joins the parts in order; a null part is appended as the text "null".
   */
  private String concat(String... s1)
  {
    StringBuilder sb = new StringBuilder();
    for(String s : s1)
      sb.append(s);
    return sb.toString();
  }
}
