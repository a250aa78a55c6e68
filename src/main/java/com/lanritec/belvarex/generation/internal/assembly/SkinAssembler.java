/*
 * Builds the Java source of a skin class, extending AbstractSkin, from the skin definition page
 * that mAssemblerBase and getDefinition return. The assembler framework drives it in three steps.
 * methodHeader emits imports, static fields, accessors and helper methods, then opens perform().
 * methodBody emits perform()'s body, which collects base stylesheet names, reuses or builds cached
 * CSS files for the plain, legacy, right-to-left and JSON variants, and then branches on the
 * pyAction parameter. methodFinish closes perform() and emits getFormats, getExpressThemes and the
 * chart theme methods; the private helpers read the definition's 1-based .pyElements list, whose
 * values end up in emitted string literals through escapeJavaString.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.AbstractSkin;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IMethod;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates the Java Skins based on the Skin Rule name.
 */
public class SkinAssembler extends AppRuleAssembler implements JavaGenerator
{
  private static final String VERSION = ModuleVersion
      .register("$Id: SkinAssembler.java 188315 2016-04-19 11:19:13Z JordanBlake $");

  /**
   * Property names read from format style pages. pyColor, pyWidth and the font entries become the
   * attribute names written by emitExpressThemesProp, and pyOther is the one attribute that method
   * never resolves through a mixin.
   */
  private static final String pyColor =  "pyColor";
  private static final String pxObjClass =  "pxObjClass";
  private static final String pyWidth =  "pyWidth";
  private static final String pyName =  "pyName";
  private static final String pyFace =  "pyFace";
  private static final String pyOther =  "pyOther";
  private static final String pySize =  "pySize";
  private static final String pySizeUnit =  "pySizeUnit";
  private static final String pyLabel =  "pyLabel";
  private static final String pyFontWeight =  "pyFontWeight";
  /**
   * Logs only while the class is being generated; the oLog calls inside emitted strings are source
   * text of the generated class and refer to a logger that class resolves itself.
   */
  private static final LogHelper oLog = new LogHelper(SkinAssembler.class);


  // execution context in which the skin is assembled
  private IExecutable mContext;

  /**
   * Component classes whose formats are also grouped by their pyTemplateType, giving extra
   * "template" keys in the generated getFormats map; every other component gets only the standard,
   * custom and specialised lists.
   */
  private final static Set templateComponents  = new HashSet(2);
  static 
  {
    templateComponents.add("Embed-Skin-Component-ScreenLayout");
    templateComponents.add("Embed-Skin-Component-ColumnLayout");
  }
  
  /**
   * DefaultConstructor To initialize the First time use assembler for skins
   * @param aFua
   */
  public SkinAssembler(FirstUseAssembler aFua)
  {
    // The first-use assembler goes straight to AppRuleAssembler; the execution context arrives
    // later through finishCtor.
    super(aFua);
  }


  /**
   * Get the constructor body for the skin
   */
  @Override
  public String getConstructorBody()
  {
    // The generated skin's constructor gets no statements from here; all runtime work happens in
    // perform() and in the methods emitted by methodHeader and methodFinish.
    return "";
  }

  /**
   * Append the quoted format name onto the end of the comma separated buffer
   * 
   * @param tempSB
   * @param formatName
   */
  private void appendToFormatMap(StringBuilder tempSB, String formatName)
  {
    // Append to format map
    if (tempSB.length() != 0)
    {
      // A comma is added only before the second and later entries, so the buffer is always a
      // well-formed argument list for the emitted Arrays.asList call.
      tempSB.append(",");
    }
    // Each name is quoted and escaped; appending "Standard" and then "Bold" to an empty buffer
    // yields "Standard","Bold" with the quotes, ready to paste between the parentheses of
    // Arrays.asList.
    tempSB.append("\"").append(escapeJavaString(formatName)).append("\"");
  }

  /**
   * Escapes a value for use inside a string literal of the generated Java source
   * 
   * @param aValue
   * @return the escaped value
   */
  private static String escapeJavaString(final String aValue)
  {
    // Null is passed through as null rather than turned into an empty string, so callers get back
    // exactly what they passed in when there is no value.
    if (aValue == null)
    {
      return null;
    }
    // Sixteen extra characters of capacity cover a few escapes without regrowth; the builder still
    // grows if more are needed.
    final StringBuilder escaped = new StringBuilder(aValue.length() + 16);
    for (int i = 0; i < aValue.length(); i++)
    {
      final char c = aValue.charAt(i);
      // Backslash and double quote are the only printable characters that could end or alter a
      // Java string literal, so each gets a leading backslash: a"b becomes a\"b.
      if (c == '\\' || c == '"')
      {
        escaped.append('\\').append(c);
      }
      else if (c < 0x20)
      {
        // Control characters become three-digit octal escapes, so newline (10) is written as \012
        // and tab (9) as \011. Padding to three digits stops a following digit from being read as
        // part of the escape, which a shorter form like \12 would allow.
        escaped.append(String.format("\\%03o", (int) c));
      }
      else
      {
        // All other characters, including non-ASCII ones, are copied unchanged.
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * @param skinPage
   */
  private void formatMap(final ClipboardPage skinPage)
  {
    // For each component page in .pyElements, sorts its enabled format names into buckets and
    // emits one formats.put per non-empty bucket into the generated getFormats. Keys are the
    // component class followed by a bucket suffix, so getFormats returns null for a component and
    // bucket that had no names.
    String componentName;
    String formatName;
    ClipboardProperty components = skinPage.getIfPresent(".pyElements");
    ClipboardProperty formats;
    Iterator<ClipboardProperty> componentIter = components.iterator();
    // getFormat Spoke details....
    while (componentIter.hasNext())
    {
      // Each entry of .pyElements holds one component page; its formats decide both the component
      // name and the bucket contents.
      ClipboardPage component = (componentIter.next()).getPageValue();
      // Reset per component so a component with no formats at all does not reuse the previous
      // component's name; it then produces keys that are just the suffix, such as "standard".
      componentName = "";

      // Ten buffers are borrowed from the factory for this component and released together at the
      // end of the iteration; template buffers are borrowed lazily and released right after they
      // are emitted.
      final StringBuilder standard = StringBuilderFactory.acquire();
      final StringBuilder nonLegacyFormats = StringBuilderFactory.acquire();
      final StringBuilder segmentedFormats = StringBuilderFactory.acquire();
      final StringBuilder radioFormats = StringBuilderFactory.acquire();
      final StringBuilder customradioFormats = StringBuilderFactory.acquire();
      final StringBuilder customsegmentedFormats = StringBuilderFactory.acquire();
      final StringBuilder standardradioFormats = StringBuilderFactory.acquire();
      final StringBuilder standardsegmentedFormats = StringBuilderFactory.acquire();
      final StringBuilder custom = StringBuilderFactory.acquire();
      final StringBuilder disabledInherited = StringBuilderFactory.acquire();
      
      // One buffer per pyTemplateType, created the first time a format of that type is seen, so
      // template types with no enabled formats produce no key.
      final HashMap<String, StringBuilder> templates = new HashMap<String, StringBuilder>();

      formats = component.getProperty(".pyFormats");
      Iterator<ClipboardProperty> formatIter = formats.iterator();
      // The component may not have any it's own formats, but may have inherited
      // ones.
      // In this case, determine the component by looking at one of the inherited
      // formats
      
      // If there is no .pyFormats element, check the inherited formats as well assuming we always have a format 
      ClipboardProperty inheritedFormats = component.getIfPresent(".pyInheritedFormats");
      
      // Only when the component has no local formats and at least one inherited format is the name
      // taken from the inherited list; otherwise the local loop below sets it.
      if (!formatIter.hasNext() && (inheritedFormats != null) && (inheritedFormats.size() > 0))
      {
        // Index 1 is the first entry, as clipboard lists here are counted from 1.
        componentName = inheritedFormats.getPageValue(1).getString(".pxObjClass");
      }

      while (formatIter.hasNext())
      {
        ClipboardPage format = formatIter.next().getPageValue();
        
        // NOTE: Inherited formats are in a separate property, so we know by looking at the format, if it is indeed an inherited one
        // The componentName has to be present in the format class itself, as it can have only formats from the same component hierarchy
        componentName = format.getString(pxObjClass);
        
        // disabled formats are not added to the generated format lists
        if(!"true".equals(format.getStringIfPresent("pyFormatDisabled")))
        {
          formatName = format.getString(pyName);

          // ScreenLayout and ColumnLayout formats go into a template bucket as well as into the
          // buckets below.
          if (templateComponents.contains(componentName))
          {
            final String templateType = format.getStringIfPresent("pyTemplateType");

            StringBuilder template = templates.get(templateType);
            if (template == null)
            {
              template = StringBuilderFactory.acquire(100);
              templates.put(templateType, template);
            }

            appendToFormatMap(template, formatName);
          }

          // formats flagged as standard, or named "Standard", go to the standard list; all others are custom
          final boolean isStandardFormat = (format.getBoolean("pyIsStandard") || "Standard".equals(formatName));
         
          if (isStandardFormat)
          {
            appendToFormatMap(standard, formatName);
          }
          else
          {
            appendToFormatMap(custom, formatName);
          }
          // Button formats whose pyStyles(Body).pyBackground(Default).pyOption is not image are non legacy formats
          if (componentName.equalsIgnoreCase("Embed-Skin-Component-Button")
            && !format.getPage(".pyStyles(Body).pyBackground(Default)").getString(".pyOption").equalsIgnoreCase("image"))
          {
            // Only button formats are tested here; a button whose body background option is
            // anything but "image", compared without case, is listed as non-legacy.
            appendToFormatMap(nonLegacyFormats, formatName);
          }
          // Standard and Custom RadioButton and segmented buttons
          if (componentName.equalsIgnoreCase("Embed-Skin-Component-RadioButton"))
          {
            // A radio button format with pyRBType "segmented" goes to the segmented lists and
            // every other value to the radio lists; each then also goes to the standard or custom
            // variant of that list, so one name can sit in three buckets.
            if (!"segmented".equals(format.getString(".pyRBType")))
            {
              appendToFormatMap(radioFormats, formatName);
              if (isStandardFormat)
              {
                appendToFormatMap(standardradioFormats, formatName);
              }
              else
              {
                appendToFormatMap(customradioFormats, formatName);
              }
            }
            else
            {
              // Segmented formats follow the same standard/custom split as radio ones, using the
              // isStandardFormat value computed above.
              appendToFormatMap(segmentedFormats, formatName);
              if (isStandardFormat)
              {
                appendToFormatMap(standardsegmentedFormats, formatName);
              }
              else
              {
                appendToFormatMap(customsegmentedFormats, formatName);
              }

            }
          }
        }
      }

      // Template entries are emitted before the other buckets and in HashMap order, which has no
      // fixed sequence; getFormats only does keyed lookups, so the order does not matter there.
      for (Map.Entry<String, StringBuilder> templateEntry : templates.entrySet())
      {
        // The key joins component class, "template" and template type with no separator: a
        // ScreenLayout format of type T gives the key Embed-Skin-Component-ScreenLayouttemplateT.
        emit("formats.put(\"").emitEscaped(componentName).emit("template").emit(escapeJavaString(templateEntry.getKey())).emit("\",").emit("new ArrayList(Arrays.asList(").emit(templateEntry.getValue().toString()).emitln(")));");

        // The template buffer goes back to the factory at once, as it is no longer read after its
        // formats.put has been emitted.
        StringBuilderFactory.release(templateEntry.getValue());
      }

      // Disabled inherited formats are stored as plain strings, not pages, so getStringValue is
      // used; the loop counts from 1 to size, and an empty list leaves the buffer empty and emits
      // nothing.
      final ClipboardProperty disabledInheritedFormats = component.getProperty(".pyDisabledInheritedFormats");
      for(int i = 1; i <= disabledInheritedFormats.size(); i++)
      {
        appendToFormatMap(disabledInherited, disabledInheritedFormats.getStringValue(i));
      }

      // Each list is emitted only when non-empty, so a missing key in the generated map means no
      // format of that kind; for example Embed-Skin-Component-Button with no custom formats has no
      // Embed-Skin-Component-Buttoncustom entry.
      if (standard.length() != 0)
      {
        // Key example: component Embed-Skin-Component-Button with suffix "standard" gives
        // Embed-Skin-Component-Buttonstandard.
        emit("formats.put(\"").emitEscaped(componentName).emit("standard").emit("\", " + "new ArrayList(Arrays.asList(").emit(standard.toString()).emitln(")));");
      }
      if (custom.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("custom").emit("\", " + "new ArrayList(Arrays.asList(").emit(custom.toString()).emitln(")));");
      }
      if (disabledInherited.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("disabledInherited").emit("\", " + "new ArrayList(Arrays.asList(").emit(disabledInherited.toString()).emitln(")));");
      }
      if (nonLegacyFormats.length() != 0)
      {
        // This key exists only for button components, as the non-legacy buffer is filled only in
        // the button branch.
        emit("formats.put(\"").emitEscaped(componentName).emit("nonLegacyFormats").emit("\", " + "new ArrayList(Arrays.asList(").emit(nonLegacyFormats.toString()).emitln(")));");
      }
      if (radioFormats.length() != 0)
      {
        // The radio, segmented and their standard/custom variants below are filled only for
        // RadioButton components, so other components never emit these keys.
        emit("formats.put(\"").emitEscaped(componentName).emit("radio").emit("\", " + "new ArrayList(Arrays.asList(").emit(radioFormats.toString()).emitln(")));");
      }
      if (segmentedFormats.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("segmented").emit("\", " + "new ArrayList(Arrays.asList(").emit(segmentedFormats.toString()).emitln(")));");
      }
      if (customradioFormats.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("customradio").emit("\", " + "new ArrayList(Arrays.asList(").emit(customradioFormats.toString()).emitln(")));");
      }
      if (customsegmentedFormats.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("customsegmented").emit("\", " + "new ArrayList(Arrays.asList(").emit(customsegmentedFormats.toString()).emitln(")));");
      }
      if (standardradioFormats.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("standardradio").emit("\", " + "new ArrayList(Arrays.asList(").emit(standardradioFormats.toString()).emitln(")));");
      }
      if (standardsegmentedFormats.length() != 0)
      {
        emit("formats.put(\"").emitEscaped(componentName).emit("standardsegmented").emit("\", " + "new ArrayList(Arrays.asList(").emit(standardsegmentedFormats.toString()).emitln(")));");
      }
      
      // Every buffer acquired at the top of this iteration is released here, after all emits that
      // read it; releasing any earlier would hand a builder still in use back to the factory.
      StringBuilderFactory.release(standard);
      StringBuilderFactory.release(custom);
      StringBuilderFactory.release(radioFormats);
      StringBuilderFactory.release(segmentedFormats);
      StringBuilderFactory.release(customradioFormats);
      StringBuilderFactory.release(customsegmentedFormats);
      StringBuilderFactory.release(standardradioFormats);
      StringBuilderFactory.release(standardsegmentedFormats);
      StringBuilderFactory.release(disabledInherited);
      StringBuilderFactory.release(nonLegacyFormats);
    }
  }

  private void generateExpressThemMapItem(final ClipboardPage skinPage, final String[] formatDetails, final String refProp, final String[] attr)
  {
    // Emits one expressThemes.add of a HashMap literal for a single format, or nothing when that
    // format cannot be found. The label array pairs by index with formatDetails, and every detail
    // array built in expressThemeMap has six entries to match it.
    final String[] formatLabels = { "pyName", "pyLabel", "parentName", "parentLabel", "pxObjClass", "pyElementRef" };

    // Stays null unless the Base settings special case below finds a page, which makes the name
    // lookup that follows the fallback.
    ClipboardPage formatPg = null;
    final String elementDetails = formatDetails[0];
    // "Base settings" is not looked up by name; the code reads the first inherited format of
    // element 43 instead.
    if ("Base settings".equals(elementDetails))
    {
      final ClipboardPage elemPage = skinPage.getPage(".pyElements(43)");
      // The inherited format is used unless pyInheritFromParent is exactly "false" or the element
      // has no inherited formats; either way formatPg stays null and the name lookup below runs.
      if (!"false".equals(elemPage.getString("pyInheritFromParent")) && (elemPage.getProperty(".pyInheritedFormats").size() > 0))
      {
        formatPg = elemPage.getPage(".pyInheritedFormats(1)");
      }
    }

    if (formatPg == null)
    {
      // The last detail entry is the .pyElements index to search, for example "16" for the Strong,
      // Standard and Simple colour formats, and formatDetails[0] is the format name matched
      // against pyName.
      formatPg = getComponentPage(skinPage, formatDetails[0], formatDetails[formatDetails.length - 1]);
    }

    final String stringsSeparatedByComma = "\",\"";
    final String putStr = "put(\"";
    final String endStr = "\");";
    // When no format of that name exists in the element, no map is emitted, so the generated list
    // simply lacks that theme entry.
    if (formatPg != null)
    {
      // Emits an anonymous HashMap subclass with an instance initializer, so the put calls that
      // follow run on the new map before it is added to expressThemes.
      emit("expressThemes.add(new HashMap<String,String>(){{");
      increaseIndent();

      // Writes the six fixed details under the names in formatLabels, for example pyName=Page
      // background and pyElementRef=1; only the values are escaped, as the labels are fixed
      // literals.
      for (int i = 0; i < formatDetails.length; i++)
      {
        // Expression Themes' EnableTextOnly mode details
        emit(putStr).emit(formatLabels[i]).emit(stringsSeparatedByComma).emitEscaped(formatDetails[i]).emitln(endStr);
      }

      // One put per style attribute, each value resolved through any inherited preset by
      // emitExpressThemesProp.
      for (int i = 0; i < attr.length; i++)
      {
        emitExpressThemesProp(skinPage, formatPg, refProp, attr[i]);
      }

      // Stores "true" as it appears on the page when it equals "true" ignoring case; any other
      // value, including empty, is written as "false".
      if ("true".equalsIgnoreCase(formatPg.getString("pyIsCreatedFromExpress")))
      {
        emit(putStr).emit("pyIsCreatedFromExpress").emit(stringsSeparatedByComma).emit(formatPg.getString("pyIsCreatedFromExpress")).emitln(endStr);
      }
      else
      {
        emit(putStr).emit("pyIsCreatedFromExpress").emit(stringsSeparatedByComma).emit("false").emitln(endStr);
      }

      emitln("}});");
    }
    
  }

  private void expressThemeMap(final ClipboardPage skinPage)
  {
    // Style paths inside a format page. The two Body paths are used for the Strong, Standard and
    // Simple entries, and emitExpressThemesProp turns the first Body into Default when following
    // presets.
    final String backgroundPageRef = ".pyStyles(Default).pyBackground(Default)";
    final String borderPageRef = ".pyStyles(Default).pyBorder(Default)";
    final String textPageRef = ".pyStyles(Default).pyText(Default)";
    final String buttonBackgroundPageRef = ".pyStyles(Body).pyBackground(Default)";
    final String buttonTextPageRef = ".pyStyles(Body).pyText(Default)";

    // Maps a group-and-name key to its six detail strings; it serves only as a lookup table for
    // the calls below, which fix the order of entries in the generated list.
    final HashMap formatNames = new HashMap();

    // Put the Details in HashMap
    formatNames.put("Colors_Page_background",
        new String[] { "Page background", "Page background", "Colors", "Colors", "Embed-Skin-Background", "1" });
    // Each array holds, in order, the values for pyName, pyLabel, parentName, parentLabel,
    // pxObjClass and pyElementRef. The first names the format looked up and the last is the
    // .pyElements index searched.
    formatNames.put("Colors_Header_background",
        new String[] { "Header background", "Header background", "Colors", "Colors", "Embed-Skin-Background", "1" });
    formatNames.put("Colors_Work_area_background",
        new String[] { "Work area background", "Tile background", "Colors", "Colors", "Embed-Skin-Background", "1" });
    formatNames.put("Colors_Borders", new String[] { "Borders", "Tile border", "Colors", "Colors", "Embed-Skin-Background", "1" });
    // These three colour entries are searched in element 16 instead of element 1 and take their
    // colour from the button paths passed below.
    formatNames.put("Colors_Strong", new String[] { "Strong", "Strong", "Colors", "Colors", "Embed-Skin-Background", "16" });
    formatNames.put("Colors_Standard", new String[] { "Standard", "Standard", "Colors", "Colors", "Embed-Skin-Background", "16" });
    formatNames.put("Colors_Simple", new String[] { "Simple", "Simple", "Colors", "Colors", "Embed-Skin-Background", "16" });
    formatNames.put("Colors_General", new String[] { "General", "Main text", "Colors", "Colors", "Embed-Skin-Font", "1" });
    formatNames.put("Colors_Heading_2", new String[] { "Heading 2", "Tiles and headings", "Colors", "Colors", "Embed-Skin-Font", "1" });
    formatNames.put("Colors_Link", new String[] { "Link", "Links", "Colors", "Colors", "Embed-Skin-Font", "1" });
    // Element 43 goes with the Base settings special case in generateExpressThemMapItem.
    formatNames.put("TextFamily_Base_settings", new String[] { "Base settings", "Default", "TextFamily", "Text", "Embed-Skin-Font", "43" });
    formatNames.put("TextFamily_General", new String[] { "General", "Normal", "TextFamily", "Text", "Embed-Skin-Font", "1" });
    formatNames.put("TextFamily_Header_Text", new String[] { "Header Text", "Title", "TextFamily", "Text", "Embed-Skin-Font", "1" });
    formatNames.put("TextFamily_Heading_1", new String[] { "Heading 1", "Heading 1", "TextFamily", "Text", "Embed-Skin-Font", "1" });
    formatNames.put("TextFamily_Heading_2", new String[] { "Heading 2", "Heading 2", "TextFamily", "Text", "Embed-Skin-Font", "1" });
    formatNames.put("TextFamily_Heading_3", new String[] { "Heading 3", "Heading 3", "TextFamily", "Text", "Embed-Skin-Font", "1" });
    formatNames.put("TextFamily_Heading_4", new String[] { "Heading 4", "Heading 4", "TextFamily", "Text", "Embed-Skin-Font", "1" });

    // Put attrs in HashMap
    final String[] colorProp = { pyColor };
    // Border entries report width as well as colour; font entries report size, unit, weight, face
    // and pyOther.
    final String[] borderProp = { pyColor, pyWidth };
    final String[] faceProp = { pySize, pySizeUnit, pyFontWeight, pyFace, pyOther };

    // Colors
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Page_background"), backgroundPageRef, colorProp);
    // The call order here is the order of entries in the generated expressThemes list: fixed
    // colours, extra colours, fixed text styles, then extra text styles.
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Header_background"), backgroundPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Work_area_background"), backgroundPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Borders"), borderPageRef, borderProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Strong"), buttonBackgroundPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Standard"), buttonTextPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Simple"), buttonTextPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_General"), textPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Heading_2"), textPageRef, colorProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_Link"), textPageRef, colorProp);

    final String formatList = ".pyFormats";
    String formatName = null;
    String formatKey = null;
    // To Generate details for newly formats added to Colors
    Iterator<ClipboardProperty> formatsColor = skinPage.getProperty(".pyElements(1)").getPageValue().getProperty(formatList).iterator();
    // Extra colour entries come from element 1's local formats that were created from the express
    // editor and have mixin type Combination.
    while (formatsColor.hasNext())
    {
      final ClipboardPage currentFormat = formatsColor.next().getPageValue();
      // Both conditions must hold; a Font mixin in the same element is picked up by the text loop
      // further down instead.
      if (currentFormat.getProperty(".pyIsCreatedFromExpress").toBoolean() && "Combination".equals(currentFormat.getString(".pyMixinType")))
      {
        formatName = currentFormat.getString(".pyName");
        // Spaces become underscores to build the key, so a format "Brand Accent" gets the key
        // Colors_Brand_Accent, while its name and label stay as written.
        formatKey = formatName.replaceAll(" ", "_");
        // generate the expressTheme Map for newly formats added in Colors
        formatNames.put("Colors_" + formatKey, new String[] { formatName, formatName, "Colors", "Colors", "Embed-Skin-Background", "1" });
        // Extra colour entries always use element 1 and the default background path, unlike the
        // fixed Strong, Standard and Simple entries.
        generateExpressThemMapItem(skinPage, (String[]) formatNames.get("Colors_" + formatKey), backgroundPageRef, colorProp);
      }
    }

    // TextFamily
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Base_settings"), textPageRef, faceProp);
    // Text entries read the default text path and report the five font attributes; all of them
    // except Base settings are searched in element 1.
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_General"), textPageRef, faceProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Header_Text"), textPageRef, faceProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Heading_1"), textPageRef, faceProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Heading_2"), textPageRef, faceProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Heading_3"), textPageRef, faceProp);
    generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_Heading_4"), textPageRef, faceProp);

    // To Generate details for newly formats added to Text(TextFamily)
    final Iterator<ClipboardProperty> formats = skinPage.getProperty(".pyElements(1)").getPageValue().getProperty(formatList).iterator();
    // Reads element 1's formats again, this time keeping express-created formats with mixin type
    // Font.
    while (formats.hasNext())
    {
      final ClipboardPage currentFormat = formats.next().getPageValue();
      // Only Font mixins become text entries, so a format is never listed both as an extra colour
      // and as an extra text style.
      if (currentFormat.getProperty(".pyIsCreatedFromExpress").toBoolean() && "Font".equals(currentFormat.getString(".pyMixinType")))
      {
        formatName = currentFormat.getString(".pyName");
        // A format named "Big Title" gets the key TextFamily_Big_Title and is searched in element
        // 1 with the font attribute list.
        formatKey = formatName.replaceAll(" ", "_");
        // generate the expressTheme Map for newly formats added in TextFamily
        formatNames.put("TextFamily_" + formatKey, new String[] { formatName, formatName, "TextFamily", "Text", "Embed-Skin-Font", "1" });
        generateExpressThemMapItem(skinPage, (String[]) formatNames.get("TextFamily_" + formatKey), textPageRef, faceProp);
      }
    }

  }

  private void emitExpressThemesProp(final ClipboardPage skinPage, ClipboardPage formatPg, final String propPageRef, final String propName)
  {
    // Emits one put of an attribute's value for the current theme map. The value is the format's
    // own unless the format defers to a mixin, in which case the mixin chain is followed to the
    // format that really sets it.
    final String pyUseCustom = "pyUseCustom";
    String useCustom = "";
    String propValue = "";
    // used for computing the final value of the SkinMixinsPresetProperties of Express Skin
    final String methodPropName = propName;
    String mixinName = "";

    // The format's own value is read first and is what gets emitted whenever no mixin supplies a
    // replacement.
    propValue = formatPg.getProperty(propPageRef).getPageValue().getString(methodPropName);
    useCustom = formatPg.getProperty(propPageRef).getPageValue().getString(pyUseCustom);
    // Only when pyUseCustom is "false", ignoring case, is a mixin consulted; any other value,
    // empty included, keeps the format's own value.
    if ("false".equalsIgnoreCase(useCustom))
    {
      final String override = formatPg.getProperty(propPageRef).getPageValue().getStringIfPresent(methodPropName + "Override");
      // A per-attribute override flag such as pyColorOverride that is absent or "false" means the
      // attribute is not overridden locally; pyOther is never resolved through a mixin.
      if (((override == null) || "false".equals(override)) && !(pyOther.equalsIgnoreCase(propName)))
      {
        // The mixin is named by pyThemePropertyRef; the value "Theme" means the name sits in
        // pyInheritPreset instead.
        mixinName = formatPg.getProperty(propPageRef).getPageValue().getString("pyThemePropertyRef");
        if ("Theme".equals(mixinName))
        {
          mixinName = formatPg.getProperty(propPageRef).getPageValue().getString("pyInheritPreset");
        }
        // Mixin pages keep their styles under Default, so the first Body becomes Default:
        // .pyStyles(Body).pyBackground(Default) turns into
        // .pyStyles(Default).pyBackground(Default). Paths without Body are unchanged.
        final String propertyPageRef = propPageRef.replaceFirst("Body", "Default");
        final ClipboardPage newFormatPg = getCorrectMixinPage(skinPage, mixinName, propertyPageRef, methodPropName);
        // If the chain ends without a page, the format's own value read above is kept.
        if (newFormatPg != null)
        {
          propValue = newFormatPg.getProperty(propertyPageRef).getPageValue().getString(methodPropName);
        }
      }
    }

    // The attribute name comes from the fixed arrays in expressThemeMap, so only the value needs
    // escaping.
    emit("put(\"").emit(propName).emit("\",\"").emitEscaped(propValue).emitln("\");");
  }

  private ClipboardPage getCorrectMixinPage(final ClipboardPage skinPage, final String formatName, final String propertyPageRef, final String propName)
  {
    // Follows pyInheritPreset links through element 1's formats, starting from the given name.
    // Trace: A has preset B and no override, so the loop moves to B; B has preset "" and no
    // override, so B is returned. A page whose override is "true" is returned at once; a name not
    // found ends the loop with null.
    String inheritPreset = formatName;
    do
    {
      // The search is always in element 1, whatever element the starting format came from.
      final ClipboardPage newFormatPg = getComponentPage(skinPage, inheritPreset, "1");
      if (newFormatPg != null)
      {
        // The next name is read before deciding, so when the page is not returned the loop
        // continues with its preset.
        inheritPreset = newFormatPg.getProperty(propertyPageRef).getPageValue().getString("pyInheritPreset");
        final String override = newFormatPg.getProperty(propertyPageRef).getPageValue().getStringIfPresent(propName + "Override");
        // A page stops the walk when it overrides the attribute, or when it neither overrides nor
        // inherits further; an empty preset with some other override value ends the loop with
        // null.
        if ((((override == null) || "false".equals(override)) && "".equals(inheritPreset)) || "true".equals(override))
        {
          return newFormatPg;
        }
      }
      else
      {
        // An unknown name empties the preset so the do-while ends and the method returns null.
        inheritPreset = "";
      }
    }
    while (!"".equals(inheritPreset));
    return null;
  }

  private ClipboardPage getComponentPage(final ClipboardPage skinPage, final String formatName, final String type)
  {
    // Finds a format page by exact, case-sensitive pyName in element type, trying local formats
    // before inherited ones so a local format shadows an inherited one of the same name; returns
    // null when neither list has it.
    String currentFormat;
    // type is the element's index as text, such as "1" or "43", placed inside the list reference.
    final ClipboardProperty componentPage = skinPage.getIfPresent(".pyElements(" + type + ")");
    Iterator<ClipboardProperty> formats;
    final String[] formatLists = { ".pyFormats", ".pyInheritedFormats" };

    // Search the local formats first, then the inherited ones
    for (String formatList : formatLists)
    {
      formats = componentPage.getProperty(formatList).iterator();
      while (formats.hasNext())
      {
        // Loop through All formats to find the one with the given name
        final ClipboardPage currentFormatPG = formats.next().getPageValue();
        currentFormat = currentFormatPG.getString(".pyName");
        // The first match wins; later formats with the same name in the same list are never
        // reached.
        if (currentFormat.equals(formatName))
        {
          return currentFormatPG;
        }
      }
    }
    return null;
  }

  private HashMap<String, ClipboardPage> getLocalFormatMap(final ClipboardPage skinPage, final String type)
  {
    // Returns the local formats of one element keyed by pyName; an element that is not present
    // gives an empty map, and inherited formats are not included.
    ClipboardProperty elementsList = skinPage.getIfPresent(".pyElements(" + type + ")");
    final HashMap<String, ClipboardPage> formatMap = new HashMap<String, ClipboardPage>();

    if( null != elementsList)
    {
        Iterator<ClipboardProperty> formatsIter = elementsList.getProperty(".pyFormats").iterator();
        while (formatsIter.hasNext())
        {
          ClipboardPage formatPage = formatsIter.next().getPageValue();

          String name = formatPage.getString(".pyName");
          // On duplicate names the first format in list order is kept.
          if (!formatMap.keySet().contains(name))
          {
            formatMap.put(name, formatPage);
          }
        }
    }

    return formatMap;
  }

  /**
   *  emit the different input param var & fn to be used to selectively include pzbase* css content in the asssembly 
   */
  private void emitPzbaseInclusionTestFn()
  {
	    // Emits a field, a file list and emitPzbase into the generated class. emitPzbase adds a
	    // stylesheet name to cssFilesToRead for any action except generateCssOptimized; for that
	    // action it also drops names found in setPzbaseToSkip.
	    this.emitln("private java.util.Set<String> setPzbaseToSkip = null;");
	    this.emitln("private ArrayList cssFilesToRead = new ArrayList();");
	    this.emitln("");
	    // The emitted method takes the action so the skip test applies only to optimized
	    // generation; a null skip set there includes every name.
	    this.emitln("private void emitPzbase(String action, String inPzbaseName) {").increaseIndent().increaseIndent();
	    this.emitln("if ( !action.equalsIgnoreCase(\"generateCssOptimized\") ) {").increaseIndent();
	    this.emitln("cssFilesToRead.add(inPzbaseName);");
	    this.decreaseIndent().emitln("} else {").increaseIndent();
	    this.emitln("boolean bSkipThis = false;"); 
	    this.emitln("bSkipThis = (setPzbaseToSkip != null) && (setPzbaseToSkip.contains(inPzbaseName));");
	    this.emitln("if (bSkipThis) {").increaseIndent();
	    this.emitln("oLog.debug(\"  Skipping inclusion of \" + inPzbaseName );");
	    this.decreaseIndent().emitln("} else {").increaseIndent();
	    this.emitln("cssFilesToRead.add(inPzbaseName);");
	    this.decreaseIndent().emitln("}");
	    this.decreaseIndent().emitln("}");
	    this.decreaseIndent().emitln("}");
	  }
  private void emitPruneFromPostFilesFn()
  {
	    this.emitln("");
	    // Emits pruneFromPostFiles, which removes skipped names from the additional-CSS list for
	    // optimized generation; for other actions, or when the skip set is null or empty, the same
	    // list is returned unchanged.
	    this.emitln("private ArrayList pruneFromPostFiles(String action, ArrayList cssFilesToReadPost) {").increaseIndent().increaseIndent();
	    this.emitln("ArrayList prunedCssFilesToReadPost = new ArrayList();");
	    this.emitln("oLog.debug(\"pruneFromPostFiles in: cssFilesToReadPost (\" + cssFilesToReadPost.size() + \"): \" + cssFilesToReadPost );");
	    // The pruned list keeps the input order and drops only exact names found in the skip set,
	    // with a debug line per file.
	    this.emitln("if ( action.equalsIgnoreCase(\"generateCssOptimized\") && (setPzbaseToSkip != null) && (setPzbaseToSkip.size() > 0) ) {").increaseIndent();
	    this.emitln("Iterator iter = cssFilesToReadPost.iterator();"); 
	    this.emitln("while (iter.hasNext()) {").increaseIndent();
	    this.emitln("String thisFile = (String) iter.next();"); 
	    this.emitln("if (setPzbaseToSkip.contains(thisFile)) {").increaseIndent();
	    this.emitln("oLog.debug(\"skipping: \" + thisFile);");
	    this.decreaseIndent().emitln("} else {").increaseIndent();
	    this.emitln("oLog.debug(\"keeping: \" + thisFile);");
	    this.emitln("prunedCssFilesToReadPost.add(thisFile);");
	    this.decreaseIndent().emitln("}");
	    this.decreaseIndent().emitln("}");
	    this.emitln("oLog.debug(\"pruneFromPostFiles out: prunedCssFilesToReadPost (\" + prunedCssFilesToReadPost.size() + \"): \" + prunedCssFilesToReadPost );");
	    this.emitln("return prunedCssFilesToReadPost;");
	    this.decreaseIndent().emitln("} else {").increaseIndent();
	    this.emitln("return cssFilesToReadPost;");
	    this.decreaseIndent().emitln("}");
	    this.decreaseIndent().emitln("}");
	  }

  /**
   * @see com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler#methodAbsent(String)
   */
  @Override
  public void methodAbsent(String aMsgDescr)
  {
    // Emits a call that raises an unresolved-assembly error at runtime, with the message built as
    // a string expression and the generated instance as the second argument.
    addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(",this);\n");
  }

  /*******************************************************************
   * Emits the static members and helper methods of the generated skin
   * and opens the perform() method.
   * @see com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler#methodHeader()
   ********************************************************************/
  @Override
  public void methodHeader()
  {
    // Emits everything the generated class needs before perform(): imports, static names and
    // work-style bases, getAdditionalCSS, getParentSkins, simple accessors and the two pzbase
    // helpers, and then the perform() header that methodBody fills and methodFinish closes.
    ClipboardPage skinPage = mAssemblerBase.getDefinition();
	
    // Wildcard imports cover the collections, generated and skin classes the emitted code uses
    // without qualification.
    addImport("java.util.*");
    addImport("com.belvarex.generated.*");
    addImport("com.lanritec.belvarex.priv.ui.skin.*");
    addImport("com.lanritec.belvarex.priv.ui.cssoptimization.*"); 
	   
    // The raw purpose becomes the skinName literal; a normalised copy is made below for file
    // names.
    String purpose = skinPage.getString("pyPurpose");
    emit("static final String skinName = \"").emitEscaped(purpose).emitln("\";");
    emit("static final String skinLabel = \"").emitEscaped(skinPage.getString("pyLabel")).emitln("\";");
    this.emitln("static final Map<String, String> mapAppWorkStyles = new HashMap<String, String>();");
    // used by base class to set mapAppWorkStyles for specific style types
    this.emitln("static final Map<String, String> workStyleBases = new HashMap<String, String>(6);");
    this.emitln("static {").increaseIndent();
    // Normalises the purpose for file names: " My Skin " trims to "My Skin", becomes "My_Skin",
    // then "my_skin". The log message further down also uses this normalised form.
    purpose = purpose.trim().replaceAll(" ", "_").toLowerCase();
    // The plain base has no trailing underscore while the other bases end in one; for my_skin the
    // bases are the constant followed by my_skin, my_skin_rtl_, my_skin_legacy_ and so on.
    this.emit("workStyleBases.put(\"appWorkStyle\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("\");");
    this.emit("workStyleBases.put(\"appWorkStyle_rtl\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("_rtl_\");");
    this.emit("workStyleBases.put(\"appWorkStyle_legacy\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("_legacy_\");");
    this.emit("workStyleBases.put(\"appWorkStyle_workform\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("_workform_\");");
    this.emit("workStyleBases.put(\"appWorkStyle_workform_legacy\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("_workform_legacy_\");");
    this.decreaseIndent().emitln("}");
    this.emitln("protected List<String> getAdditionalCSS() {").increaseIndent();
    this.emitln(" List<String> additionalCSS = new ArrayList<String>(4);");
 /* Additional Stylesheets */
    if ("true".equals(skinPage.getStringIfPresent(".pyBrandingInUse")) && (skinPage.getIfPresent(".pyElements") != null))
    {
    	   // Stylesheets are resolved only when branding is in use and .pyElements exists;
    	   // otherwise getAdditionalCSS returns an empty list.
    	   ClipboardProperty hasStyleSheets = skinPage.getIfPresent("pyStyleSheets");
    	   if(!(hasStyleSheets == null || hasStyleSheets.isEmpty())){
	    	   
	    	   // New rule references are appended to the definition's pxRuleReferences, so
	    	   // generating the class also records each stylesheet it found on the definition
	    	   // page.
	    	   ClipboardProperty cppRuleRef = skinPage.getProperty("pxRuleReferences");
	    	   for(int j=1;j<=hasStyleSheets.size();j++ ){
	    		   ClipboardPage pgStyleSheet = hasStyleSheets.getPageValue(j);
	    		   String styleSheet = pgStyleSheet.getString("pyName");
	    		   if(!styleSheet.isEmpty()){
		    			   try{
		    				   // Each stylesheet is looked up as a Rule-File-Text in application
		    				   // webwb with file type css, keyed by the stylesheet's name.
		    				   Database extfiledb = this.mContext.getDatabase();
						HashStringMap extmap = new HashStringMap();
						extmap.putString("pxObjClass", "Rule-File-Text");
						extmap.putString("pyApplicationName", "webwb");
						extmap.putString("pyFileName", styleSheet);
						extmap.putString("pyFileType", "css");
						ClipboardPage extfilepg = extfiledb.open(extmap, false);  
						if(extfilepg != null){
								// Only stylesheets that exist are added to the generated list and
								// recorded as references; an empty name is skipped entirely.
								this.emitln("additionalCSS.add(\"" + escapeJavaString(styleSheet) + "\");");
								// -1 appends a new page to the list
								ClipboardPage cpNewReference = cppRuleRef.getPageValue(-1);
								// The new reference page names the found text file rule, copying
								// its rule name and instance name from the opened page.
								cpNewReference.putString("pxObjClass","Embed-Reference-Rule");
								cpNewReference.putString("pxRuleClassName","");
								cpNewReference.putString("pxRuleObjClass","Rule-File-Text");
								cpNewReference.putString("pyRuleName",extfilepg.getString("pyRuleName"));
								cpNewReference.putString("pxRuleFamilyName",extfilepg.getString("pxInsName"));
						}else{
							// A missing stylesheet puts a message on that stylesheet's pyName
							// property, with the name after a tab, instead of stopping generation.
							hasStyleSheets.getPageValue(j).getProperty("pyName").addMessage("pzSAStylesheetNotFound" + '\t' + styleSheet);
						}
					}catch(Exception e) {
						// Any exception during lookup is only logged, so generation continues and
						// that stylesheet is left out of the list.
						oLog.error("Error: The Additional Stylesheet '" + styleSheet + "' defined in the skin '" + purpose + "' cannot be found."); 
					}
					
				}
	    	   }
    	    }
    }
    // Closes getAdditionalCSS after the conditional adds, so the method always returns a list,
    // possibly empty.
    this.emitln("return additionalCSS;");
    this.decreaseIndent().emitln("}");
    
    this.emitln("protected String getSkinName() {").increaseIndent();
    this.emitln("return skinName;");
    this.decreaseIndent().emitln("}");
    this.emitln("protected String getSkinLabel() {").increaseIndent();
    this.emitln("return skinLabel;");
    this.decreaseIndent().emitln("}");
    
    this.emitln("protected List<String> getParentSkins() {").increaseIndent();
    this.emitln(" List<String> parentSkins = new ArrayList<String>(1);");
    // Parent skins are listed only for branded skins with elements, in the order of
    // pyInheritedSkins, each by its escaped pyPurpose.
    if ("true".equals(skinPage.getStringIfPresent(".pyBrandingInUse")) && (skinPage.getIfPresent(".pyElements") != null))
    {
      final ClipboardProperty parentSkins = skinPage.getIfPresent("pyInheritedSkins");
      if (parentSkins != null)
      {
        final Iterator<ClipboardProperty> parentSkinIter = parentSkins.iterator();
        while (parentSkinIter.hasNext())
        {
          final ClipboardPage parentSkin = (parentSkinIter.next()).getPageValue();

          this.emit("parentSkins.add(\"").emitEscaped(parentSkin.getString("pyPurpose")).emitln("\");");
        }
      }
    }
    this.emitln("return parentSkins;");
    this.decreaseIndent().emitln("}");
    
    this.emitln("protected Map<String, String> getMapAppWorkStyles() {").increaseIndent();
    this.emitln("return mapAppWorkStyles;");
    this.decreaseIndent().emitln("}");
    
    this.emitln("protected String getWorkStyleBase(String key) {").increaseIndent();
    this.emitln("return workStyleBases.get(key);");
    this.decreaseIndent().emitln("}");
    
    // The two helpers read and write the generated cssFilesToRead and setPzbaseToSkip fields, so
    // they are emitted as members before perform() is opened.
    emitPzbaseInclusionTestFn();
    emitPruneFromPostFilesFn();
    
    // perform() is left open; methodBody appends its statements and methodFinish writes the
    // closing brace.
    addCode("\n");
    addCode("public ");
    addCode("void perform() {\n");
  }

  private void emitGetThemeName(final HashMap<String, ClipboardPage> formatMap)
  {
    // The no-argument form asks for the "Default" format.
    emitln("protected String getThemeName() { return getThemeName(\"Default\"); }");

    emitln("protected String getThemeName(String themeFormat) {").increaseIndent();
    // A string switch over format names, one case per enabled, named local chart-theme format,
    // returning its pyThemeName; unknown names fall to the default and return null.
    emitln("switch (themeFormat) {").increaseIndent();

    // emit page names for declared formats
    for (final Map.Entry<String, ClipboardPage> entry : formatMap.entrySet())
    {
      final String formatName = entry.getKey();
      final ClipboardPage formatPage = entry.getValue();
      // getBoolean yields a Boolean that is unboxed in the test below.
      final Boolean isFormatDisabled = formatPage.getBoolean(".pyFormatDisabled");

      // skip unnamed and disabled formats
      if (formatName.isEmpty() || isFormatDisabled)
      {
        // Skipped names get no case and so return null through the default branch.
        continue;
      }

      // The theme name is read as a string, so an unset theme name emits an empty literal, not
      // null.
      final String themeName = formatPage.getString(".pyThemeName");

      emit("case ").emit("\"").emitEscaped(formatName).emitln("\":").increaseIndent();
      emit("return ").emit("\"").emitEscaped(themeName).emitln("\";").decreaseIndent();
    }

    // Default case
    emitln("default:").increaseIndent();
    emitln("return null;");
    decreaseIndent().emitln("}");

    decreaseIndent().emitln("}");
  }
  private void emitGetFileWithThemeJson(final HashMap<String, ClipboardPage> formatMap)
  {
    // Mirrors getThemeName, defaulting to the "Default" format.
    emitln("protected String getFileWithThemeJson(){ return getFileWithThemeJson(\"Default\"); }");

    emitln("protected String getFileWithThemeJson(String themeFormat) {").increaseIndent();
    emitln("switch (themeFormat) {").increaseIndent();

    // emit page names for declared formats
    for (final Map.Entry<String, ClipboardPage> entry : formatMap.entrySet())
    {
      final String formatName = entry.getKey();
      final ClipboardPage formatPage = entry.getValue();
      final Boolean isFormatDisabled = formatPage.getBoolean(".pyFormatDisabled");

      // skip unnamed and disabled formats
      if (formatName.isEmpty() || isFormatDisabled)
      {
        continue;
      }

      // The file name is pyRuleWithThemeJson plus ".js": a value of ChartTheme1 returns
      // ChartTheme1.js.
      final String fileName = formatPage.getString(".pyRuleWithThemeJson")+".js";

      emit("case ").emit("\"").emitEscaped(formatName).emitln("\":").increaseIndent();
      emit("return ").emit("\"").emitEscaped(fileName).emitln("\";").decreaseIndent();
    }

    // Default case
    emit("default:").increaseIndent();
    emit("return null;").decreaseIndent();

    decreaseIndent().emitln("}");

    decreaseIndent().emitln("}");
  }

  // Emit methods for use of an inherited chart theme
  private void emitChartThemeMethods(final ClipboardPage skinPage)
  {
    // Chart theme support is tied to element 44 of .pyElements.
    final ClipboardProperty elements = skinPage.getProperty(".pyElements");

    emitln("protected boolean isUsingParentTheme() {").increaseIndent();
    // Element 44 exists only when the list has at least 44 entries, as entries are counted from 1.
    boolean hasTheme = (elements.size() >= 44);

    // With element 44, its pyInheritFromParent decides; without it, the skin's .pyEmptySkin flag
    // is returned instead.
    final boolean useParentTheme = hasTheme ? skinPage.getBoolean(".pyElements(44).pyInheritFromParent") : skinPage.getBoolean(".pyEmptySkin");
    emit("return ").emit(Boolean.toString(useParentTheme)).emitln(";");
    decreaseIndent().emitln("}");

    // getThemeName and getFileWithThemeJson are emitted only when element 44 exists; otherwise the
    // generated class declares neither.
    if (hasTheme)
    {
      // local chart theme formats
      final HashMap<String, ClipboardPage> formatMap = getLocalFormatMap(skinPage, "44");

      emitGetThemeName(formatMap);
      emitGetFileWithThemeJson(formatMap);
    }
  }

  // Emit methods for use of an expressThemes
  private void emitExpressThemeMethods(final ClipboardPage skinPage)
  {
    // The list is built inside the generated method, so each call returns a fresh list.
    emitln("protected ArrayList<HashMap<String,String>> getExpressThemes() {").increaseIndent();
    emitln(" ArrayList<HashMap<String,String>> expressThemes =new ArrayList<HashMap<String,String>>();");
    // Non-branded skins, or skins without .pyElements, get an empty list.
    if ("true".equals(skinPage.getStringIfPresent(".pyBrandingInUse")) && (skinPage.getIfPresent(".pyElements") != null))
    {
      expressThemeMap(skinPage);
    }
    emitln("return expressThemes;");
    decreaseIndent().emitln("}");
  }

  // Generate the List that Contains the maps between formats and their inherited formats
  private void emitFormatMapMethod(final ClipboardPage skinPage)
  {
    // The map is filled on every call, as the formats.put lines are statements inside the method
    // body.
    this.emitln("protected List<String> getFormats(String key) {").increaseIndent();
    // The emitted puts write into this local map, whose name must match the "formats." prefix used
    // by formatMap.
    this.emitln(" Map<String, List<String>> formats = new HashMap<String, List<String>>(50);");
    if ("true".equals(skinPage.getStringIfPresent(".pyBrandingInUse")) && (skinPage.getIfPresent(".pyElements") != null))
    {
      formatMap(skinPage);
    }

    // Unknown keys return null from HashMap.get, which is also what an empty bucket gives, since
    // formatMap skips empty lists.
    this.emitln("return formats.get(key);");
    this.decreaseIndent().emitln("}");
  }


  /**
   * @see com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler#methodBody(int)
   */
  @Override
  public void methodBody(final int aCircumstanceCount)
  {
    // Emits the body of perform(). Which CSS statements are emitted depends on branding, the
    // format namespace and the legacy-reset flag; at runtime the body branches on the pyAction
    // parameter.
    boolean isAutoGenerated =  false;
    boolean omitLegacyReset = false;
    String workformStyle = "";
    String workformStyle_legacy = "";

    final PublicAPI tools = mContext;

    // Registers eight generated methods as external entries, so the emitted code can call them by
    // name, for example getDependencies() and getFormatNames().
    IMethod dependencies = this.addMethod("getDependencies");
    dependencies.declareExternalEntry();

    IMethod formatNames = this.addMethod("getFormatNames");
    formatNames.declareExternalEntry();

    IMethod iThemeData = this.addMethod("getThemeData");
    // getThemeData takes a String parameter named format whose default is "Default".
    iThemeData.declareExternalParameter("format", "String", "Default");
    iThemeData.declareExternalEntry();

    IMethod iGetParentSkinName = this.addMethod("getParentSkinName");
    iGetParentSkinName.declareExternalEntry();

    IMethod iGetAdditionalCSSFiles = this.addMethod("getAdditionalCSSFiles");
    iGetAdditionalCSSFiles.declareExternalEntry();

    IMethod iGetHelperClasses = this.addMethod("getHelperClasses");
    iGetHelperClasses.declareExternalEntry();

    IMethod iGetAdditionalCSSFilesHash = this.addMethod("getAdditionalCSSFilesHash");
    iGetAdditionalCSSFilesHash.declareExternalEntry();
    
    IMethod iGetIconClasses = this.addMethod("getIconClasses");
    iGetIconClasses.declareExternalEntry();

    ClipboardPage skinpage = this.getDefinition();

    // Same normalisation as in methodHeader: " Main Skin " becomes "main_skin"; it is used for log
    // lines and the JSON work-style base.
    String purpose = skinpage.getString("pyPurpose").trim().replaceAll(" ", "_").toLowerCase();
    // The whole action handling is wrapped in this if, closed at the very end of the method, so it
    // runs only when the dispatch check returns false.
    this.emitln("if (!pzDispatchToInvokedMethod()) {\n");
    this.emitln("String className = this.getClass().getName();");
  
   
   /* Namespace for formats */
    boolean isFormatNameSpaceNull = true;
    boolean bFormatNamespace = false;
    String sFormatNamespace = skinpage.getStringIfPresent(".pyFormatNamespace");
    // A namespace counts only when present and non-empty; then the pzbase list is not emitted and
    // format names are prefixed with it.
    if (sFormatNamespace != null && !(sFormatNamespace.isEmpty())) isFormatNameSpaceNull = false;
    // True exactly when a non-empty namespace exists, the opposite of isFormatNameSpaceNull.
    bFormatNamespace  = (!isFormatNameSpaceNull && !(sFormatNamespace.isEmpty()));
    
    if (skinpage.getBoolean(".pyBrandingInUse"))
    {
      // Branded skins take the generated-CSS path unless the upgrade below fails.
      isAutoGenerated = true;
      
      /* run UpgradeOnOpen on the skin before generating from it */
      try {
        oLog.debug("[pzSkinMethodBody] - Skin: " + purpose + " before calling upgrade on open");
        // Runs the UpgradeOnOpen activity of Rule-PortalSkin on the definition page, flagged as
        // being called during first-use assembly, before any of its values are read for
        // generation.
        StringMap activityMap = new HashStringMap();
        activityMap.putString("pyClassName", "Rule-PortalSkin");
        activityMap.putString("pyActivityName", "UpgradeOnOpen");
        ParameterPage pp = new ParameterPage();
        pp.putString("isCalledDuringFUA", "true");
          
        tools.doActivity(activityMap, skinpage, pp);
        oLog.debug("[pzSkinMethodBody] - Skin: " + purpose + " after calling upgrade on open");
      } catch(Exception e){
          oLog.error("[pzSkinMethodBody] - Error during upgradeOnOpen of the Skin: " + skinpage.getString("pyPurpose") + " - falling back to baseCore.css");
          // On failure the skin is generated as if not branded, taking every non-branded branch
          // below.
          isAutoGenerated = false;
      }

    }
    else
    { // work style for non-branded skins, without "css/" prefix and file extension
      // Non-branded skins name their work stylesheet directly; only its base name is kept.
      workformStyle = skinpage.getString(".pyPortalSkin.pyWorkStyle");
      // Strips the four-character "css/" and then everything from the first dot: "css/work.css"
      // becomes "work.css" and then "work". A leading dot is kept, as only a dot after position 0
      // cuts.
      if ((workformStyle.indexOf("css/")) > -1)
      {
        workformStyle = workformStyle.substring(4);
      }
      int dotIndex = workformStyle.indexOf('.');
      if (dotIndex > 0)
      {
        workformStyle = workformStyle.substring(0, dotIndex);
      }

      workformStyle_legacy = skinpage.getString(".pyPortalSkin.pyWorkStyleLegacy");
      // A blank legacy name is not parsed; the legacy style is derived below instead.
      if (workformStyle_legacy.trim().length() > 0)
      {
        if ((workformStyle_legacy.indexOf("css/")) > -1)
        {
          workformStyle_legacy = workformStyle_legacy.substring(4);
        }
        dotIndex = workformStyle_legacy.indexOf('.');
        if (dotIndex > 0)
        {
          workformStyle_legacy = workformStyle_legacy.substring(0, dotIndex);
        }
      }
      else
      {
        // With no legacy style, the name becomes the work style plus "_legacy", for example
        // work_legacy, and the emitted call copies the plain work style into the legacy slot.
        workformStyle_legacy = workformStyle + "_legacy";
        this.emitln("setAppWorkStyle(getAppWorkStyle(\"\"), \"_legacy\"); ");
      }

    }


    // Records at runtime which path was chosen at generation time.
    if(isAutoGenerated){
    	this.emitln("oLog.debug(\"isAutoGenerated: true\");");
    } else {
    	this.emitln("oLog.debug(\"isAutoGenerated: false\");");
    }

    // ************************************************************************************
    // *     DIAG information
    // ************************************************************************************
    // when diag is enabled, send out some information to the log
    this.emitln("if (oLog.isDebugEnabled()) {\n");
    // Logs the current plain and legacy work styles at runtime before anything is rebuilt.
    this.emitln("oLog.debug(\"SKIN RUNTIME - START pyAppWorkStyle_legacy=\" + getAppWorkStyle(\"_legacy\") + \" pyAppWorkStyle=\" + getAppWorkStyle(\"\") );");
    this.emitln("}\n"); // isDebugEnabled

    // ************************************************************************************
    // *     cache the skin, and get setup and ready for business
    // ************************************************************************************
    this.emitln("getDependencies();"); // get the dependencies of the skin

    // params carries values prepared by getDependencies, such as parentSkins and additionalCSS,
    // which the statements below read.
    this.emitln("ParameterPage params = tools.getParameterPage();");
    this.emitln("HashMap mixinMap = new HashMap();");
    this.emitln("String optimizedStaticContent = null;");
    // The skinHash emitted below is a digest of the parent-skin list, appended to every cached
    // file name, so skins with different inheritance get separate static files.
    this.emitln("String CSSAsJSONStaticContent = null;");

    // ************************************************************************************
    // *     PRE-PROCESSING - initialize parameters before fetching styles
    // ************************************************************************************
    // hash the parent skin list so that each skin gets its own set of static files
    this.emitln("String skinHash = tools.getPRCrypto().digestString(((StringBuilder)params.get(\"parentSkins\")).toString(), null);");

    /* Additional Stylesheets */
    if (isFormatNameSpaceNull) {
      // no format namespace: use the css collected in params
      this.emitln("ArrayList cssFilesToReadPost = new ArrayList((LinkedHashSet<String>)params.get(\"additionalCSS\"));");
      // Without a namespace the additional CSS comes from params, which may include inherited
      // stylesheets; with a namespace only this skin's getAdditionalCSS list is used.
      this.emitln("if (oLog.isDebugEnabled()) {\n");
      this.emitln("oLog.debug(\"Skin inheritance path: \" + params.get(\"visitedSkins\"));\n");
      this.emitln("oLog.debug(\"Additional CSS files: \" + cssFilesToReadPost);\n");
      this.emitln("}\n");
    } else {
      // format namespace: use the css of this skin
      this.emitln("ArrayList cssFilesToReadPost = new ArrayList(getAdditionalCSS());");
    }
    /* Additional Stylesheets */
    this.emitln("params.remove(\"visitedSkins\");");
    
    // Determine action to perform
    this.emitln("String action = tools.getParamValue(\"pyAction\");");
    // An empty pyAction is a valid action: it refreshes the portal's style properties further
    // down.
    this.emitln( "oLog.debug( \"Performing skin action: \" + action);");
    // expect to retrieve a populated Set<String> containing any files to be skipped for inclusion here
    this.emitln("if (action.equalsIgnoreCase(\"generateCssOptimized\")) {");
    // For optimized generation the skip set is read from the parameter page; a null set is only
    // logged, and emitPzbase then includes every name.
    this.emitln("String strPropName = OptimizedContent.PzbaseToSkipSetPropName;");
    this.emitln("setPzbaseToSkip = (java.util.Set<String>) tools.getParameterPage().getObject( OptimizedContent.PzbaseToSkipSetPropName );");
    this.emitln("if (setPzbaseToSkip == null) {");
    this.emitln("oLog.error( action + \" action called with setPzbaseToSkip: \" + setPzbaseToSkip);");
    this.emitln("}");
    this.emitln("}");
    
    this.emitln("if (oLog.isDebugEnabled()) {\n");
    // The definition's instance key is baked into the log line as an escaped literal.
    this.emitln("oLog.debug(\"pzSkinMethodBody FUA execution for '\" + \"" + escapeJavaString(skinpage.getString("pzInsKey")) + "\" + \"' - pyAction='\" + action + \"'\");");
    this.emitln("}\n");

	// set implementation key 
	this.emitln("String implementationKey = pega_uiengine_pzcssengine.pzGetImplementationKey(this.getClass().getName());\n ");

	// construct skin ref page
	this.emitln("StringMap skinRefPage = new HashStringMap();");
	// Identifies the skin rule by class, ruleset and instance key, plus the implementation key of
	// the generated class.
	this.emitln("skinRefPage.putString(\"pzRefObjClass\",\"" + escapeJavaString(skinpage.getString("pxObjClass")) + "\");");
	this.emitln("skinRefPage.putString(\"pzRefRuleSet\",\"" + escapeJavaString(skinpage.getString("pyRuleSet")) + "\");");
	this.emitln("skinRefPage.putString(\"pzRefInsKey\",\"" + escapeJavaString(skinpage.getString("pzInsKey")) + "\");");
	this.emitln("skinRefPage.putString(\"pzImplementationKey\",implementationKey);\n");

    // Only these four actions rebuild or reuse the CSS files; every other action skips straight to
    // the action handling below.
    this.emitln("if (action.equalsIgnoreCase(\"\") || action.equalsIgnoreCase(\"getStyleRuleName\") || action.equalsIgnoreCase(\"generateCssOptimized\") || action.equalsIgnoreCase(\"generateCssAsJSON\")) {");

    this.emitln("StringBuilder cssDoc = new StringBuilder();");
    this.emitln("StringBuilder cssJSONDoc = new StringBuilder();");
    this.emitln("boolean IsCSSAsJSON = false;");
    this.emitln("String staticFile = null;");
    this.emitln("String staticFileAsJSON = null;");
    // The JSON flag is set for the generateCssAsJSON action only, and the _json base is added to
    // the shared static map at runtime.
    this.emitln("if (action.equalsIgnoreCase(\"generateCssAsJSON\")) {");
    this.emitln("IsCSSAsJSON = true;");
    this.emit("workStyleBases.put(\"appWorkStyle_json\", com.lanritec.belvarex.priv.web.StaticContentConstants.SKIN_GENERATED_CSS_STARTWITH+\"").emitEscaped(purpose).emitln("_json_\");");
    this.emitln("}");

    
    // The legacy reset is omitted only when pyUseLegacyReset is exactly "false"; empty or any
    // other value keeps it.
    omitLegacyReset = "false".equals(skinpage.getString("pyUseLegacyReset"));
    
    // The pzbase names are emitted only without a format namespace, in this order, which is the
    // order they are added to cssFilesToRead.
    if (isFormatNameSpaceNull) {
      if(omitLegacyReset){
        // Without the legacy reset the normalising styles are used; with it the legacy reset and
        // legacy controls replace them.
        this.emitln("emitPzbase(action, \"pzbase-normalize\");");
        this.emitln("emitPzbase(action, \"pzbase-reset-pega\");");
      } else {
        this.emitln("emitPzbase(action, \"pzbase-reset-legacy\");");
        this.emitln("emitPzbase(action, \"pzbase-controls-legacy\");");
      }
      if (isAutoGenerated){
        // Element 6's legacy header flag adds the legacy header styles, only for branded skins
        // that passed the upgrade.
        if(skinpage.getString(".pyElements(6).pyLegacyHeaderFlag").equals("true")){
          this.emitln("emitPzbase(action, \"pzbase-headers-legacy\");");
        }
      }
      // These base names are emitted for every skin without a namespace, whatever its branding.
      this.emitln("emitPzbase(action, \"pzbase-action-title\");");
      this.emitln("emitPzbase(action, \"pzbase-accordions\");");
      this.emitln("emitPzbase(action, \"pzbase-tabs\");");
      this.emitln("emitPzbase(action, \"pzbase-grids\");");
      this.emitln("emitPzbase(action, \"pzpega_ui_treegrid_styles\");");
      this.emitln("emitPzbase(action, \"pzbase-table-layouts\");");
      this.emitln("emitPzbase(action, \"pzbase-table-tabs\");");
      this.emitln("emitPzbase(action, \"pzbase-table-vertical-tabs\");");
      this.emitln("emitPzbase(action, \"pzpega_ui_templategrid\");");
      this.emitln("emitPzbase(action, \"pzbase-div-layouts\");");
      this.emitln("emitPzbase(action, \"pzbase-column-layouts\");");
      this.emitln("emitPzbase(action, \"pzbase-screen-layouts\");");
      this.emitln("emitPzbase(action, \"pzbase-layout-groups\");");
      this.emitln("emitPzbase(action, \"pzbase-mdc-tabs\");");
      this.emitln("emitPzbase(action, \"pzbase-live-composer\");");
      this.emitln("emitPzbase(action, \"pzBaseGadgets\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-splitsearchbuttons\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-textarea\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-listview\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-menubar\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-menutabbed\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-spellcheck\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-smartinfo\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-listtolist\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-autocomplete\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-anypicker\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-fixedselect\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-datepicker\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-pxdatetime\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-ckeditor\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-tree\");");
      this.emitln("emitPzbase(action, \"pzbase-gadgets-gridbox\");");
      this.emitln("emitPzbase(action, \"pzbase-browser\");");
      this.emitln("emitPzbase(action, \"pzbase-device\");");
      this.emitln("emitPzbase(action, \"pzbase-menus\");");
      this.emitln("emitPzbase(action, \"pzbase-labels\");");
      this.emitln("emitPzbase(action, \"pzbase-fonts\");");
      this.emitln("emitPzbase(action, \"pzbase-form-level-elements\");");
      this.emitln("emitPzbase(action, \"pzbase-control-icon\");");
      this.emitln("emitPzbase(action, \"pzbase-control-advanced\");");
      this.emitln("emitPzbase(action, \"pzbase-control-multiselect\");");
      this.emitln("emitPzbase(action, \"pzbase-control-slider\");");
      this.emitln("emitPzbase(action, \"pzbase-harness-containers\");");
      this.emitln("emitPzbase(action, \"pzbase-dynamic-containers\");");
      this.emitln("emitPzbase(action, \"pzbase-overlays\");");
      this.emitln("emitPzbase(action, \"pzbase-overlays-smarttip\");");
      this.emitln("emitPzbase(action, \"pzbase-overlays-smartinfo\");");
      this.emitln("emitPzbase(action, \"pzbase-timeline\");");
      // include reports_core when charts are enabled or the legacy reset is used
      try {
        // reports_core is added when any chart format is enabled or the legacy reset is on; errors
        // while reading the tree only leave it out.
        boolean reportsAvailable = false;

        ClipboardProperty treeElements = skinpage.getIfPresent(".pyTreeElements");
        // The fourth tree element's own .pyTreeElements list is scanned as the chart formats.
        ClipboardProperty reportsElements = treeElements.getPageValue(4).getProperty(".pyTreeElements");

        Iterator<ClipboardProperty> reportsIter = reportsElements.iterator();
        while (reportsIter.hasNext())
        {
          ClipboardPage reportEle = reportsIter.next().getPageValue();
          // Only the exact string "true" enables a format.
          final boolean isGenEnabled = "true".equals(reportEle.getString(".pyGenerationEnabled"));

          // one enabled chart format is enough to include reports_core
          if (isGenEnabled)
          {
            reportsAvailable = true;
            break;
          }
        }
        // parseBoolean accepts "true" in any case, while omitLegacyReset above compares exact
        // strings.
        final boolean useLegacyReset = Boolean.parseBoolean(skinpage.getString("pyUseLegacyReset"));
        if (reportsAvailable || useLegacyReset)
        {
          this.emitln("emitPzbase(action, \"reports_core\");");
        }
      } catch (Exception e) {
        oLog.error("Error while processing for reports or error while executing when condition pzHasStaicContentCSSOptimization " + e.toString()); 
      }

    }



    this.emitln("oLog.debug(\"SKIN RUNTIME - START Calling CSS Getter for non legacy CSS\");");
     
    // Non-branded skins build CSS only from stylesheet names; branded ones also run pzSkinProcess
    // to produce the generated CSS document.
    if (!isAutoGenerated) {
      // non-Branded skins
      this.emitln("cssFilesToRead.add(\"" + escapeJavaString(workformStyle) + "\");");
      // The cached file is looked up by the file list and the plain base plus skinHash, with no
      // post files.
      this.emitln("staticFile = GenerateCSS.isStaticFileGenerated(cssFilesToRead, workStyleBases.get(\"appWorkStyle\")+skinHash,null); ");
      // A cached file is reused except for optimized generation, which always rebuilds so the skip
      // set takes effect.
      this.emitln("if((staticFile != null)  && !(action.equalsIgnoreCase(\"generateCssOptimized\"))) {");
      this.emitln("setAppWorkStyle(staticFile, \"\"); ");
      this.emitln("} else {");
      // static file not found - generate it
      this.emitln("String strStaticContent = GenerateCSS.generateStaticContent(cssFilesToRead, workStyleBases.get(\"appWorkStyle\")+skinHash, className, null, null, false, null);");
      // The freshly built content becomes the plain work style; for optimized generation it is
      // also kept as the action's result.
      this.emitln("setAppWorkStyle(strStaticContent, \"\"); ");
      this.emitln("if (action.equalsIgnoreCase(\"generateCssOptimized\")) {");
      this.emitln("optimizedStaticContent = getAppWorkStyle(\"\");");
      this.emitln("}");
      this.emitln("}");
      
      // logic to support generateCssAsJSON
      this.emitln("if(IsCSSAsJSON) {");
      // The JSON variant for non-branded skins has no file list or document, and
      // generateStaticContent gets nulls for them.
      this.emitln("staticFileAsJSON = GenerateCSS.isStaticFileGenerated(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash,null); ");
      this.emitln("if((staticFileAsJSON != null)  && !(action.equalsIgnoreCase(\"generateCssOptimized\"))) {");
      this.emitln("setAppWorkStyle(staticFileAsJSON, \"_json\"); ");
      this.emitln("} else {");
      // static file not found - generate it
      this.emitln("String strStaticJSONContent = GenerateCSS.generateStaticContent(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash, className, null,null,false,null);");
      this.emitln("setAppWorkStyle(strStaticJSONContent, \"_json\"); ");
      this.emitln("}");
      this.emitln("CSSAsJSONStaticContent = getAppWorkStyle(\"_json\");");
      this.emitln("}");  
      

    } 
    else {

      // generated skins: cssDoc is always regenerated for the optimized action
      this.emitln("if (!action.equalsIgnoreCase(\"generateCssOptimized\")) {");
      // For optimized generation no cache lookup is done, so staticFile stays null and the CSS is
      // rebuilt below.
      this.emitln("staticFile = GenerateCSS.isStaticFileGenerated(cssFilesToRead, workStyleBases.get(\"appWorkStyle\")+skinHash,cssFilesToReadPost); ");
      this.emitln("if(IsCSSAsJSON) {");
      this.emitln("staticFileAsJSON = GenerateCSS.isStaticFileGenerated(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash,null); ");
      this.emitln("}");
      this.emitln("}");

      // This mirrors the non-branded test: reuse the cached file unless optimizing.
      this.emitln("if((staticFile != null)  && !(action.equalsIgnoreCase(\"generateCssOptimized\"))) {");
      this.emitln("setAppWorkStyle(staticFile, \"\"); ");
      this.emitln("} else {");
      // cssDoc is filled at most once per call; pzSkinProcess fills the CSS document, the mixin
      // map and the JSON document together.
      this.emitln("if(cssDoc.length() == 0 || action.equalsIgnoreCase(\"generateCssOptimized\")) {");
      // static file not found - generate it
      this.emitln("pzSkinProcess(cssDoc, mixinMap, cssJSONDoc, IsCSSAsJSON);");
      this.emitln("if (action.equalsIgnoreCase(\"generateCssOptimized\")) {");
      // The hash of the generated CSS is put in front of skinHash: a CSS hash abc and skin hash
      // xyz give abcxyz. Every file name built later in this call uses the new value.
      this.emitln("String cssHash = OptimizedContent.getMD5HashOfCss(cssDoc.toString());");
      this.emitln("oLog.debug(\"generatedOptimizedCss - cssHash: \" + cssHash );");
      this.emitln("skinHash = cssHash + skinHash;");
      this.emitln("oLog.debug(\"generatedOptimizedCss - skinHash: \" + skinHash );");
      // Post files are pruned only after the CSS has been generated, just before they are passed
      // on with it.
      this.emitln("cssFilesToReadPost = pruneFromPostFiles(action, cssFilesToReadPost);");
      this.emitln("}");
      this.emitln("}");
      // Branded generation passes the CSS document, the post files and the mixin map along with
      // the base file list.
      this.emitln("String strStaticContent = GenerateCSS.generateStaticContent(cssFilesToRead, workStyleBases.get(\"appWorkStyle\")+skinHash, className, cssDoc, cssFilesToReadPost, false, mixinMap);");
      this.emitln("setAppWorkStyle(strStaticContent, \"\"); ");
      this.emitln("if (action.equalsIgnoreCase(\"generateCssOptimized\")) {");
      this.emitln("optimizedStaticContent = getAppWorkStyle(\"\");");
      this.emitln("}");

      this.emitln("}");


      // logic to support generateCssAsJSON
      this.emitln("if(IsCSSAsJSON) {");
      // A cached JSON file is reused; otherwise the JSON document is built only if pzSkinProcess
      // has not filled it yet.
      this.emitln("if(staticFileAsJSON != null) {");
      this.emitln("setAppWorkStyle(staticFileAsJSON, \"_json\"); ");

   
      this.emitln("} else{");
      // Testing the JSON document avoids a second pzSkinProcess when the plain CSS path already
      // ran it.
      this.emitln("if (cssJSONDoc.length() == 0 ) {");
      this.emitln("pzSkinProcess(cssDoc, mixinMap, cssJSONDoc, IsCSSAsJSON);");
      this.emitln(" }");
      this.emitln("String strStaticJSONContent = GenerateCSS.generateStaticContent(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash, className, cssJSONDoc,null,false,null);");
      this.emitln("setAppWorkStyle(strStaticJSONContent, \"_json\"); ");
      this.emitln(" }");

      this.emitln("CSSAsJSONStaticContent = getAppWorkStyle(\"_json\");");
      this.emitln(" }");
    }

    // ------------
    // rtl
    // ------------
    this.emitln("ArrayList cssFilesToReadInRTL = new ArrayList(cssFilesToRead);");

    // The RTL list was copied from cssFilesToRead just above, before the legacy block appends to
    // it, so the legacy stylesheet never enters the RTL file list.
    this.emitln("oLog.debug(\"SKIN RUNTIME - END Calling CSS Getter for non legacy CSS\");");

    // ------------------------------------------------------------------------------
    // legacy workform style, unless pyUseLegacyReset is "false"
    // ------------------------------------------------------------------------------
    if (!omitLegacyReset) // if omitLegacyReset is false
    {
      // Legacy files are built only when the legacy reset is kept.
      if (!isAutoGenerated){
        // non-Branded skins
        this.emitln("cssFilesToRead.add(\"" + escapeJavaString(workformStyle_legacy) + "\");");
        // The legacy file adds the legacy work style to cssFilesToRead and is cached under the
        // legacy base.
        this.emitln("staticFile =  GenerateCSS.isStaticFileGenerated(cssFilesToRead, workStyleBases.get(\"appWorkStyle_legacy\")+skinHash,null); ");
        this.emitln("if(staticFile != null) {");
        this.emitln("setAppWorkStyle(staticFile, \"_legacy\"); ");
        this.emitln("} else {");
        this.emitln("String strStaticContent = GenerateCSS.generateStaticContent(cssFilesToRead, workStyleBases.get(\"appWorkStyle_legacy\")+skinHash, className, null, null, false, null);");
        this.emitln("setAppWorkStyle(strStaticContent, \"_legacy\"); ");
        this.emitln("}");
      }
      else {
        // For branded skins the legacy base goes through emitPzbase, so optimized generation can
        // skip it.
        this.emitln("emitPzbase(action, \"pzBaseLegacy\");");                       
        this.emitln("staticFile = GenerateCSS.isStaticFileGenerated(cssFilesToRead, workStyleBases.get(\"appWorkStyle_legacy\")+skinHash,cssFilesToReadPost); ");
        this.emitln("if (staticFile != null) {");
        this.emitln("setAppWorkStyle(staticFile, \"_legacy\"); ");
        this.emitln("} else {");
        // This rebuilds only when the CSS document is empty, as the legacy stylesheet reads cssDoc
        // alone.
        this.emitln("if(cssDoc.length() == 0) {");
        // Rebuilds only if no earlier step filled cssDoc in this call.
        this.emitln("pzSkinProcess(cssDoc, mixinMap,cssJSONDoc, IsCSSAsJSON);");
        this.emitln("}");
        this.emitln("String strStaticContent = GenerateCSS.generateStaticContent(cssFilesToRead, workStyleBases.get(\"appWorkStyle_legacy\")+skinHash, className, cssDoc, cssFilesToReadPost, false, mixinMap);");
        this.emitln("setAppWorkStyle(strStaticContent, \"_legacy\"); ");
        this.emitln("}");
      }
    }

    // RTL 
    this.emitln("if(tools.getRequestor().getTextOrientation() == PRRequestor.ORIENTATION_RIGHT_TO_LEFT){");
    
    // The RTL block is emitted for both kinds of skin but runs only when the requestor's text
    // orientation is right to left.
    if(!isAutoGenerated) {
      // non-Branded skins
        this.emitln("cssFilesToReadInRTL.add(\"" + escapeJavaString(workformStyle) + "_rtl\");");

        // Non-branded RTL uses the work style with "_rtl" appended, for example work_rtl, and is
        // cached under the RTL base.
        this.emitln("staticFile = GenerateCSS.isStaticFileGenerated(cssFilesToReadInRTL, workStyleBases.get(\"appWorkStyle_rtl\")+skinHash,null); ");
        this.emitln("if(IsCSSAsJSON) {");
        this.emitln("staticFileAsJSON = GenerateCSS.isStaticFileGenerated(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash,null); ");
        this.emitln("}");
        this.emitln("if(staticFile != null) {");
        this.emitln("setAppWorkStyle(staticFile, \"_rtl\"); ");
        this.emitln("} else {");
        // static file not found - generate it
        this.emitln("String strStaticContentRtl = GenerateCSS.generateStaticContent(cssFilesToReadInRTL, workStyleBases.get(\"appWorkStyle_rtl\")+skinHash, className, null, null, true, null);");
        this.emitln("setAppWorkStyle(strStaticContentRtl, \"_rtl\"); ");
        this.emitln("}");
        
        this.emitln("if(IsCSSAsJSON) {");
        this.emitln("if(staticFileAsJSON != null) {");
        this.emitln("setAppWorkStyle(staticFileAsJSON, \"_json\"); ");
        this.emitln("} else {");
        this.emitln("String strStaticJSONContentRtl = GenerateCSS.generateStaticContent(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash, className, null,null,true,null);");
        this.emitln("setAppWorkStyle(strStaticJSONContentRtl, \"_json\"); ");
        this.emitln("}");
        this.emitln("CSSAsJSONStaticContent = getAppWorkStyle(\"_json\");");
        this.emitln("}");
    } else {
        // generated skins
        this.emitln("cssFilesToReadInRTL.add(\"pzDummyRTL\");");
        
        // Branded skins add a fixed pzDummyRTL name, so the RTL file list differs from the plain
        // one.
        this.emitln("staticFile = GenerateCSS.isStaticFileGenerated(cssFilesToReadInRTL, workStyleBases.get(\"appWorkStyle_rtl\")+skinHash,cssFilesToReadPost); ");
        this.emitln("if(IsCSSAsJSON) {");
        this.emitln("staticFileAsJSON = GenerateCSS.isStaticFileGenerated(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash,null); ");
        this.emitln("}");
        this.emitln("if(staticFile != null) {");
        this.emitln("setAppWorkStyle(staticFile, \"_rtl\"); ");
        this.emitln("} else {");
        // cssDoc is reused when already filled; the RTL content is generated with the
        // right-to-left flag set to true.
        this.emitln("if(cssDoc.length() == 0) {");
        // static file not found - generate it
        this.emitln("pzSkinProcess(cssDoc, mixinMap,cssJSONDoc, IsCSSAsJSON);");
        this.emitln("}");
        this.emitln("String strStaticContentRtl = GenerateCSS.generateStaticContent(cssFilesToReadInRTL, workStyleBases.get(\"appWorkStyle_rtl\")+skinHash, className, cssDoc, cssFilesToReadPost, true, mixinMap);");
        this.emitln("setAppWorkStyle(strStaticContentRtl, \"_rtl\"); ");
        this.emitln("}");

        this.emitln("if(IsCSSAsJSON) {");
        this.emitln("if(staticFileAsJSON != null) {");
        this.emitln("setAppWorkStyle(staticFileAsJSON, \"_json\"); ");
        this.emitln("} else {");
        // As in the plain block, the JSON document is built only if still empty.
        this.emitln("if (cssJSONDoc.length() == 0 ) {");
        this.emitln("pzSkinProcess(cssDoc, mixinMap, cssJSONDoc, IsCSSAsJSON);");  
        this.emitln(" }");
        this.emitln("String strStaticJSONContentRtl = GenerateCSS.generateStaticContent(null,workStyleBases.get(\"appWorkStyle_json\")+skinHash, className, cssJSONDoc,null,true,null);");
        this.emitln("setAppWorkStyle(strStaticJSONContentRtl, \"_json\"); ");
        this.emitln("}");
        this.emitln("CSSAsJSONStaticContent = getAppWorkStyle(\"_json\");");
        this.emitln("}");

    }
    
    // Closes the right-to-left check.
    this.emitln("}");
 
    // Closes the four-action CSS block.
    this.emitln("}");

    // ************************************************************************************
    // *     action specific handling below here
    // ************************************************************************************
    
    // reference to cached skin is pyAppWorkStyle or getAppWorkStyle("")
    this.emitln("if(action.equalsIgnoreCase(\"\")) {");
    // For an empty action the styles are written onto the step page only when it is of class
    // Data-Portal.
    this.emitln("if(tools.getStepPage().getString(\"pxObjClass\").equals(\"Data-Portal\")){");
    this.emitln("ClipboardPage pg = tools.getStepPage().getProperty(\".pyPortalSkin\").getPageValue();");

    // Named styles are fixed at generation time from the definition, while the work-style values
    // below are read at runtime from what the CSS block stored.
    this.emitln("pg.getProperty(\"pyDesktopStyle\").setValue(\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyDesktopStyle")) + "\");");
    this.emitln("pg.getProperty(\"pyReportStyle\").setValue(\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyReportStyle")) + "\");");
    this.emitln("pg.getProperty(\"pyRuleStyle\").setValue(\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyRuleStyle")) + "\");");
    this.emitln("pg.getProperty(\"pyWorkStyle\").setValue(\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyWorkStyle")) + "\");");
    this.emitln("pg.getProperty(\"pyWorkStyleLegacy\").setValue(\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyWorkStyleLegacy")) + "\"); ");    
    this.emitln("pg.getProperty(\"pyWorkStyle_rtl\").setValue(getAppWorkStyle(\"_rtl\")); ");
    this.emitln("pg.getProperty(\"pyAppWorkStyle\").setValue(getAppWorkStyle(\"\"));");
    this.emitln("pg.getProperty(\"pyAppWorkStyleLegacy\").setValue(getAppWorkStyle(\"_legacy\")); ");
    this.emitln("}");   
    this.emitln("}");

    // Returns a style name for the requested style type; an unrecognised type leaves
    // pyActionStyleRuleName unset.
    this.emitln("else if(action.equalsIgnoreCase(\"getStyleRuleName\")){");
    // The RTL work style is returned for every style type.
    this.emitln("tools.putParamValue(\"pyWorkStyle_rtl\", getAppWorkStyle(\"_rtl\"));");
    this.emitln("String styleType = tools.getParamValue(\"pyActionStyleType\");");
    this.emitln("if(styleType.equalsIgnoreCase(\"Desktop\")){tools.putParamValue(\"pyActionStyleRuleName\",\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyDesktopStyle")) + "\");}");
    this.emitln("else if(styleType.equalsIgnoreCase(\"Report\")){tools.putParamValue(\"pyActionStyleRuleName\",\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyReportStyle")) + "\");}");
    this.emitln("else if(styleType.equalsIgnoreCase(\"Work\")){tools.putParamValue(\"pyActionStyleRuleName\",\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyWorkStyle")) + "\");}");
    this.emitln("else if(styleType.equalsIgnoreCase(\"Rule\")){tools.putParamValue(\"pyActionStyleRuleName\",\"" + escapeJavaString(skinpage.getString(".pyPortalSkin.pyRuleStyle")) + "\");}");
    this.emitln("else if(styleType.equalsIgnoreCase(\"AppWork\")){tools.putParamValue(\"pyActionStyleRuleName\",getAppWorkStyle(\"\"));}");
    this.emitln("else if(styleType.equalsIgnoreCase(\"AppWorkLegacy\")){tools.putParamValue(\"pyActionStyleRuleName\",getAppWorkStyle(\"_legacy\"));}");
    this.emitln("}");

    // The remaining actions are emitted only for branded skins; for other skins the chain ends
    // after getStyleRuleName, and those actions emit nothing further here.
    if (isAutoGenerated) {
        this.emitln("else if (action.equalsIgnoreCase(\"showLegacyHeaderFormats\")) {");

        // Reports element 6's legacy header flag as it was at generation time.
        this.emit("tools.putParamValue(\"legacyHeaderFlag\", \"").emitEscaped(skinpage.getString(".pyElements(6).pyLegacyHeaderFlag")).emitln("\");");

        this.emitln("}");

        // Lists format names for a component into the step page's pxResults or, without a step
        // page, into the listFormats parameter.
        this.emitln("else if (action.equalsIgnoreCase(\"getFormatNames\")) {");

        this.emitln("String componentClass = tools.getParamValue(\"componentClass\");");
        this.emitln("String isStandard = tools.getParamValue(\"isStandard\");");
        this.emitln("String listAll = tools.getParamValue(\"listAll\");");
        this.emitln("String fetchedStdsForListAll = tools.getParamValue(\"fetchedStdsForListAll\");");
        this.emitln("String templateType = tools.getParamValue(\"templateType\");");
        this.emitln("ArrayList stdformats=null;");

        // For a full listing not yet prepared, a first getFormatNames pass collects the standard
        // formats; the parameters are then reset so the second pass lists every non-legacy format.
        this.emitln("if(\"-1\".equals(listAll) && \"\".equals(fetchedStdsForListAll)){");
        this.emitln("tools.putParamValue(\"isStandard\",\"-1\"); ");
        this.emitln("tools.putParamValue(\"listAll\",\"0\");");
        this.emitln("tools.putParamValue(\"nonLegacyFormats\",\"false\"); ");
        this.emitln("getFormatNames();");

        // The collected names come back through params as a LinkedHashSet and are cleared so the
        // second pass starts empty.
        this.emitln("stdformats = new ArrayList((LinkedHashSet<String>)params.get(\"inheritedFormats\"));");
        this.emitln("params.remove(\"inheritedFormats\") ;");
        this.emitln("params.remove(\"visitedSkins\");");

        this.emitln("tools.putParamValue(\"fetchedStdsForListAll\",\"true\"); ");
        this.emitln("tools.putParamValue(\"isStandard\",\"0\"); ");
        this.emitln("tools.putParamValue(\"listAll\",\"-1\");");
        this.emitln("tools.putParamValue(\"nonLegacyFormats\",\"true\"); ");
        this.emitln("}");

        this.emitln("if (oLog.isDebugEnabled()) {");
        this.emitln("oLog.debug(\"Calling getFormatNames({componentClass: \" + componentClass + \" , isStandard: \" + isStandard + \" , listAll: \" + listAll + \", templateType: \" + templateType + \"});\");");
        this.emitln("}");

        // The main pass runs for every request, with the parameters as set by the caller or by the
        // first pass.
        this.emitln("getFormatNames();");
        this.emitln("params.remove(\"visitedSkins\");");

        this.emitln("ArrayList listformats = new ArrayList((LinkedHashSet<String>)params.get(\"inheritedFormats\"));");
        this.emitln("if (listformats != null) {");
        // Names are sorted, then the standard ones are moved to the front in the order they were
        // collected.
        this.emitln("Collections.sort(listformats);");
        this.emitln("if (stdformats != null) {");
        // Each standard name is removed wherever it sits and inserted at index i. Trace: sorted
        // [A, B, S] with standard [S] becomes [A, B], then [S, A, B].
        this.emitln("for(int i = 0; i < stdformats.size();i++) {");
        this.emitln("for (Iterator<String> iterator = listformats.iterator(); iterator.hasNext();) {");
        this.emitln("   String str = iterator.next();");
        this.emitln(" if (str.equals(stdformats.get(i))) {");
        this.emitln(" iterator.remove();");
        this.emitln("}");
        this.emitln("}");
        this.emitln("listformats.add(i,stdformats.get(i));");
        this.emitln("}");
        this.emitln("}");
        this.emitln("ClipboardPage pgStepPage = tools.getStepPage();");
        // With a step page the names become pxResults entries; otherwise they are joined into a
        // parameter.
        this.emitln("if (pgStepPage != null) { ClipboardProperty formatList = pgStepPage.getProperty(\"pxResults\");\n");
        this.emitln("pgStepPage.put(formatList);");

        this.emitln("for (int i = 0; i < listformats.size(); i++) {");
        this.emit("formatList.getPageValue(ClipboardProperty.LIST_APPEND).getProperty(\"pyName\").setValue(");

        // With a namespace each name is trimmed, spaces become hyphens, brackets are dropped, the
        // result is lowercased and the namespace is put in front: with prefix ns-, "Bold (Old)"
        // becomes ns-bold-old.
        if(bFormatNamespace) { 
                  this.emit("\"" + escapeJavaString(sFormatNamespace)+ "\"+ ((String) listformats.get(i)).trim().replace(\" \",\"-\").replace(\"(\",\"\").replace(\")\",\"\").toLowerCase());");
        }else {
             this.emitln("listformats.get(i));");}
        this.emitln("}");
        this.emitln("} else {");

        // The joined list keeps a trailing comma after every name, so S, A and B give "S,A,B,".
        this.emitln("StringBuilder retlist = new StringBuilder(64);");
        this.emitln("for (int i = 0; i < listformats.size(); i++) {");
        this.emit("retlist.append(");
        if(bFormatNamespace) {
                this.emit("\"" + escapeJavaString(sFormatNamespace) + "\"+  ((String) listformats.get(i)).trim().replace(\" \",\"-\").replace(\"(\",\"\").replace(\")\",\"\").toLowerCase()).append(\",\");");
        }else { this.emitln("listformats.get(i)).append(\",\");");}
        this.emitln("}");
        this.emitln("tools.putParamValue(\"listFormats\", retlist.toString());");
        this.emitln("}");
        this.emitln("}");
        this.emitln("}");

        // Builds the express theme page through a method whose code is not emitted here; pageName
        // is read only for the debug log.
        this.emitln("else if (action.equalsIgnoreCase(\"generateExpressThemePage\")) {");
        this.emitln("String pageName = tools.getParamValue(\"pageName\");");

        this.emitln("if (oLog.isDebugEnabled()) {");
        this.emitln("oLog.debug(\"Calling generateExpressThemePage({pageName: \" + pageName + \"});\");");
        this.emitln("}");

        this.emitln("getExpressThemePage();");
        this.emitln("}");

        // Like generateExpressThemePage, pageName is read only for logging.
        this.emitln("else if (action.equalsIgnoreCase(\"generateExpressPresetsList\")) {");
        this.emitln("String pageName = tools.getParamValue(\"pageName\");");

        this.emitln("if (oLog.isDebugEnabled()) {");
        this.emitln("oLog.debug(\"Calling generateExpressPresetsList({pageName: \" + pageName + \"});\");");
        this.emitln("}");
        this.emitln("generateExpressPresetsList();");
        this.emitln("}");

        this.emitln("else if (action.equalsIgnoreCase(\"generateCssAsJSON\")) {");
        this.emitln("//// Put output of generated JSON on Parameter page here...");
        this.emitln("oLog.debug(\"putting param - pyCSSAsJSONStaticContent - on ParameterPage with value: \" + CSSAsJSONStaticContent);");
        this.emitln("String finalCSSAsJSON = \"\";");
        this.emitln("if(CSSAsJSONStaticContent != null) {");
        // The JSON file reference is turned into its content; a null reference leaves an empty
        // string.
        this.emitln("finalCSSAsJSON = fetchCSSAsJSON(CSSAsJSONStaticContent);");
        this.emitln("}");
        this.emitln("tools.putParamValue(\"pyCSSAsJSONStaticContent\", finalCSSAsJSON);");
        
        // The JSON work style is recorded on a Data-Portal step page, checking first that a step
        // page exists.
        this.emitln("if(tools.getStepPage()!=null && tools.getStepPage().getString(\"pxObjClass\").equals(\"Data-Portal\")){");
        this.emitln("ClipboardPage pg = tools.getStepPage().getProperty(\".pyPortalSkin\").getPageValue();");
        this.emitln("pg.getProperty(\"pyAppWorkStyle_json\").setValue(getAppWorkStyle(\"_json\"));");
        this.emitln("}");
        
        this.emitln("}");

        // Returns the optimized content captured in the CSS block, or null if that block did not
        // capture it.
        this.emitln("else if (action.equalsIgnoreCase(\"generateCssOptimized\")) {");
        this.emitln("//// Put output of optimized generation on Parameter page here...");
        this.emitln( "oLog.debug(\"putting param - pyCSSOptimizedStaticContent - on ParameterPage with value: \" + optimizedStaticContent);");
        this.emitln("tools.putParamValue(\"pyCSSOptimizedStaticContent\", optimizedStaticContent);");
        this.emitln("}");


        // Any other action is logged as invalid with the skin name.
        this.emitln("else {");
        this.emitln("oLog.error(\"perform method called for '\" + skinName + \"' with invalid action:\" + action);");
        this.emitln("}");

    }

    // ************************************************************************************
    // *     finished
    // ************************************************************************************
    
    oLog.debug("[pzSkinMethodBody] - End Skin Assembly");
    // Logged at runtime for every action; the matching start line is logged before the CSS work.
    this.emitln("oLog.debug(\"SKIN RUNTIME - END\");");
    // Closes the dispatch check opened at the top of the body.
    this.emitln("}");   
    
  } // end methodBody()

  /*******************************************************************
   * Closes perform() and emits the remaining generated methods.
   * @see com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler#methodFinish()
   ********************************************************************/
  @Override
  public void methodFinish()
  {
    // Closes perform(), which methodHeader opened, so the methods emitted below are members of the
    // class, not statements.
    addCode("\t} // end of perform definition\n\n");

    // The same definition page methodHeader read, used again for the member methods emitted after
    // perform().
    final ClipboardPage skinPage = mAssemblerBase.getDefinition();

    // methods needed for chart theme support
    emitChartThemeMethods(skinPage);
    // Method to get the Format Map for inheritance in FormsBuilder
    emitFormatMapMethod(skinPage);
   //Method to get the Expres Theme Map for BTS Express in EnableTextOnly mode.
    emitExpressThemeMethods(skinPage);

    // Init and destroy follow the member methods, and the dispatch map is generated last, after
    // methodBody has registered its external entries with addMethod.
    generateInit();
    generateDestroy();
    generateDispatchMapForGeneratedMethods();
  }

  /**
   * Nothing to do.
   * @see com.lanritec.belvarex.generation.internal.assembly.AppRuleAssembler#methodCall(java.lang.String, com.lanritec.belvarex.generation.internal.assembly.expressions.ExpressionMap)
   */
  @Override
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
  }

  // ************************************************************************
  // * Standard external entries required by JavaGenerator *
  // ************************************************************************
  /**
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#finishCtor(com.lanritec.belvarex.session.external.mgmt.IExecutable, java.lang.String)
   */
  @Override
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    // Stored before the superclass finishes, so the context is in place when methodHeader and
    // methodBody read it.
    mContext = aCaller;
    super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
  }

  /******************************************************************
   * Return the superclass of the generated skins.
   * 
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#getExtensionClass()
   *************************************************************************/
  @Override
  public Class<?> getExtensionClass()
  {
    // Every generated skin extends AbstractSkin.
    return AbstractSkin.class;
  }
}
