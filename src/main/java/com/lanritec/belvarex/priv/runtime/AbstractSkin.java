package com.lanritec.belvarex.priv.runtime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.ui.skin.ISkinGenerationUtils;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONObject;

public abstract class AbstractSkin extends AbstractFUASupport
{
  private static final String DEFAULT = "Default";
  private static LogHelper oLog = new LogHelper(AbstractSkin.class);

  /** The skin utility instantiated by reflection. */
  private static ISkinGenerationUtils skinUtil = null;


  /** Part of Rule-File-Text Key */
  private static final String STRING_RFT = "Rule-File-Text";
  private static final String STRING_WEBWB = "webwb";
  private static final String STRING_CSS = "css";

  /** The update datetime prop. */
  private static final String PROP_UPDATEDATETIME = "pxUpdateDateTime";
  /** The filename prop. */
  private static final String PROP_FILENAME = "pyFileName";
  /** The label prop. */
  private static final String PROP_LABEL = "pyLabel";
  /** The hashcontent prop. */
  private static final String PARAM_HASHCONTENT = "hashContent";
  /** The log parse error. */
  private static final String LOG_PARSE_ERROR = "error parsing the file";
  /** The log for comment. */
  private static final String LOG_FOR_COMMENT = " for comment";
  /** The inherited formats. */
  private static final String dotInheritedFormats = ".pyInheritedFormats";

  /** Initialize our primary skin and theme utility. */
  static
  {
    ISkinGenerationUtils tmpSkinUtil = null;
    try
    {
      // The implementation class is loaded by name, so this class compiles without it. Any failure
      // here (class missing, no static getInstance, or an exception it throws) is rethrown, and
      // the class then fails to initialise. That means skinUtil is never null once the class has
      // loaded.
      Class provider = Class.forName("com.lanritec.belvarex.generation.internal.skin.SkinGenerationUtilsImpl");
      Method m = provider.getMethod("getInstance");
      Object o = m.invoke(null);
      tmpSkinUtil = (ISkinGenerationUtils) o;
    }
    catch (Throwable t)
    {
      throw new RuntimeException("Unable to create ISkinGenerationUtils", t);
    }
    // Assigned only after the lookup has fully succeeded, so every static delegate below can call
    // skinUtil without a null check.
    skinUtil = tmpSkinUtil;
  }

  /** The skin keys. */
  protected HashStringMap skinKeys = new HashStringMap(2);


  /**
   * Instantiates the abstract skin.
   */
  public AbstractSkin()
  {
    // Every skin lookup in this class uses these keys. Only pyPurpose is rewritten for each parent
    // skin, so pxObjClass stays fixed for the life of the instance.
    skinKeys.putString("pxObjClass","Rule-PortalSkin");
  }

  /**
   * Gets the skin name.
   *
   * @return the skin name
   */
  abstract protected String getSkinName();

  /**
   * Gets the skin label.
   *
   * @return the skin label
   */
  abstract protected String getSkinLabel();

  /**
   * Gets the parent skins.
   *
   * @return the parent skins
   */
  abstract protected List<String> getParentSkins();

  /**
   * Gets the additional CSS.
   *
   * @return the additional CSS
   */
  abstract protected List<String> getAdditionalCSS();

  /**
   * Gets the map of app work styles.
   *
   * @return the map app work styles
   */
  abstract protected Map<String, String> getMapAppWorkStyles();

  /**
   * Gets the work style base.
   *
   * @param id the id
   * @return the work style base
   */
  abstract protected String getWorkStyleBase(String id);

  /**
   * Gets the formats.
   *
   * @param id the id
   * @return the formats
   */
  abstract protected List<String> getFormats(final String id);

  /**
   * Is the skin using the theme from its parent.
   *
   * @return using parent theme
   */
  abstract protected boolean isUsingParentTheme();

  /**
   * Gets the theme name.
   *
   * @return the theme name
   */
  abstract protected String getThemeName();

  /**
   * Gets the theme name for a certain format.
   *
   * @param formatName the format name
   * @return the theme name
   */
  abstract protected String getThemeName(String formatName);

  /**
   * Gets the file with theme JSON.
   *
   * @return the name of the JSON file
   */
  abstract protected String getFileWithThemeJson();

  /**
   * Gets the file with theme JSON for a certain format.
   *
   * @param formatName the format name
   * @return the name of the JSON file
   */
  abstract protected String getFileWithThemeJson(String formatName);
  
  /*
   * Returns the list of all themes configured for Express theming.
   */
  abstract protected ArrayList<HashMap<String, String>> getExpressThemes();

  /**
   * Generate parms key for rft.
   *
   * @return the hash string map
   */
  private static HashStringMap generateParmsKeyForRFT()
  {
    // A new map on each call, because callers set pyFileName on it once per file.
    HashStringMap extmap = new HashStringMap();
    extmap.putString("pxObjClass",STRING_RFT);
    extmap.putString("pyApplicationName",STRING_WEBWB);
    extmap.putString("pyFileType",STRING_CSS);
    return extmap;
  }

  /** The css generation elements. */
  protected static final String[][] cssGenerationElements = {
    { "Base settings", ".pyElements(43)" },
    { "Labels", ".pyElements(4)" },
    { "Input", ".pyElements(17)" },
    { "List View", ".pyElements(27)" },
    { "SmartLayouts", ".pyElements(2)" },
    { "SimpleLayouts", ".pyElements(39)" },
    { "ColumnLayouts", ".pyElements(40)" },
    { "ScreenLayouts", ".pyElements(41)" },
    { "Panel Set", ".pyElements(5)" },
    { "Header", ".pyElements(6)" },
    { "Tab", ".pyElements(7)" },
    { "Accordion", ".pyElements(8)" },
    { "LayoutGroup", ".pyElements(42)" },
    { "Repeating", ".pyElements(9)" },
    { "TemplateGrids", ".pyElements(9)" },
    { "RepeatRowCol", ".pyElements(10)" },
    { "Action Header", ".pyElements(12)" },
    { "AutoComplete", ".pyElements(15)" },
    { "Button", ".pyElements(16)" },
    { "Check Box", ".pyElements(33)" },
    { "Radio Button", ".pyElements(34)" },
    { "Link", ".pyElements(18)" },
    { "Split/Menu Button", ".pyElements(19)" },
    { "Menu Bar", ".pyElements(20)" },
    { "Smart Info", ".pyElements(21)" },
    { "Modal Dialog", ".pyElements(22)" },
    { "Overlay", ".pyElements(35)" },
    { "Smart Tip", ".pyElements(36)" },
    { "Button Area", ".pyElements(23)" },
    { "Errors", ".pyElements(24)" },
    { "Wizards", ".pyElements(25)" },
    { "Filter Panel", ".pyElements(28)" },
    { "Paging Bar", ".pyElements(29)" },
    { "Custom", ".pyElements(30)" },
    { "DataTreeGrid", ".pyElements(31)" },
    { "Traditional Portal", ".pyElements(32)" },
    { "Dropdown", ".pyElements(37)" },
    { "Rich Text Editor", ".pyElements(38)" },
    { "Multiselect", ".pyElements(45)"}
  };

  /** The json generation elements. */
   protected static final String[][] jsonGenerationElements = {
     { "Header", ".pyElements(6)" },
     { "Button", ".pyElements(16)" },
     { "Link", ".pyElements(18)" },
     { "Labels", ".pyElements(4)" },
     { "Inputs", ".pyElements(17)" },
     { "Menu Bar", ".pyElements(20)" }
  };
  
   
  /**
   * Gets the css generation elements.
   *
   * @return the css generation elements
   */
  public final static String[][] getCssGenerationElements()
  {
    // Returns the shared array itself, so callers can change the element table that pzSkinGenWF
    // reads.
    return cssGenerationElements;
  }
   
    
  /**
   * Gets the json generation elements.
   *
   * @return the json generation elements
   */
  public final static String[][] getJSONGenerationElements()
  {
    // Returns the shared array, as for getCssGenerationElements.
    return jsonGenerationElements;
  }

  /**
   * Walks the parent skins of this skin, collecting the class names of the visited
   * skins and the additional CSS files they include.
   *
   * This protocol is invoked using:
   * @protocol.name pyCallStreamMethod getDependencies
   * @protocol.setting parentSkins StringBuilder with the class names of the visited skins
   * @protocol.setting additionalCSS Ordered set of the additional CSS files
   */
  public final void getDependencies()
  {
    // Every value this method keeps lives on the parameter page. That page is passed unchanged to
    // each parent skin through tools.doAction, so one walk across the whole skin tree shares a
    // single visitedSkins list, parentSkins builder and additionalCSS set.
    boolean bDebug = oLog.isDebugEnabled();
    ParameterPage params = tools.getParameterPage();
    // Only the first skin of a walk finds this missing. It seeds the list with its own name in
    // lower case, so a parent that names it back is skipped and no cycle forms.
    ArrayList<String> visitedSkins = (ArrayList)params.get("visitedSkins");
    if (visitedSkins == null)
    {
      visitedSkins = new ArrayList<String>();
      visitedSkins.add(getSkinName().toLowerCase());
      params.putObject("visitedSkins", visitedSkins);
    }

    // Maintain parameter page values
    StringBuilder paramParentSkins = (StringBuilder)params.get("parentSkins");
    // The builder is shared across the walk. Each skin appends its class name only after its
    // parents have returned, so ancestors appear before descendants.
    if (paramParentSkins == null)
    {
      paramParentSkins = new StringBuilder(128);
      params.putObject("parentSkins",paramParentSkins);
    }

    LinkedHashSet<String> paramAdditionalCSS = (LinkedHashSet)params.get("additionalCSS");
    if (paramAdditionalCSS == null)
    {
      // First skin of the walk: its own additional files start the ordered set.
      paramAdditionalCSS = new LinkedHashSet<String>(getAdditionalCSS());
      params.putObject("additionalCSS",paramAdditionalCSS);
    }
    else
    {
      // Put this skin's files ahead of those already collected.
      LinkedHashSet<String> newAdditionalCSS = new LinkedHashSet<String>(getAdditionalCSS());
      // Files already collected by a descendant keep their place. Only this skin's files not yet
      // seen are placed in front of them. Example: the child collected [a, b] and this parent
      // lists [b, c], so the result is [c, a, b].
      newAdditionalCSS.removeAll(paramAdditionalCSS);
      newAdditionalCSS.addAll(paramAdditionalCSS);
      // A new set object replaces the old one on the page. Code that held the earlier set must
      // fetch it again from the parameter page to see this skin's files; paramAdditionalCSS in
      // this frame is not used again.
      params.putObject("additionalCSS",newAdditionalCSS);
    }

    String parentDebugSpacing = params.getString("debugSpacing");
    String childDebugSpacing = null;
    if (bDebug)
    {
      // Maintain debug spacing for current skin
      if (parentDebugSpacing == null)
      {
        parentDebugSpacing = "";
      }
      // Each nesting level adds four spaces, so the debug lines show the depth of the parent walk.
      // The value is restored after the loop.
      childDebugSpacing = parentDebugSpacing + "    ";
      params.putString("debugSpacing",childDebugSpacing);

      oLog.debug("%s%s has %s", parentDebugSpacing, getSkinName(),
        getParentSkins().isEmpty() ? "no parent skins." : "parent skins:");
    }

    for (String parentSkin : getParentSkins())
    {
      // The comparison ignores case, because every name is stored in lower case.
      if (visitedSkins.contains(parentSkin.toLowerCase()))
      {
        if (bDebug)
        {
          oLog.debug("%sSkipping the parent skin %s, as it has already been visited.",
            childDebugSpacing, parentSkin);
        }
        continue;
      }
      // Marked before the parent is invoked, so a parent that lists this same name again further
      // up is skipped and the recursion ends.
      visitedSkins.add(parentSkin.toLowerCase());
      skinKeys.putString("pyPurpose", parentSkin);
      // tools.doAction dispatches on this parameter, which makes the parent skin run this same
      // method with the shared page.
      params.putString("pyCallStreamMethod", "getDependencies");

      String skinHandle = null;
      try
      {
        // A database error leaves skinHandle null. The parent is then also logged as not found,
        // and the walk goes on with the next parent.
        skinHandle = tools.getDatabase().findHandle(skinKeys);
      }
      catch(DatabaseException e)
      {
        oLog.error("%sDatabaseException thrown : %s", childDebugSpacing, e.getMessage());
      }

      // If the parent skin exists, invoke it
      if (skinHandle != null)
      {
        // The recursive call adds the parent's files and its own ancestors to the shared page
        // before this skin appends its class name below.
        tools.doAction(skinKeys, tools.getPrimaryPage(), params);
      }
      else
      {
        oLog.error("%s%s, a parent skin of %s, cannot be found.",
          childDebugSpacing, parentSkin, getSkinName());
      }
    }

    if (bDebug)
    {
      // Restore debug spacing value
      params.putString("debugSpacing",parentDebugSpacing);
    }

    // Appended last, so with a chain child -> parent -> grandparent the builder ends as
    // grandparent, parent, child. No separator is written between names.
    paramParentSkins.append(this.getClass().getName());
  }

  /**
   * Gets the app work style for a given suffix
   *
   * @param suffix the suffix of the app work style
   * @return the app work style
   */
  protected String getAppWorkStyle(final String suffix)
  {
    // The cache key carries the encoded rule set list, so each rule set list gets its own entry.
    // Example: suffix "X" is stored under "appWorkStyleX" plus that encoded list.
    Map<String, String> mapAppWorkStyles = getMapAppWorkStyles();
    final String workStyleName = "appWorkStyle" + suffix;
    final String rslHash = getRSLHash();
    String appWorkStyle = mapAppWorkStyles.get(workStyleName + rslHash);
    if (appWorkStyle == null)
    {
      // On a miss the value is built from the base name plus the same encoded list, then stored,
      // so later calls with the same rule set list reuse it.
      appWorkStyle = getWorkStyleBase(workStyleName) + rslHash;
      mapAppWorkStyles.put(workStyleName + rslHash, appWorkStyle);
    }
    return appWorkStyle;
  }

  /**
   * Sets the app work style
   *
   * @param appWorkStyle app work style
   * @param suffix suffix
   */
  protected void setAppWorkStyle(final String appWorkStyle, final String suffix)
  {
    // Uses the same key layout as getAppWorkStyle, so a value set here is what getAppWorkStyle
    // returns for that suffix and rule set list.
    getMapAppWorkStyles().put("appWorkStyle" + suffix + getRSLHash(), appWorkStyle);
  }

  /**
   * Gets the RSL hash
   *
   * @return RSL Hash
   */
  private String getRSLHash()
  {
    // The encoded rule set list of the current thread's authorization. It makes the work-style
    // cache keys specific to the rule set list.
    return pega.getThread().getAuthorization().getEncodedRuleSetList();
  }

  /**
   * The main skin build algorithm.
   *
   * @param cssDoc the css doc
   * @param mixinMap the initialization object for the mixin map
   * @param cssJSONDoc the css json doc
   * @param IsCSSAsJSON Boolean  Generate as JSON or Not
   */
  public void pzSkinProcess(StringBuilder cssDoc, HashMap mixinMap, StringBuilder cssJSONDoc, Boolean IsCSSAsJSON)
  {
    // If the open below fails, skinPage stays null and is still passed to UpgradeOnOpen and to the
    // generators.
    ClipboardPage skinPage = null;
    boolean bDebug = oLog.isDebugEnabled();

    // pyPurpose picks the skin instance. getDependencies and getFormatNames overwrite it with
    // parent names, so it is set again on every run here.
    skinKeys.put("pyPurpose", this.getSkinName());

    try
    {
      skinPage = tools.getDatabase().open(skinKeys, false);
    }
    catch (DatabaseException e)
    {
      oLog.error("[pzSkinProcess] DatabaseException thrown : "+e.getMessage());
    }

    if (bDebug)
    {
      oLog.debug("pzSkinProcess called for " + this.getSkinName() + " - before UpgradeOnOpen");
    }

    // Invoke UpgradeOnOpen activity
    StringMap activityKeys = new HashStringMap();
    activityKeys.putString("pyClassName","Rule-PortalSkin");
    activityKeys.putString("pyActivityName","UpgradeOnOpen");
    ParameterPage params = new ParameterPage();
    params.putString("isCalledDuringFUA", "true");
    // UpgradeOnOpen runs before any generation, so the theme and the formats are read in the form
    // that activity leaves them in.
    tools.doActivity(activityKeys, skinPage, params);

    if (bDebug)
    {
      oLog.debug("UpgradeOnOpen done - before calling pzSkinGenTheme");
    }

    // A fresh cache per run. The theme pass fills it, and both the CSS and the JSON passes read
    // it.
    HashMap cssCache = new HashMap();

    // Loop through the theme and fill the css cache and the mixin map
    pzSkinGenTheme(skinPage,cssCache,mixinMap);

    if (bDebug)
    {
      oLog.debug("before calling pzSkinGenWF cssCache size is:"+cssCache.size());
    }

    // Must come after pzSkinGenTheme, because the format generators look up mixins in cssCache.
    pzSkinGenWF(cssDoc,skinPage,false,cssCache);

    // IsCSSAsJSON is unboxed here, so it must not be null.
    if (IsCSSAsJSON)
    {
      // Reuses the same cache filled by the theme pass, so the CSS and the JSON use the same
      // resolved mixins.
      pzSkinGenWFJSON(cssJSONDoc,skinPage,false,cssCache);
    }

    if (bDebug)
    {
      oLog.debug("pzSkinProcess done cssCache size is:"+cssCache.size());
    }

    // Clear it out
    cssCache.clear();
  }

  /**
   * Collects the format names of a component over this skin and its parent skins.
   * The componentClass is required on the parameter page.
   *
   * This protocol is invoked using:
   * @protocol.name pyCallStreamMethod getFormatNames
   * @protocol.parm String  componentClass  The component's class name
   * @protocol.parm String  formatsKey   The key to the format container, override to customize (optional)
   * @protocol.setting inheritedFormats LinkedHashSet of the format names found
   */
  @SuppressWarnings("unchecked")
  public void getFormatNames()
  {
    // The parameter page is shared through the parent walk, as in getDependencies. A formatsKey
    // worked out at this level is not stored back, so each parent works out its own key from the
    // same parameters.
    boolean bDebug = oLog.isDebugEnabled();
    String componentClass = null;
    List<String> formats = null;
    List<String> disabledInheritedFormats = null;

    ParameterPage params = tools.getParameterPage();
    // When no formatsKey is given, componentClass must be present, because its methods are called
    // directly below.
    componentClass = params.getString("componentClass");

    // The formatsKey can be passed in to override the default key
    String formatsKey = params.getString("formatsKey");

    if(formatsKey == null)
    {
      // Default implementation behavior when no formatsKey is passed in.
      String isStandard  = params.getString("isStandard");
      String templateType = params.getString("templateType");
      String orientation = params.getString("orientation");
      Boolean isNonLegacyFormat = params.getAsBoolean("nonLegacyFormats");

      // Button with non-legacy formats requested: for example "Embed-Skin-Component-Button" gives
      // "Embed-Skin-Component-ButtonnonLegacyFormats".
      if((componentClass.equalsIgnoreCase("Embed-Skin-Component-Button")) && isNonLegacyFormat)
      {
        formatsKey = componentClass + "nonLegacyFormats";
      }
      else if(componentClass.equalsIgnoreCase("Embed-Skin-Component-RadioButton"))
      {
        // For radio buttons the key joins the class, then standard or custom, then "radio" for
        // vertical only. Example: isStandard "-1" and vertical give
        // "Embed-Skin-Component-RadioButtonstandardradio"; any other isStandard with horizontal
        // gives "...RadioButtoncustom".
        String segmentedRadioKey = "vertical".equals(orientation)?"radio":"";
        String standardCustomKey = "-1".equals(isStandard)?"standard": "custom";
        formatsKey = componentClass;
        formatsKey += standardCustomKey+segmentedRadioKey;
      }
      else if(templateType != null && !templateType.isEmpty())
      {
        // A non-empty templateType wins over isStandard. Example: class C with type "X" gives
        // "CtemplateX".
        formatsKey = componentClass + "template" + templateType;
      }
      else if("-1".equals(isStandard))
      {
        formatsKey = componentClass + "standard";
      }
      else if("0".equals(isStandard))
      {
        formatsKey = componentClass + "custom";
      }
      else
      {
        // Without a template and with isStandard neither "-1" nor "0", no key can be formed. The
        // method returns before touching the page, so this skin and its parents add nothing.
        return;
      }
    }

    formats = getFormats(formatsKey);

    // The disabled list is always looked up by component class, whatever formatsKey was used.
    disabledInheritedFormats = getFormats(componentClass + "disabledInherited");
    if (disabledInheritedFormats != null)
    {
      // Copied so that removeAll below does not change the list returned by getFormats.
      disabledInheritedFormats = new ArrayList(disabledInheritedFormats);
      if(formats != null)
      {
        // A format this skin both disables and defines itself stays in, because this skin's own
        // definition is kept.
        disabledInheritedFormats.removeAll(formats);
      }
    }
      ArrayList<String> visitedSkins = (ArrayList)params.get("visitedSkins");
      if (visitedSkins == null)
      {
        visitedSkins = new ArrayList<String>();
        visitedSkins.add(getSkinName().toLowerCase());
        params.putObject("visitedSkins", visitedSkins);
      }

      // Unlike additionalCSS, this set is changed in place. Every level adds to the same object,
      // in order of visit: this skin first, then its parents.
      LinkedHashSet<String> inheritedFormats = (LinkedHashSet)params.get("inheritedFormats");
      if (inheritedFormats == null)
      {
        if (formats != null)
        {
          inheritedFormats = new LinkedHashSet<String>(formats);
        }
        else
        {
          inheritedFormats = new LinkedHashSet<String>();
        }
        params.putObject("inheritedFormats",inheritedFormats);
      }
      else
      {
        if (formats != null)
        {
          // A LinkedHashSet ignores duplicates, so a name found again in a parent keeps the
          // position where it was first added.
          inheritedFormats.addAll(formats);
        }
      }
      String parentDebugSpacing = params.getString("debugSpacing");
      String childDebugSpacing  = null;

      if (bDebug)
      {
        if (parentDebugSpacing == null)
        {
          parentDebugSpacing = "";
        }
        childDebugSpacing = parentDebugSpacing + "    ";
        params.putString("debugSpacing",childDebugSpacing);

        oLog.debug("%s%s has %s", parentDebugSpacing, getSkinName(), getParentSkins().isEmpty() ? "no parent skins." : "parent skins:");
      }

      for (String parentSkin : getParentSkins())
      {
        // The same lower-case cycle guard as getDependencies, on the same shared visitedSkins
        // list.
        if (visitedSkins.contains(parentSkin.toLowerCase()))
        {
          if (bDebug)
          {
            oLog.debug("%sSkipping the parent skin %s, as it has already been visited.", childDebugSpacing, parentSkin);
          }
          continue;
        }
        visitedSkins.add(parentSkin.toLowerCase());

        // Ask the parent skin for its formats
        skinKeys.putString("pyPurpose", parentSkin);
        // Makes the parent skin run getFormatNames with the same shared parameter page.
        params.putString("pyCallStreamMethod", "getFormatNames");
        String skinHandle = null;
        try
        {
          skinHandle = tools.getDatabase().findHandle(skinKeys);
        }
        catch (DatabaseException e)
        {
          oLog.error("%sDatabaseException thrown : %s", childDebugSpacing,e.getMessage());
        }

        // If the parent skin exists, invoke it
        if (skinHandle != null)
        {
          tools.doAction(skinKeys, tools.getPrimaryPage(), params);
        }
        else
        {
          oLog.error("%s%s, a parent skin of %s, cannot be found.",childDebugSpacing,parentSkin, getSkinName());

        }
      }

      if (bDebug)
      {
        // Restore debug spacing value
        params.putString("debugSpacing",parentDebugSpacing);
      }

      // Done with the parent processing
      if (disabledInheritedFormats != null)
      {
        // Removal runs after all parents have returned, so formats this skin disables are removed
        // even when an ancestor added them. A descendant level removes its own list later still,
        // which makes the closest skin's disabled list the last one applied.
        inheritedFormats.removeAll(disabledInheritedFormats);
      }
  }

  /**
   * => Activity Name: getParentSkinName<BR/>
   * => Description: Return the parent skins of this skin<BR/>
   * => Fields:<BR/>
   *        parentSkinName - (returned) List of parent skin names
   */
  public void getParentSkinName()
  {
    // Puts the subclass's list object itself on the page.
    List<String> parentSkins = getParentSkins();
    tools.getParameterPage().putObject("parentSkinName",parentSkins);
  }

  /**
   * => Activity Name: getAdditionalCSSFiles<BR/>
   * => Description: Return any CSS files that should be included by the skin.<BR/>
   * => Fields:<BR/>
   *        additionalCSSFiles - (returned) List of CSS files to include
   */
  public void getAdditionalCSSFiles()
  {
    List<String>cssFiles = getAdditionalCSS();
    tools.getParameterPage().putObject("additionalCSSFiles",cssFiles);
  }

  /**
   * => Activity Name: getAdditionalCSSFilesHash<BR/>
   * => Description: Return hash of any CSS files that should be included by the skin.<BR/>
   * => Fields:<BR/>
   *        hashContent - The hash of css content
   */
  public void getAdditionalCSSFilesHash()
  {
    PegaDatabase pegadb = (PegaDatabase)tools.getDatabase();
    HashStringMap extmap =  generateParmsKeyForRFT();
    String[] reqProperties = new String[] { PROP_UPDATEDATETIME };

    // Runs the parent walk first, so additionalCSS holds the files of this skin and all its
    // ancestors, ancestors first.
    getDependencies();
    ParameterPage params = tools.getParameterPage();
    // Fetched again after the walk, because getDependencies may have replaced the set object on
    // the page.
    LinkedHashSet<String>cssFiles = (LinkedHashSet<String>)params.get("additionalCSS");
    Iterator<String> itrcssFiles = cssFiles.iterator();
    StringBuilder hc = new StringBuilder("");
    while (itrcssFiles.hasNext())
    {
      String styleSheetName = itrcssFiles.next();
      extmap.putString(PROP_FILENAME, styleSheetName);
      try
      {
        // Only the update date-time column is read, not the file body.
        ClipboardPage tmpClipboardPage = pegadb.openSelectedColumns(extmap, reqProperties);
        String updateDT = tmpClipboardPage.getString(PROP_UPDATEDATETIME);
        // Each file adds name_updateDateTime with no separator between files. A change to any
        // file's update time, or to the file list or its order, gives a different digest.
        hc.append(styleSheetName+"_"+updateDT);
      }
      catch(Exception e)
      {
        // A file that cannot be read is logged and left out of the hash, so the digest covers only
        // the files that were found.
        oLog.error(LOG_PARSE_ERROR + styleSheetName + LOG_FOR_COMMENT, e);
      }
    }
    // With no files, or none readable, the digest is of the empty string.
    params.putParamValue(PARAM_HASHCONTENT,tools.getPRCrypto().digestString(hc.toString(),null));
  }

  /**
   * => Activity Name  : getIconClasses<BR/>
   * => Description    : Return the icon classes found in the CSS files of the skin.<BR/>
   * => Fields         :<BR/>
   *        hashContent  : Hash of the parsed CSS files<BR/>
   *        pyLabel      : Class name<BR/>
   *        pyValue      : Icon type and class name
   */
  @SuppressWarnings("unchecked")
  public void getIconClasses()
  {
    oLog.debug("Calling getIconClasses");
    try
    {
      Database db = tools.getDatabase();
      HashStringMap extmap =  generateParmsKeyForRFT();
      String textContent;
      ClipboardPage filePage = null;

      // The walk collects the CSS files of the whole skin chain into additionalCSS.
      getDependencies();
      ParameterPage params = tools.getParameterPage();

      LinkedHashSet<String>cssFiles = (LinkedHashSet<String>)params.get("additionalCSS");
      Iterator<String> itrcssFiles = cssFiles.iterator();

      HashMap iconClassMap = new HashMap();
      StringBuilder hc = new StringBuilder("");
      while (itrcssFiles.hasNext())
      {
        String styleSheetName = itrcssFiles.next();
        extmap.putString(PROP_FILENAME, styleSheetName);
        try
        {
          filePage = db.open(extmap, false);
          textContent = filePage.getProperty("pyFileSource").getStringValue();
          String updateDT = filePage.getString(PROP_UPDATEDATETIME);
          hc.append(styleSheetName+"_"+updateDT);
          // Icon classes from every file go into one map, keyed by icon type, then by class name.
          pzSkinParseCSSFileForIcons(textContent, iconClassMap);
        }
        catch(Exception e)
        {
          // A failing file is skipped; the others are still parsed and hashed.
          oLog.error(LOG_PARSE_ERROR + styleSheetName + LOG_FOR_COMMENT, e);
        }
      }

      // Generate the hash content
      tools.getStepPage().putString(PARAM_HASHCONTENT,tools.getPRCrypto().digestString(hc.toString(),null));
      // The step page hash covers the same name_updateDateTime sequence as
      // getAdditionalCSSFilesHash.
      ClipboardProperty outputProp = tools.getStepPage().getProperty(".pxResults");

      // iconClassMap is a HashMap, so the order of result pages is not fixed between runs.
      Iterator itIconTypes = iconClassMap.entrySet().iterator();
      while (itIconTypes.hasNext())
      {
        Map.Entry pair = (Map.Entry)itIconTypes.next();
        String key = (String)pair.getKey();
        Map mp = (Map)pair.getValue();

        Iterator itr = mp.entrySet().iterator();
        while (itr.hasNext())
        {
          Map.Entry icon = (Map.Entry)itr.next();
          String className = (String)icon.getKey();

          // Add page to the results
          ClipboardPage newPage = outputProp.getPageValue(-1);
          newPage.putString(PROP_LABEL,className);
          // pyValue is the icon type and class name, separated by one space.
          newPage.putString("pyValue",key + " "+className);
          newPage.putString("pxObjClass", "Embed-Skin-Media");
        }
      }
    }
    catch (Exception e)
    {
      // Any failure after the parent walk ends the method here. Results already written stay on
      // the step page.
      oLog.error("AbstractSkin#getIconClasses: Fatal exception",e);
    }
  }

  /**
   * Helper method for getHelperClasses() - Unclutters method a bit
   *
   * @param classNames the class names
   * @param category the category
   */
  private void getHelperClassesPopulateClipboard(TreeMap classNames, String category)
  {
    ClipboardProperty outputProp = tools.getStepPage().getProperty(".pxResults");
    // classNames is a TreeMap, so the pages come out sorted by class name.
    Iterator it = classNames.entrySet().iterator();
    // Walk through the classes of the requested comment type
    while (it.hasNext())
    {
      Map.Entry pair = (Map.Entry)it.next();
      String key = (String)pair.getKey();
      HashMap propvals = (HashMap)pair.getValue();
      // If category is passed in, we will only expose those that contain the category in the comment
      String categoryKey = (String)propvals.get("category");
      // An empty category accepts every class. A class with no category is always accepted.
      // Otherwise the category only has to appear somewhere in the comment's category text, so
      // "form" matches "forms, layout".
      if("".equals(category) || categoryKey == null || categoryKey.indexOf(category) != -1)
      {
        // Add page to the results.
        ClipboardPage newPage = outputProp.getPageValue(-1);
        String desc = (String)propvals.get("description");
        newPage.putString(PROP_LABEL,key);
        // Missing description or category values are written as empty strings, never as null.
        newPage.putString("pyValue", (desc == null) ? "":desc);
        newPage.putString("pyCategory", (categoryKey == null) ? "":categoryKey);
        newPage.putString("pxObjClass", "Embed-Skin-Media");
      }
    }
  }

  /**
   * => Activity Name: getHelperClasses
   * => Description: Return the css files parsed for helper-class comment directives, the optional "Type" and "Category" parameter may
   *                 be specified to return a selected set found in the css file.
   *
   * => Params    : Type - comment type, helper-class by default
   *              : Category to filter on (optional)
   */
  @SuppressWarnings("unchecked")
  public void getHelperClasses()
  {
    oLog.debug("Calling getHelperClasses");
    Database db = tools.getDatabase();
    HashStringMap extmap =  generateParmsKeyForRFT();
    String textContent;
    ClipboardPage filePage = null;

    getDependencies();
    ParameterPage params = tools.getParameterPage();
    LinkedHashSet<String>cssFiles = (LinkedHashSet<String>)params.get("additionalCSS");
    Iterator<String> itrcssFiles = cssFiles.iterator();

    HashMap commentInfoMap = new HashMap();
    StringBuilder hc = new StringBuilder("");
    while (itrcssFiles.hasNext())
    {
      String styleSheetName = itrcssFiles.next();
      extmap.putString(PROP_FILENAME, styleSheetName);
      try
      {
        // Files are parsed in additionalCSS order, ancestors first. Entries for the same type in
        // later files go into the same commentInfoMap.
        filePage = db.open(extmap, false);
        textContent = filePage.getProperty("pyFileSource").getStringValue();
        String updateDT = filePage.getString(PROP_UPDATEDATETIME);
        hc.append(styleSheetName+"_"+updateDT);
        pzSkinParseCSSFileForComment(textContent, commentInfoMap);
      }
      catch(Exception e)
      {
        oLog.error(LOG_PARSE_ERROR + styleSheetName + LOG_FOR_COMMENT, e);
      }
    }

    // Generate the hash content
    tools.getStepPage().putString(PARAM_HASHCONTENT,tools.getPRCrypto().digestString(hc.toString(),null));

    // Look for parameter exist for type and category, and get the set related to that type
    String defType = "helper-class";
    // With no Type parameter, the helper-class directives are returned.
    if(params.getString("Type") != null)
    {
      defType = params.getString("Type");
    }

    String category = "";
    if(params.getString("Category") != null)
    {
      category = params.getString("Category");
    }

    // Now create new pages in the clipboard pages object for those that should be returned
    TreeMap classNames = (TreeMap)commentInfoMap.get(defType);
    // No directives of the requested type: the hash is still written, but no result pages are
    // added.
    if (classNames == null)
    {
      return;
    }

    // Populate StepPage results with what we get from the parsing of the comment of the targeted css files.
    getHelperClassesPopulateClipboard(classNames,category);
  }

  /**
   * => Activity Name: getThemeData<BR/>
   * => Description: Return the theme specific data for the skin<BR/>
   * => Fields:<BR/>
   *        themeName - theme name<BR/>
   *        ruleWithThemeJson - theme JSON file name<BR/>
   */
  public void getThemeData()
  {
	  // "Default" is the format name used when the caller gives none.
	  String format = tools.getParameterPage().getString("format");
	  getThemeData((format == null || format.isEmpty()) ? DEFAULT : format);
  }

  /**
   * => Activity Name: getThemeData<BR/>
   * => Description: Return the specific theme data for a certain format of the skin<BR/>
   * => Fields:<BR/>
   *        themeName - theme name<BR/>
   *        ruleWithThemeJson - theme JSON file name<BR/>
   */
  public void getThemeData(String format)
  {
    String themeName;
    String fileName;

    try
    {
      Class[] args = new Class[1];
      args[0] = String.class;
      // getDeclaredMethod checks only the runtime class itself, not its superclasses. The format
      // overloads are used only when that exact class declares both of them.
      getClass().getDeclaredMethod("getThemeName", args);
      getClass().getDeclaredMethod("getFileWithThemeJson", args);

      themeName = getThemeName(format);
      // When the class declares both overloads, their result stands, even if null, and the
      // no-argument versions are not tried.
      fileName = getFileWithThemeJson(format);
    }
    // The getThemeName(String) and getFileWithThemeJson(String)
    // methods are not declared by this skin's class.
    catch(NoSuchMethodException e)
    {
      // The class does not declare both format overloads, so the theme settings that ignore the
      // format are used.
      themeName = getThemeName();
      fileName = getFileWithThemeJson();
    }

    // Both values are needed; one of them alone is treated as no local theme.
    if (themeName != null && fileName != null)
    {
      tools.getParameterPage().putString("themeName", themeName);
      tools.getParameterPage().putString("ruleWithThemeJson", fileName);
    }
    else
    {
      List<String> parentSkins = getParentSkins();
      if (!parentSkins.isEmpty())
      {
        // Invoke the getThemeData activity of the first parent skin.
        skinKeys.putString("pyPurpose", parentSkins.get(0));
        ParameterPage params = tools.getParameterPage();
        params.putString("pyCallStreamMethod", "getThemeData");
        // The format is passed on so that the parent resolves the same format.
        params.putString("format", format);
        tools.doAction(skinKeys, tools.getPrimaryPage(), params);
      }
      else
      {
        // If no parent skins and no local theme, use default theme
        tools.getParameterPage().putString("themeName", "chartdefault");
        tools.getParameterPage().putString("ruleWithThemeJson", "pyfusioncharts.theme.default.js");
      }
    }
  }

  /**
   * Fetch css in json format for given css file name.
   *
   * @param fileName the css file name
   * @return css file content in JSON format
   */
  protected String fetchCSSAsJSON(String fileName)
  {
    final String CONSTANT_CSS = "css";
    String finalJSON = "";
    // Uses the current thread's API rather than the instance field, so this works on whatever
    // thread calls it.
    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    PegaDatabase  db = (PegaDatabase) tools.getDatabase();
    StaticContentUtils scu = ((PegaAPI)tools).getStaticContentUtils();
      
    StringMap keyMapTemplate = new HashStringMap();
    keyMapTemplate.putString("pxObjClass", "Rule-File-Text");
    keyMapTemplate.putString("pyApplicationName", "webwb");
    keyMapTemplate.putString("pyFileType", CONSTANT_CSS);
    try
    {
      // The assembled file is read, not the stored rule directly.
      ClipboardPage genCssFilePage = scu.getAssembledFile(db, "webwb", fileName, CONSTANT_CSS);         
      finalJSON = genCssFilePage.getProperty("pyFileSource").getStringValue();
    }
    catch(Exception ex)
    {
      oLog.error("Error occurred when fetching JSON content from file:"+ex);
    }

    // Returns an empty string when the file cannot be fetched. Callers cannot tell that apart from
    // an empty file.
    return finalJSON;
  }
  /**
   * Fills a Code-Pega-List page with the express presets of the requested category.
   * Parameters: pageName, categoryName
   */
  public void generateExpressPresetsList()
  {
	String pageName = tools.getParamValue("pageName");
	// An empty pageName parameter falls back to "ExpressPresetsList"; categoryName falls back to
	// "TextFamily" the same way.
	pageName = ("").equals(pageName) ?"ExpressPresetsList": pageName;
	String categoryName = tools.getParamValue("categoryName");
	categoryName = ("").equals(categoryName) ?"TextFamily": categoryName;
	
	ClipboardPage themePage = tools.createPage("Code-Pega-List", pageName);
	ArrayList<HashMap<String, String>> expressThemesMap = getExpressThemes(); 
	String formatClass= "Embed-Skin-Font";
	ClipboardProperty formatList = themePage.getProperty("pxResults");
	ClipboardPage tempFormatPage= null;
	for (HashMap<String, String>styleMap: expressThemesMap)
	{
	  // Only presets whose parentName equals the category exactly are listed.
	  if(!categoryName.equals((styleMap).get("parentName")))
	  {
		continue;
	  }
	  // Base settings entries are never offered as presets.
	  if(!"Base settings".equals((styleMap).get("pyName")))
	  {
	    tempFormatPage = formatList.getPageValue(-1);
	    tempFormatPage.putString("pyName", styleMap.get("pyName"));
	    tempFormatPage.putString("pxObjClass", formatClass);
	    tempFormatPage.putString("pyLabel", styleMap.get("pyLabel"));
	    tempFormatPage.putString("pyLabel", styleMap.get("pyLabel"));
	  }
	}
	ClipboardPage tempCustomPage = tools.createPage(formatClass, "tempCustomPage");
	tempCustomPage.putString("pyName", "Custom");
	tempCustomPage.putString("pyLabel", "Custom");
	// The Custom entry is put at position 1, ahead of the presets, because clipboard list
	// positions here start at 1, as in ".pyElements(1)".
	formatList.add(1,tempCustomPage);
  }
  
  /**
   * Builds a Rule-PortalSkin page holding the express themes of this skin as element formats.
   * Parameter: pageName
   */
  public void getExpressThemePage()
  {
	String pageName = tools.getParamValue("pageName");
	// An empty pageName parameter falls back to "ExpressThemePage".
	pageName = ("").equals(pageName) ?"ExpressThemePage": pageName;
	ClipboardPage themePage = tools.createPage("Rule-PortalSkin", pageName);
	themePage.putString("pyPurpose", this.getSkinName());
	themePage.putString("pyLabel", this.getSkinLabel());
	String pyBackground= "pyBackground";
	String pyBorder= "pyBorder";
	String pyText= "pyText";
	String pxObjClass ="";
	ClipboardPage stylePage, refBGPage, reftxtPage, refborderPage , elementPage , formatPage = null;
	stylePage=refBGPage=reftxtPage=refborderPage=elementPage=formatPage =null;
	ArrayList<HashMap<String, String>> expressThemesMap = getExpressThemes(); 
	String currentParentLabel="";
	String currentParentName="";
	String oldParentName="";
	ClipboardProperty styles = null;
	String formtClass= "Embed-Skin-Component-Theme";
	int pyElementsSize=0;
	for (HashMap<String, String>styleMap: expressThemesMap)
	{
	  currentParentLabel = (styleMap).get("parentLabel");
	  currentParentName = (styleMap).get("parentName");
	  // A new element starts whenever parentName differs from the one before, so entries must come
	  // grouped by parentName. Entries of one group that are not next to each other create a
	  // second element with the same name.
	  if(!currentParentName.equals(oldParentName))
	  {
	    oldParentName = currentParentName;
	    elementPage = tools.createPage("Embed-Skin-Element", "tempElement");
	    elementPage.putString("pyLabel", currentParentLabel);
	    elementPage.putString("pyName", currentParentName);
		// add copies the temporary page into the list. The page at the new last position is
		// fetched again so that formats go into the element in the list, not into the temporary
		// page.
		themePage.getProperty("pyElements").add(elementPage);
		pyElementsSize=themePage.getProperty("pyElements").size();
		elementPage = themePage.getProperty("pyElements").getPageValue(pyElementsSize);
	  }
	  formtClass= "Embed-Skin-Component-Theme";	  
	  // Element refs 16 and 43 are the Button and Base settings rows of cssGenerationElements.
	  // Their formats need the matching component class; every other ref uses the generic theme
	  // class.
	  if("16".equals((styleMap).get("pyElementRef")))
	  {
		formtClass= "Embed-Skin-Component-Button";
      } 
	  else if("43".equals((styleMap).get("pyElementRef")))
	  {
		formtClass= "Embed-Skin-Component-Base";
	  }
	  formatPage = tools.createPage(formtClass, "tempFormat");
	  
	  formatPage.putString("pyName", styleMap.get("pyName"));
	  formatPage.putString("pyName", styleMap.get("pyName"));
	  formatPage.putString("pyLabel", styleMap.get("pyLabel"));
	  formatPage.putString("pyElementRef", styleMap.get("pyElementRef"));
	  formatPage.putString("pyIsCreatedFromExpress", styleMap.get("pyIsCreatedFromExpress"));
	  styles = formatPage.getProperty("pyStyles(Default)");
	  
	  // The entry's own class decides which style slot, background, border or text, it fills.
	  pxObjClass = (styleMap).get("pxObjClass");
	  stylePage = tools.createPage(pxObjClass, "tempStyleComponent");
	  refBGPage = tools.createPage(pxObjClass, "tempStyleComponent");
	  refborderPage = tools.createPage(pxObjClass, "tempStyleComponent");
	  reftxtPage = tools.createPage(pxObjClass, "tempStyleComponent");
	  
	  for(Map.Entry<String,String> styleMapEntry: styleMap.entrySet())
	  {
		// Every key of the entry, including the names and refs, is copied onto the style page.
		stylePage.putString(styleMapEntry.getKey(), styleMapEntry.getValue());
	  }
	  // Fixed reference styles for the style types the theme does not supply
	  refborderPage.putString("pyColor", "#ccc");
	  refborderPage.putString("pyLabel", "border");
	  refborderPage.putString("pyWidth", "1");
	  
	  reftxtPage.putString("pyColor", "#000");
	  reftxtPage.putString("pyLabel", "text");
	  reftxtPage.putString("pyFaceNoOverall", "Arial");
	  reftxtPage.putString("pyOther", "OpenSans");
	  reftxtPage.putString("pySize", "14");
	  
	  refBGPage.putString("pyColor", "#ececec");
	  refBGPage.putString("pyLabel", "background");
	  switch (pxObjClass)
	  {
	    case "Embed-Skin-Background":{
	      styles.getProperty(pyBackground).add(DEFAULT, stylePage);
	      styles.getProperty(pyBorder).add(DEFAULT, refborderPage);
	      styles.getProperty(pyText).add(DEFAULT, reftxtPage);
	      break;
	    }
	    case "Embed-Skin-Border":{
	      styles.getProperty(pyBorder).add(DEFAULT, stylePage);
	      styles.getProperty(pyBackground).add(DEFAULT, refBGPage);
		  styles.getProperty(pyText).add(DEFAULT, reftxtPage);
	      break;
	    }
	    case "Embed-Skin-Font":{
	      styles.getProperty(pyText).add(DEFAULT, stylePage);
	      styles.getProperty(pyBackground).add(DEFAULT, refBGPage);
	      styles.getProperty(pyBorder).add(DEFAULT, refborderPage);
	      break;
	    }
	    // An entry of any other class is logged and skipped, so its format is never added to the
	    // element.
	    default:{
	      oLog.info("In method addToExpressThemesPage incorrect class passed"+pxObjClass);
	      continue;
	    }
	  }
	  // Null only if the first entry did not start an element, which needs a parentName equal to
	  // the empty string.
	  if(elementPage != null) {
	    elementPage.getProperty("pyFormats").add(formatPage);
	  }
	}
  }
  
  /**
   * Returns "true" or "false" as a string. It follows the pyInheritPreset chain of the style type
   * from otherFormat upward. Reaching myFormat's name gives "true". A style with no preset gives
   * "true" only when pyUseCustom is present and "false", otherwise "false". The chain must not
   * loop, or the recursion never ends.
   */
  public static String pzIsAncestor(ClipboardPage myFormat, String styleType,ClipboardPage otherFormat, ClipboardPage skinPage, HashStringMap nameToReferenceMap)
  {
	ClipboardPage otherStylePage = otherFormat.getPage(styleType);
	String otherName = otherFormat.getString("pyName");
	String myName = myFormat.getString("pyName");
	if (myName.equals(otherName)) { // reached the end of the tree
	  return "true";
	}
	else {
	  if  ("".equals(otherStylePage.getString("pyInheritPreset"))) {
        if ((otherStylePage.getIfPresent("pyUseCustom") != null) && ("false".equals(otherStylePage.getString("pyUseCustom")))) {
 	      return "true";
		}
	    else {
		  return "false";
		}
	  }
	  else if (!myName.equals(otherName)) { // keep looking
        // Get next up by name - use name to reference format on the Element page's pyFormats
  	    String newReference = nameToReferenceMap.getString(otherStylePage.getString("pyInheritPreset"));
  	    // nameToReferenceMap turns a preset name into the format reference under the theme element
  	    // .pyElements(1). An unmapped name gives a bad page path.
  	    return pzIsAncestor(myFormat,styleType, skinPage.getPage(".pyElements(1)." + newReference), skinPage,nameToReferenceMap);
	  }
	  else {
       oLog.error("[pzIsAncestor] - invalid state found for " + myFormat.getString(".pyName") + " for skin " + skinPage.getString("pyPurpose"));
       return "true";
		  
	  }
	}
  }

  /**
   * Finds an inherited skin page by its name.
   *
   * @param skinPage the skin page
   * @param skinName the skin name
   * @return the inherited skin page, or null
   */
  private static ClipboardPage getInheritedSkinByName (ClipboardPage skinPage, String skinName)
  {
    // Null inputs give null rather than an exception.
    if ((skinName  == null) || (skinPage == null)) {
      return null;
    }
    Iterator<ClipboardProperty> skins = skinPage.getProperty(".pyInheritedSkins").iterator();
    while(skins.hasNext()) {
      ClipboardProperty cpInheritedSkin = skins.next();
      // The purpose must match exactly, including case.
      if (skinName.equals((cpInheritedSkin.getPageValue()).getString(".pyPurpose"))) {
    	return cpInheritedSkin.getPageValue();
      }
    }
    return null;

  }

  /**
   * Fills the css cache from the theme without a mixin map.
   *
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   */
  public static void pzSkinGenTheme(ClipboardPage skinPage, boolean isRTL,Map cssCache)
  {
    // isRTL has no effect here; the theme pass does not depend on direction.
    pzSkinGenTheme(skinPage, cssCache, null);
  }

  /**
   * Puts the overall font face and the custom or preset styles of every mixin of the theme
   * into the css cache, and updates the mixin map when one is given.
   *
   * @param skinPage the skin page
   * @param cssCache the css cache
   * @param mixinMap the mixin map, may be null
   */
  @SuppressWarnings("unchecked")
  public static void pzSkinGenTheme(ClipboardPage skinPage, Map cssCache, HashMap mixinMap)
  {
    String property = ".pyElements(1)";
    // The theme is always the first element of the skin.
    ClipboardPage themePg = skinPage.getPage(property);

    // special case for the default from the overall setting, since it is handled differently
    final String overallFaceFullyQualifiedPath = ".pyOverall.pyStyles(Default).pyText(Default)";
    String overallFace = themePg.getPage(overallFaceFullyQualifiedPath).getString(".pyFaceNoOverall");
    // "other..." means a free-text face, so the name typed into pyOther is used instead.
    if ("other...".equals(overallFace))
    {
      overallFace = themePg.getPage(overallFaceFullyQualifiedPath).getString(".pyOther");
    }
    // place the default in the cssCache under its full property path
    cssCache.put(".pyOverall.pyStyles(Default)" + ".pyText(Default)" + ".pyFaceNoOverall",overallFace);

    // Inherited mixins first, then local ones, so local ones override
    String[] mixinLists = {".pyInheritedFormats", ".pyFormats"};
    // Inherited mixins are written first and local ones second. A local mixin with the same name
    // overwrites the inherited entry in cssCache.
    for (String mixinList: mixinLists)
    {
      Iterator<ClipboardProperty> formats = themePg.getProperty(mixinList).iterator();
      while (formats.hasNext())
      {
        final String useCustom =".pyUseCustom";
        final String inheritPreset =".pyInheritPreset";
        ClipboardPage formatPg = formats.next().getPageValue();
        String mixinName = formatPg.getString(".pyName");
        // A blank or whitespace-only name gets a message on the page and adds nothing to the
        // cache.
        if ("".equals(formatPg.getString("pyName").trim())) {
          formatPg.getProperty("pyName").addMessage("pyInvalidStyleMixinNameCannotBeEmpty");
          continue;
        }
        ClipboardPage defaultPg = formatPg.getPage(".pyStyles(Default)");
        String[] styleTypes = {"Text", "Border", "Background"};
        for (String styleType: styleTypes)
        {
          ClipboardPage stylePage = defaultPg.getPage(".py" + styleType + "(Default)");
          // mixinPage keeps the unresolved style page, while stylePage may be replaced by the
          // resolved preset below. The mixin map receives both.
          ClipboardPage mixinPage = stylePage;

          // A style is cached only when it is custom or names a preset. Other styles are left out.
          if (stylePage.getBoolean(useCustom) ||
              !"".equals(stylePage.getString(inheritPreset)))
          {
             // If we are using a preset, resolve it to a custom setting
             if (!"".equals(stylePage.getString(inheritPreset))) {
                 ClipboardPage tempStylePage = skinUtil.pzGetPresetInheritSettings(stylePage,skinPage,styleType.toLowerCase(),false); // not smart tip case
            	 // If the preset cannot be resolved, the original style page is cached as is.
            	 if (tempStylePage != null) {
                   // The resolved copy is marked custom, so readers of the cache treat it like a
                   // directly set style.
                   tempStylePage.putString("pyUseCustom", "true");
                   stylePage = tempStylePage;
             	 }
             }
             // Key example: mixin "Brand" with type Text gives
             // "Brand.pyStyles(Default).pyText(Default)".
             cssCache.put( mixinName + ".pyStyles(Default)" + ".py" + styleType + "(Default)", stylePage);
             if (mixinMap != null){
               skinUtil.pzUpdateMixinMap(styleType,mixinName,mixinPage, stylePage,cssCache,mixinMap);
             }
           }
        }
      }
    }
  }

  /**
   * Splits the given formats into standard formats, keyed by name, and non standard formats.
   * Non standard formats marked as overridden are skipped.
   *
   * @param formatsList the formats list of local or inherited formats
   * @param standardFormats a map of standard formats
   * @param nonStandardFormats a list of non standard formats
   */
   private static void getStandardNonStandardFormats (ClipboardProperty formatsList, Map<String,ClipboardPage> standardFormats, List<ClipboardPage> nonStandardFormats)
   {
     Iterator<ClipboardProperty> formatsIterator = formatsList.iterator();
     while (formatsIterator.hasNext())
     {
       ClipboardPage format = formatsIterator.next().getPageValue();
       if ("true".equals(format.getStringIfPresent("pyIsStandard")))
       {
         // Standard formats are keyed by name. A later format with the same name replaces the
         // earlier value but keeps the earlier position in the LinkedHashMap, so a local standard
         // format takes an inherited one's place in the order.
         standardFormats.put(format.getString("pyName"),format);
       }
       else
       {
         // Non-standard formats flagged as overridden are dropped; all others are kept, duplicates
         // included, in list order.
         if (!("true".equals(format.getStringIfPresent("pyFormatOverridden"))))
         {
           nonStandardFormats.add(format);
         }
       }
     }
   }

  /**
   * Generate the JSON of the formats of given element page.
   *
   * @param cssJSONDoc StringBuilder containing generated JSON text
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param componentPage the component page
   * @param elementName the element name
   * @param elementRef the element ref
   */
  private static void genElementFormatsAsJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, java.util.Map cssCache, ClipboardPage componentPage, String elementName, String elementRef)
  {
    String sFormatNamespace = skinPage.getStringIfPresent(".pyFormatNamespace");
    Boolean bFormatNamespace = false;

      // A null or empty namespace counts as no namespace. bFormatNamespace is then the reverse of
      // isFormatNameSpaceNull.
      Boolean isFormatNameSpaceNull  = sFormatNamespace == null||sFormatNamespace.isEmpty();
      // With a namespace the format names are prefixed with it
      bFormatNamespace = (isFormatNameSpaceNull == false && !sFormatNamespace.isEmpty());

    // Loop through the component page's properties to get the formats.  Bypass disabled formats.
    ClipboardProperty localFormats = componentPage.getProperty(".pyFormats");
    ClipboardProperty inheritedFormats = componentPage.getProperty(".pyInheritedFormats");


    Map<String, ClipboardPage> standardFormats = new LinkedHashMap();
    List<ClipboardPage> nonStandardFormats = new ArrayList();

    // Inherited formats are read first, so local ones with the same standard name override them.
    getStandardNonStandardFormats(inheritedFormats, standardFormats, nonStandardFormats);

    boolean isUserFormatsAllowed = componentPage.getBoolean(".pyAllowUserFormats");
    boolean isInheritingFromParent = componentPage.getBoolean(".pyInheritFromParent");
    // Local formats are used only when user formats are allowed or the component does not inherit
    // from its parent.
    if (isUserFormatsAllowed || !isInheritingFromParent)
    {
      getStandardNonStandardFormats(localFormats, standardFormats, nonStandardFormats);
    }

    // Standard formats come first, in the order of their first appearance, then the non-standard
    // ones.
    Collection<ClipboardPage> formatsList = new ArrayList<>(standardFormats.size() + nonStandardFormats.size());
    formatsList.addAll(standardFormats.values());
    formatsList.addAll(nonStandardFormats);

    int iformat=0;
    Iterator<ClipboardPage> i = formatsList.iterator();
    while (i.hasNext())
    {
      ClipboardPage formatPage = i.next();
      // the trim catches format names made only of whitespace
      String formatName = formatPage.getString("pyName").trim();

      boolean isFormatNameEmpty = "".equals(formatName);
      if (isFormatNameEmpty)
      {
        // The message also carries the element name after a tab. The format still passes through
        // the disabled check but writes nothing.
        formatPage.getProperty("pyName").addMessage("pyElementNameCannotBeEmpty"+"\t"+elementName);
      }
      // Bypass is disabled
      if (!formatPage.getBoolean("pyFormatDisabled"))
      {
        if (!isFormatNameEmpty)
        {
          String formatRef = null;
          // Counts only formats that are enabled and named, so iformat == 1 marks the first one
          // actually written.
          iformat++;
          String backupFormatName = formatPage.getStringIfPresent("pyName");
          if (bFormatNamespace)
          {
            // The name is rewritten only while this format is written. Example: namespace "ns-"
            // and "Primary (Large)" give "ns-primary-large".
            formatPage.putString("pyName",sFormatNamespace + backupFormatName.trim().replace(" ", "-").replace("(", "").replace(")", "").toLowerCase());
            formatPage.putString("pyIsStandard","false");
          }
          // Example: element ref ".pyElements(16)", a format in list pyFormats at subscript 3,
          // gives ".pyElements(16).pyFormats(3)".
          formatRef = elementRef + "."+formatPage.getParentProperty().getParentProperty().getName() + "(" + formatPage.getString(".pxListSubscript") + ")";

            if ("Header".equals(elementName))
            {
              final int NUM_LEGACY_HEADERS = 11;
              // Without a namespace and without pyLegacyFormats, the first Header format must be
              // followed in the list by exactly 11 legacy header formats. They are taken from the
              // same iterator, so the outer loop does not see them again. Fewer than 11 remaining
              // formats throws.
              if (isFormatNameSpaceNull && componentPage.getProperty(".pyLegacyFormats").isEmpty() && iformat==1)
              {
                // The next formats in the list are the legacy headers
                for (int j=0;j < NUM_LEGACY_HEADERS; j++)
                {
                  ClipboardPage legacyPage = i.next();
                  String legacyRef = elementRef + "."+legacyPage.getParentProperty().getParentProperty().getName() + "(" + legacyPage.getString(".pxListSubscript") + ")";
                  pzSkinGenWFJSONHeader(cssJSONDoc, skinPage, isRTL,cssCache, legacyRef, legacyPage);
                  // Each legacy entry is closed with a comma, since the current format always
                  // follows it.
                  cssJSONDoc.append("\n},");
                }

              }
              pzSkinGenWFJSONHeader(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Button".equals(elementName))
            {
              pzSkinGenWFJSONButton(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Link".equals(elementName))
            {
              pzSkinGenWFJSONLink(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Menu Bar".equals(elementName))
            {
              pzSkinGenWFJSONMenubar(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Labels".equals(elementName))
            {
              pzSkinGenWFJSONLabels(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Inputs".equals(elementName))
            {
              pzSkinGenWFJSONInputs(cssJSONDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }

            if (bFormatNamespace)
            {
              // The original name is put back, because formatPage is a live clipboard page.
              formatPage.putString("pyName",backupFormatName);
            }
            // A comma follows every entry except the last one in the list. If the last formats are
            // skipped, a trailing comma is left; it is removed after the loop.
            if (i.hasNext())
            {
              cssJSONDoc.append("\n},");
            }
            else
            {
              cssJSONDoc.append("\n}");
            }
          }
      }
    }

      // Remove a trailing comma
      int cssJSONDocLen = cssJSONDoc.length();
      // Removes at most one trailing comma, so the component object closes cleanly. The document
      // must not be empty here.
      if(",".equalsIgnoreCase(cssJSONDoc.substring(cssJSONDocLen -1))){
        cssJSONDoc.deleteCharAt(cssJSONDocLen -1);
      }

  }

  /**
   * Generates the skin as CSS JSON, validated and pretty printed.
   *
   * @param cssJSONDoc StringBuilder containing css json text to be generated
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   */
  
  public static void pzSkinGenWFJSON(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL,java.util.Map cssCache)
  {
    String elementName;
    String elementRef;

    // Only the six elements of jsonGenerationElements appear in the JSON output.
    String[][] elements = jsonGenerationElements;

    // To do the legacy headers check
    boolean bLegacyHeadersRequired = false;
    List<String> legacyAncestorSkinList = new ArrayList();
    if (cssJSONDoc != null)
    {
      // The calls on cssJSONDoc further down assume it is not null.
      cssJSONDoc.append("{");
    }
    for (String[] elem : elements)
    {
      elementName = elem[0];
      elementRef = elem[1];
      // The JSON key of each element is written before the skip checks below.
      ClipboardPage componentPage = skinPage.getProperty(elementRef).getPageValue();
          if ("Menu Bar".equals(elementName))
          {
            cssJSONDoc.append("\n\"menus\": {");
          }
          else if ("Link".equals(elementName))
          {
            cssJSONDoc.append("\n\"links\": {");
          }
          else if ("Button".equals(elementName))
          {
            cssJSONDoc.append("\n\"buttons\": {");
          }
          else if ("Header".equals(elementName))
          {
            cssJSONDoc.append("\n\"containers\": {");
          }
          else if ("Labels".equals(elementName))
          {
            cssJSONDoc.append("\n\"labels\": {");
          }
          else if ("Inputs".equals(elementName))
          {
            cssJSONDoc.append("\n\"inputs\": {");
          }

      /* Skip this component if generation is disabled
       * or there are no local or inherited formats defined
       */
      boolean disabled = ("false".equals(componentPage.getString("pyGenerationEnabled")));
      Iterator<ClipboardProperty> localFormats = componentPage.getProperty(".pyFormats").iterator();
      Iterator<ClipboardProperty> inheritedFormats = componentPage.getProperty(".pyInheritedFormats").iterator();

      // Named as it is, this is true when both lists are empty. A component with no formats at all
      // is then skipped.
      boolean bNextFormatsPresent = hasNextLocalOrInheritedFormats(localFormats,inheritedFormats);
      boolean bFormatsNull = isFormatsPropertyNull(componentPage);
      if (disabled || bNextFormatsPresent || bFormatsNull)
      {
        cssJSONDoc.append("Menu Bar".equals(elementName) ? "\n}" : "\n},");
        continue;
      }
      genElementFormatsAsJSON(cssJSONDoc,skinPage,isRTL,cssCache,componentPage,elementName,elementRef);

      // Menu Bar closes without a comma; every other element gets one.
      if (!"Menu Bar".equals(elementName))
      {
            cssJSONDoc.append("\n},");
      }
      else
      {
        cssJSONDoc.append("\n}");
        }
        if (bLegacyHeadersRequired)
        {
          Iterator<String> iter = legacyAncestorSkinList.iterator();
          while (iter.hasNext())
          {
            ClipboardPage pgInheritedSkin = getInheritedSkinByName(skinPage,iter.next());
            if (pgInheritedSkin != null)
            {
              pgInheritedSkin.getProperty(".pyPurpose").addMessage("pyUnableToInheritLegacyContainerFormatsWithoutEnablingThem");
            }
          }
          skinPage.getPage(".pyElements(6)").getProperty(".pyLegacyHeaderFlag").addMessage("pyLegacyContainerEnabledInAncestorSkin");
        }
    }
    cssJSONDoc.append("}");
    
    //Validate the css json
    String jsonDoc = parseCSSJsonToValidate(cssJSONDoc.toString());      
    
    PRThread thread = ThreadContainer.get();
    ClipboardPage primaryPage = thread.getPublicAPI().getPrimaryPage();
     
    if (primaryPage != null)
    {
      // Messages from an earlier run are cleared first, so only this run's result is shown.
      primaryPage.clearMessages();
      if(jsonDoc.startsWith("Error")){
        primaryPage.addMessage(jsonDoc);
        // On failure the message goes on the primary page and the unformatted text is kept, so the
        // document is never replaced by the error message.
        jsonDoc = cssJSONDoc.toString();
      }
    }    
    // Replaces the whole buffer with the formatted text; the caller keeps the same StringBuilder.
    cssJSONDoc.replace(0,cssJSONDoc.length(),jsonDoc);    

  }

  /**
   * Validates and pretty prints the css json.
   *
   * @param cssJson
   * @return exceptionMessage in case of validation fails otherwise JSON string
   */
  public static String parseCSSJsonToValidate(String cssJson) 
  {
    String exceptionMessage = ""; 	    
    // HTML escaping is off, so characters such as < > = & are written literally in the formatted
    // output.
    Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    JsonParser jp = new JsonParser();
    try 
    {
      JsonElement je = jp.parse(cssJson);
      cssJson = gson.toJson(je);
    }
    catch(JsonSyntaxException ex)
    {
      // The cause usually carries the parser's own message with the location of the error.
      Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
      exceptionMessage = "Error generating JSON - "+cause.getMessage()+"\n";
    } 
    catch(Exception e)
    {
      exceptionMessage = "Error generating JSON - "+e.getMessage()+"\n";
    }
    
    // A parser message with a path after "$" is turned into component and format names. Example:
    // "... path $.buttons.Primary" splits into "", "buttons" and "Primary", so the message names
    // component 'buttons', format 'Primary'. A format name that itself contains a dot is cut at
    // that dot.
    if(exceptionMessage.indexOf("$") != -1)
    {
      String errorMsg = exceptionMessage.substring(exceptionMessage.indexOf("$")+1, exceptionMessage.length()); 
      String[] errorFormat = errorMsg.split("\\.");
      if (errorFormat.length > 2)
      {
        exceptionMessage = "Error generating JSON - Please check component '"+errorFormat[1] +"' format '"+errorFormat[2]+"'.";
      }
    }
    
    // Callers detect failure by the "Error" prefix, so formatted JSON must never start with that
    // word.
    return exceptionMessage.isEmpty() ? cssJson : exceptionMessage;
    
  }
  
  /*
   * True when neither iterator has a next format.
   */
  private static boolean hasNextLocalOrInheritedFormats(Iterator<ClipboardProperty> localFormats, Iterator<ClipboardProperty> inheritedFormats)
  {
    // True only when both lists are empty.
    return localFormats.hasNext() == false && inheritedFormats.hasNext() == false;
  }

  /*
   * True when the component has neither a formats nor an inherited formats property.
   */
  private static boolean isFormatsPropertyNull(ClipboardPage componentPage)
  {
    // True only when both properties are missing.
    return componentPage.getProperty(".pyFormats") == null && componentPage.getProperty(".pyInheritedFormats") == null;
  }
  /**
   * Generates the CSS for every element of the skin.
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   */
  @SuppressWarnings("unchecked")
  public static void pzSkinGenWF(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL,java.util.Map cssCache)
  {

    String sFormatNamespace = skinPage.getStringIfPresent(".pyFormatNamespace");

      // A null or empty namespace means no namespace, as in genElementFormatsAsJSON.
      Boolean isFormatNameSpaceNull  = sFormatNamespace == null||sFormatNamespace.isEmpty();
      // With a namespace the format names are prefixed with it
      Boolean bFormatNamespace = (isFormatNameSpaceNull == false && !sFormatNamespace.isEmpty());

    String elementName;
    String elementRef;

    String[][] elements = cssGenerationElements;

    // If mapping for CSS Generation, will be null if feature not used
    Map<String, Boolean> cssElementUsedMap = getCssElementUsedMap();
    int iCssOptElSkipped = 0;
    Map<String, Set<String>> cssFormatsUsedMap = getCssFormatsUsedMap();
    int iCssOptFormatsSkipped = 0;
    // Optimization mode needs both maps from the requestor page. If either is missing, every
    // element and format is generated.
    boolean bCssOptMode = (cssElementUsedMap != null && cssFormatsUsedMap != null);

    oLog.debug("pzSkinGenWF:   bCssOptMode: %s",bCssOptMode);

    // To do the legacy headers check
    boolean bLegacyHeadersRequired = false;
    List<String> legacyAncestorSkinList = new ArrayList();

    // Statistics are gathered only when the caller puts a CollectStatistics key into the cache.
    // cssDoc must then be non-null, because its length is measured.
    boolean collectStatistics = (cssCache.get("CollectStatistics") != null);

    StringBuilder statisticsCSVString = null;
    int initialComponentSize = 0;


    if (collectStatistics)
    {
      statisticsCSVString = new StringBuilder(1024);
      statisticsCSVString.append("Component,Size (bytes),Formats\n");
    }

    for (String[] elem : elements)
    {
      elementName = elem[0];
      elementRef = elem[1];
      ClipboardPage componentPage = skinPage.getProperty(elementRef).getPageValue();
          // The block banner is written even for an element that is skipped afterwards.
          if (cssDoc != null)
          {
              cssDoc.append("\n/************************************************************/").append("\n/* " + elementName + " Block element styles          */").append("\n/************************************************************/");
          }

      if (collectStatistics)
      {
        initialComponentSize = cssDoc.length();
      }

      /* Skip this component if generation is disabled,
       * except for Labels and Input, which are always generated
       */
      boolean disabled = ("false".equals(componentPage.getString("pyGenerationEnabled")));
      // Labels and Input are generated even when disabled. "Page" is not a name in
      // cssGenerationElements.
      if ("Page".equals(elementName) || ("Input".equals(elementName)) || ("Labels".equals(elementName)))
      {
          disabled = false;
      }
      if (bFormatNamespace)
      {
          // With a namespace, these four page-wide elements are never generated, even when
          // enabled.
          if ("Base settings".equals(elementName) || ("Errors".equals(elementName))
          || ("ScreenLayouts".equals(elementName))
          || ("Traditional Portal".equals(elementName)))
          {
            disabled = true;
          }
      }
      if (disabled)
      {
        continue;
      }

      boolean isUserFormatsAllowed = componentPage.getBoolean(".pyAllowUserFormats");
      boolean isInheritingFromParent = componentPage.getBoolean(".pyInheritFromParent");

      // Components without formats properties are skipped
      if (componentPage.getProperty(".pyFormats") != null || componentPage.getProperty(".pyInheritedFormats") != null)
      {
        Iterator<ClipboardProperty> localFormats = componentPage.getProperty(".pyFormats").iterator();
        Iterator<ClipboardProperty> inheritedFormats = componentPage.getProperty(".pyInheritedFormats").iterator();

        if (localFormats.hasNext() || inheritedFormats.hasNext())
        {
          if (bCssOptMode)
          {
            Boolean bTest = cssElementUsedMap.get(elementName);
            if (bTest == null)
            {
              oLog.debug("pzSkinGenWF:    %s not in cssElementUsedMap - assuming it may be used.",elementName);
            }
            else
            {
              if(bTest)
              {
                oLog.debug("pzSkinGenWF:    %s in cssElementUsedMap - marked as used.",elementName);
              }
              else
              {
                oLog.debug("pzSkinGenWF:    %s in cssElementUsedMap - marked as unused.",elementName);
              }
            }
          }
          // Only an element marked false is skipped. An element the map does not mention is
          // treated as used.
          if (bCssOptMode && (cssElementUsedMap.get(elementName) != null) && (!(cssElementUsedMap.get(elementName))))
          {
            iCssOptElSkipped++;
            oLog.debug("pzSkinGenWF:   Skipping generation for \"%s\" - not used",elementName);
            continue;
          }

          Map<String, ClipboardPage> standardFormats = new LinkedHashMap();
          List<ClipboardPage> nonStandardFormats = new ArrayList();

          while (inheritedFormats.hasNext())
          {
            ClipboardPage inheritedFormat = inheritedFormats.next().getPageValue();
            if ("true".equals(inheritedFormat.getStringIfPresent("pyIsStandard")))
            {
              // A later standard format of the same name replaces this one in place, keeping the
              // inherited position.
              standardFormats.put(inheritedFormat.getString("pyName"), inheritedFormat);
            }
            else
            {
              // Overridden inherited formats are skipped
              if (!("true".equals(inheritedFormat.getStringIfPresent("pyFormatOverridden"))))
              {
                nonStandardFormats.add(inheritedFormat);
              }
            }
          }

          if (isUserFormatsAllowed || !isInheritingFromParent)
          {
            // Local formats are added only if user formats are allowed
            // or this component does not inherit from the parent
            while (localFormats.hasNext())
            {
              ClipboardPage localFormat = localFormats.next().getPageValue();
              if ("true".equals(localFormat.getStringIfPresent("pyIsStandard")))
              {
                standardFormats.put(localFormat.getString("pyName"), localFormat);
              }
              else
              {
                // Local non-standard formats are always added, even when flagged as overridden.
                nonStandardFormats.add(localFormat);
              }
            }
          }

          // Create a list that has the standard formats first and the non-standard formats after
          Collection<ClipboardPage> formatsList = new ArrayList<>(standardFormats.size() + nonStandardFormats.size());
          formatsList.addAll(standardFormats.values());
          formatsList.addAll(nonStandardFormats);

          // The formats used by this element in CSS optimization mode; null if not mapped
          Set<String> thisElUsedFormats = null;
          // If the element has no set of used formats, all of its formats are generated.
          if (bCssOptMode && (cssFormatsUsedMap.get(elementName) != null))
          {
            thisElUsedFormats = cssFormatsUsedMap.get(elementName);
          }

          int iformat = 0;

          Iterator<ClipboardPage> i = formatsList.iterator();
          while (i.hasNext())
          {
            ClipboardPage formatPage = i.next();
            // Bypass if disabled
            if (formatPage.getBoolean("pyFormatDisabled"))
            {
              continue;
            }
            // the trim catches format names made only of whitespace
            String formatName = formatPage.getString("pyName").trim();
            // Unlike the JSON pass, disabled formats are skipped before the empty-name check, so
            // they never get the message.
            if ("".equals(formatName))
            {
              formatPage.getProperty("pyName").addMessage("pyElementNameCannotBeEmpty"+"\t"+elementName);
              // This message is added and then the generation of that format skipped
              continue;
            }
            if (bCssOptMode)
            {
              if (formatName.equals("Standard (label)"))
              {
                oLog.debug("Detected Element: "+elementName+" Format is "+formatName);
              }
            }

            if (bCssOptMode)
            {
              // In optimization mode a format is generated only when the element's set names it
              // exactly, after trimming.
              if ((null != thisElUsedFormats) && (!(thisElUsedFormats.contains(formatName))))
              {
                iCssOptFormatsSkipped++;
                oLog.debug("pzSkinGenWF:     Skipping %s format \"%s\" - format not used",elementName,formatName);
                continue;
              }
              else if (null == thisElUsedFormats)
              {
                if ((cssElementUsedMap.get(elementName) != null) && (cssElementUsedMap.get(elementName)))
                {
                  oLog.debug("pzSkinGenWF:     Allowing all formats for %s - action component mapped",elementName);
                }
              }
            }


            // Counts only formats that pass every filter, so the "first format" rules below apply
            // to the first one actually written.
            iformat++;
            if (oLog.isDebugEnabled())
            {
              String sourceSkin = formatPage.getStringIfPresent(".pySourceSkinPurpose");
              if ((sourceSkin == null) || (sourceSkin.isEmpty()))
              {
                sourceSkin = skinPage.getString(".pyPurpose");
              }
              oLog.debug("pzSkinGenWF: Generating %s format \"%s\" from the skin %s",elem[0],formatName,sourceSkin);
            }

            String formatRef = null;
            String backupFormatName = formatPage.getStringIfPresent("pyName");

            if (bFormatNamespace)
            {
              // Renamed only while it is written and put back after the chain. Example: namespace
              // "ns-" and "Primary (Large)" give "ns-primary-large". Marked non-standard as well.
              formatPage.putString("pyName",sFormatNamespace + backupFormatName.trim().replace(" ", "-").replace("(", "").replace(")", "").toLowerCase());
              formatPage.putString("pyIsStandard","false");
            }
            // Example: ".pyElements(2)" with a format in pyFormats at subscript 4 gives
            // ".pyElements(2).pyFormats(4)".
            formatRef = elementRef + "."+formatPage.getParentProperty().getParentProperty().getName() + "(" + formatPage.getString(".pxListSubscript") + ")";


            if ("Base settings".equals(elementName))
            {
              pzSkinGenBaseSettings(cssDoc, skinPage, isRTL, cssCache, formatRef, formatPage);
            }
            else if ("SmartLayouts".equals(elementName))
            {
              // The smart layout index is the format's list subscript, not its position in
              // formatsList.
              int itriad = formatPage.getInteger(".pxListSubscript");
              pzSkinGenWFSmartLayout(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage, itriad);
            }
            else if ("SimpleLayouts".equals(elementName))
            {
              pzSkinGenWFSimpleLayout(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("ColumnLayouts".equals(elementName))
            {
              pzSkinGenWFColumnLayout(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("LayoutGroup".equals(elementName))
            {
              pzSkinGenWFLayoutGroup(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("ScreenLayouts".equals(elementName))
            {
              // The shared screen layout CSS is written once, with the first written format, and
              // never with a namespace.
              if (iformat == 1 && isFormatNameSpaceNull) // Not with a namespace
              {
                pzSkinGenWFScreenLayoutOnce(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
              }
              pzSkinGenWFScreenLayout(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Labels".equals(elementName))
            {
              pzSkinGenWFLabels(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Panel Set".equals(elementName))
            {
              pzSkinGenWFPanelSet(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Header".equals(elementName))
            {
              final int NUM_LEGACY_HEADERS = 11;

              if (isFormatNameSpaceNull) // Do not generate legacy headers with a namespace
              {
                // With no legacy formats configured, the 11 formats after the first Header format
                // are the legacy headers. They are taken from the same iterator, so the loop above
                // never handles them as normal formats. Fewer than 11 remaining formats throws.
                if (componentPage.getProperty(".pyLegacyFormats").isEmpty())
                {
                  if (iformat == 1)
                  {
                    // The next formats in the list are the legacy headers
                    for (int j=0;j < NUM_LEGACY_HEADERS; j++)
                    {
                      ClipboardPage legacyPage = i.next();
                      String legacyRef = elementRef + "."+legacyPage.getParentProperty().getParentProperty().getName() + "(" + legacyPage.getString(".pxListSubscript") + ")";
                      pzSkinGenWFHeader(cssDoc, skinPage, isRTL,cssCache, legacyRef, legacyPage);
                    }
                  }
                }
                else // if items are present in the legacy Formats section
                {
                  Iterator<ClipboardProperty> legacy = componentPage.getProperty(".pyLegacyFormats").iterator();
                  int j=1;
                  while (legacy.hasNext())
                  {
                    ClipboardPage legacyFormatPage = legacy.next().getPageValue();
                    String legacyformat = legacyFormatPage.getString(".pyName");
                    // A format named the same as a legacy format, ignoring case, gets a
                    // reserved-name message but is still generated.
                    if (legacyformat.equalsIgnoreCase(formatName))
                    {
                      formatPage.getProperty("pyName").addMessage("pyNameIsReservedForLegacyFormat"+"\t"+formatName);
                    }
                    // Legacy formats are written only with the first Header format, so they appear
                    // once. Their subscripts count up from 1.
                    if (iformat == 1)
                    {
                      pzSkinGenWFHeader(cssDoc, skinPage, isRTL,cssCache, elementRef + ".pyLegacyFormats" + "(" + j + ")", legacyFormatPage);
                    }
                    j++;
                  }
                }

              }
              pzSkinGenWFHeader(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Tab".equals(elementName))
            {
              // Tab images are prepared only for left-to-right output.
              if (!isRTL)
              {
                pzSkinGenWFTabImages(skinPage, cssCache, formatRef, formatPage);
              }
              pzSkinGenWFTab(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Accordion".equals(elementName))
            {
              pzSkinGenWFAccordion(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Repeating".equals(elementName))
            {
              pzSkinGenWFGrids(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("TemplateGrids".equals(elementName))
            {
              pzSkinGenWFTemplateGrids(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("RepeatRowCol".equals(elementName))
            {
              pzSkinGenWFRepeatRowCol(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Action Header".equals(elementName))
            {
              pzSkinGenWFActionHeader(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Button".equals(elementName))
            {
              pzSkinGenWFButton(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
              // The shared button CSS is written once, after the first written Button format, and
              // never with a namespace.
              if (iformat == 1 && isFormatNameSpaceNull) // Not with a namespace
              {
                pzSkinGenWFButtonOnce(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
              }
            }
            else if ("Check Box".equals(elementName))
            {
              pzSkinGenWFCheckBox(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Radio Button".equals(elementName))
            {
              pzSkinGenWFRadioButton(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Input".equals(elementName))
            {
              pzSkinGenWFInput(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Link".equals(elementName))
            {
              pzSkinGenWFLink(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Split/Menu Button".equals(elementName))
            {
              pzSkinGenWFSplitButton(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Menu Bar".equals(elementName))
            {
              pzSkinGenWFMenubar(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Smart Info".equals(elementName))
            {
              pzSkinGenWFSmartInfo(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Modal Dialog".equals(elementName))
            {
              pzSkinGenWFModalDialog(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Overlay".equals(elementName))
            {
              pzSkinGenWFOverlay(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Smart Tip".equals(elementName))
            {
              pzSkinGenWFSmartTip(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Button Area".equals(elementName))
            {
              pzSkinGenWFButtonArea(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Errors".equals(elementName))
            {
              pzSkinGenWFError(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Wizards".equals(elementName))
            {
              pzSkinGenWFWizard(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("DataTreeGrid".equals(elementName))
            {
              pzSkinGenWFDataTreeGrid(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("List View".equals(elementName))
            {
              pzSkinGenWFListView(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Filter Panel".equals(elementName))
            {
              pzSkinGenWFFilterPanel(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Paging Bar".equals(elementName))
            {
              pzSkinGenWFPagingBar(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Custom".equals(elementName))
            {
              pzSkinGenWFCustom(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Traditional Portal".equals(elementName))
            {
              pzSkinGenWFTraditionalPortal(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Dropdown".equals(elementName))
            {
              pzSkinGenWFDropdown(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("Rich Text Editor".equals(elementName))
            {
              pzSkinGenWFRichTextEditor(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }
            else if ("AutoComplete".equals(elementName))
            {
              pzSkinGenWFAutoComplete(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }else if ("Multiselect".equals(elementName))
            {
              pzSkinGenWFMultiSelect(cssDoc, skinPage, isRTL,cssCache, formatRef, formatPage);
            }

            // Put the name back to how it was before we made a change, since this linked back into the clipboard
            if (bFormatNamespace)
            {
              formatPage.putString("pyName",backupFormatName);
            }
          }

          // Utility classes written once after the simple layouts
          if ("SimpleLayouts".equals(elementName) )
          {
           // These utility classes are written once, after all simple layout formats. A namespaced
           // build leaves them out.
           if(isFormatNameSpaceNull)
           {
            cssDoc.append("\n" + ".content-item.remove-top-spacing{\n\tmargin-top: 0px;padding-top: 0px;\n}\n .content-item.remove-bottom-spacing{\n\tmargin-bottom: 0px;padding-bottom:0px;\n}\n.content-item.remove-left-spacing{\n\tmargin-left: 0px;padding-left: 0px\n}\n .content-item.remove-right-spacing{\n\tmargin-right: 0px;padding-right: 0px\n}\n.content-item.remove-all-spacing{\n\tmargin:0px;padding:0px;\n}");
            cssDoc.append("\n" + ".float-left{\n\tfloat:left;\n}\n.float-right{\n\tfloat:right;\n}");
            cssDoc.append("\n" + ".content-item.set-width-auto{\n\twidth:auto;\n}");
            cssDoc.append("\n" + ".content>.content-item>.content-inner.set-width-auto{\n\tmin-width:0px;\n}");
            cssDoc.append("\n" + ".content.set-width-auto{\n\twidth:auto;\n}");
            cssDoc.append("\n" + ".clear-floated-layouts{\n\tclear:both;\n}");
            cssDoc.append("\n" + ".self-clear:after{\n\tcontent: '';\n\tclear: both;\n\tdisplay: block;\n}");
            cssDoc.append("\n" + ".show-space{\n\tvisibility: hidden;\n}");
            cssDoc.append("\n" + ".flex.align-end{\n\tmargin-left:auto!important;\n}");
            cssDoc.append("\n" + ".flex .flex.content-item.set-width-auto{\n\twidth:auto;\n}");
            cssDoc.append("\n" + ".flex.content-item .field-item input,.flex.content-item>span>input{\n\twidth:100%;\n}");
           }
          }
          if (collectStatistics)
          {
            // One CSV row per generated element. Example: 12345 bytes and 4 formats give:
            // Button,"12,345","4". The %,d grouping follows the default locale.
            statisticsCSVString.append(String.format("%s,\"%,d\",\"%,d\"\n",elementName,cssDoc.length()-initialComponentSize,iformat));
          }


          if (bLegacyHeadersRequired)
          {
            Iterator<String> iter = legacyAncestorSkinList.iterator();
            while (iter.hasNext())
            {
              ClipboardPage pgInheritedSkin = getInheritedSkinByName(skinPage,iter.next());
              if (pgInheritedSkin != null)
              {
                pgInheritedSkin.getProperty(".pyPurpose").addMessage("pyUnableToInheritLegacyContainerFormatsWithoutEnablingThem");
              }
            }
            skinPage.getPage(".pyElements(6)").getProperty(".pyLegacyHeaderFlag").addMessage("pyLegacyContainerEnabledInAncestorSkin");
          }

        }
      }
    }
    if (collectStatistics)
    {
      // The trigger value is overwritten with the finished CSV text, so the caller reads the
      // statistics from the same key.
      cssCache.put("CollectStatistics",statisticsCSVString.toString());
    }
    if (bCssOptMode)
    {
      oLog.debug("pzSkinGenWF:   CSS Optimization: skipped elements: "+iCssOptElSkipped);
      oLog.debug("pzSkinGenWF:   CSS Optimization: skipped formats: "+iCssOptFormatsSkipped);
    }
  }

  /**
   * => Activity Name: pzSkinGenBaseSettings<BR/>
   * => Description: Generate the CSS for the Base Settings element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenBaseSettings(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // All generators delegate to the instance loaded in the static initialiser.
    skinUtil.pzSkinGenBaseSettings(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFAccordion<BR/>
   * => Description: Generate the CSS for the Accordion element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFAccordion(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFAccordion(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFActionHeader<BR/>
   * => Description: Generate the CSS for the Action Header element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFActionHeader(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFActionHeader(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFAutoComplete<BR/>
   * => Description: Generate the CSS for the AutoComplete element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFAutoComplete(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFAutoComplete(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFMultiSelect<BR/>
   * => Description: Generate the CSS for the MultiSelect element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFMultiSelect(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFMultiSelect(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /** Generates nothing. */
  public static void pzSkinGenWFBody(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
  }


  /**
   * => Activity Name: pzSkinGenWFButton<BR/>
   * => Description: Generate the CSS for the Button element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFButton(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFButton(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFJSONButton<BR/>
   * => Description: Generate the JSON for the Button element of the skin<BR/>
   *
   * @param cssJSONDoc the css JSON doc
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFJSONButton(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONButton(cssJSONDoc, skinPage, isRTL,cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFButtonArea<BR/>
   * => Description: Generate the CSS for the Button Area element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFButtonArea(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFButtonArea(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFButtonOnce<BR/>
   * => Description: Generate the Button CSS written once, with the first Button format<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFButtonOnce(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFButtonOnce(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFCheckBox<BR/>
   * => Description: Generate the CSS for the Check Box element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFCheckBox(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFCheckBox(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFColumnLayout<BR/>
   * => Description: Generate the CSS for the Column Layout element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFColumnLayout(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFColumnLayout(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFDropdown<BR/>
   * => Description: Generate the CSS for the Dropdown element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFDropdown(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFDropdown(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFError<BR/>
   * => Description: Generate the CSS for the Error element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFError(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFError(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFFilterPanel<BR/>
   * => Description: Generate the CSS for the Filter Panel element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFFilterPanel(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFFilterPanel(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFGrids<BR/>
   * => Description: Generate the CSS for the Repeating elements of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFGrids(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFGrids(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFHeader<BR/>
   * => Description: Generate the CSS for the Header element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFHeader(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFHeader(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * Generate the css json for the Header element of the skin.
   *
   * @param cssJSONDoc the css JSON doc
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFJSONHeader(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONHeader(cssJSONDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFInput<BR/>
   * => Description: Generate the CSS for the Input element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFInput(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFInput(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFLabels<BR/>
   * => Description: Generate the CSS for the Labels element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFLabels(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFLabels(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFLayoutGroup<BR/>
   * => Description: Generate the CSS for the Layout Group element<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFLayoutGroup(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFLayoutGroup(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFLink<BR/>
   * => Description: Generate the CSS for the Links element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFLink(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFLink(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFJSONLink<BR/>
   * => Description: Generate the JSON for the Links element of the skin<BR/>
   *
   * @param cssJSONDoc the css JSON doc
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFJSONLink(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONLink(cssJSONDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFListView<BR/>
   * => Description: Generate the CSS for the List View element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFListView(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFListView(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFMenubar<BR/>
   * => Description: Generate the CSS for the Menu Bar element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFMenubar(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFMenubar(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFJSONMenubar<BR/>
   * => Description: Generate the CSS JSON for the Menu Bar element of the skin<BR/>
   *
   * @param cssJSONDoc the css JSON doc
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFJSONMenubar(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONMenubar(cssJSONDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * Generates the CSS JSON for the Labels element of the skin.
   *
   * @param cssJSONDoc
   * @param skinPage
   * @param isRTL
   * @param cssCache
   * @param property
   * @param localPage
   */

  public static void pzSkinGenWFJSONLabels(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL,Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONLabels(cssJSONDoc, skinPage, isRTL,cssCache, property, localPage);
  }

  /**
   * Generates the CSS JSON for the Inputs element of the skin.
   *
   * @param cssJSONDoc
   * @param skinPage
   * @param isRTL
   * @param cssCache
   * @param property
   * @param localPage
   */

  public static void pzSkinGenWFJSONInputs(StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL,Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFJSONInputs(cssJSONDoc, skinPage, isRTL,cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFModalDialog<BR/>
   * => Description: Generate the CSS for the Modal Dialog element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFModalDialog(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFModalDialog(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFOverlay<BR/>
   * => Description: Generate the CSS for the Overlay element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */

  public static void pzSkinGenWFOverlay(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFOverlay(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFPagingBar<BR/>
   * => Description: Generate the CSS for the Paging Bar element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFPagingBar(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFPagingBar(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFPanelSet<BR/>
   * => Description: Generate the CSS for the Panel Set element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFPanelSet(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFPanelSet(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Protocol Name: pzSkinGenWFPreset<BR/>
   * => Description: Generate the CSS rules needed for presets<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFPreset(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFPreset(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFRadioButton<BR/>
   * => Description: Generate the CSS for the Radio Button element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFRadioButton(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFRadioButton(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFRepeatRowCol<BR/>
   * => Description: Generate the CSS for the Repeating Row/Column element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFRepeatRowCol(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFRepeatRowCol(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFRichTextEditor<BR/>
   * => Description: Generate the CSS for the Rich Text Editor element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFRichTextEditor(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFRichTextEditor(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFSimpleLayout<BR/>
   * => Description: Generate the CSS for the Simple Layout element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFSimpleLayout(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFSimpleLayout(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFSmartInfo<BR/>
   * => Description: Generate the CSS for the Smart Info element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFSmartInfo(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFSmartInfo(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFSmartTip<BR/>
   * => Description: Generate the CSS for the Smart Tip element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFSmartTip(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
   skinUtil.pzSkinGenWFSmartTip(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Activity Name: pzSkinGenWFSmartLayout<BR/>
   * => Description: Generate the CSS for the Smart Layout element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   * @param index the index
   */
  public static void pzSkinGenWFSmartLayout(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage, int index)
  {
    skinUtil.pzSkinGenWFSmartLayout(cssDoc, skinPage, isRTL, cssCache, property, localPage, index);
  }


  /**
   * => Activity Name: pzSkinGenWFSplitButton<BR/>
   * => Description: Generate the CSS for the Split/Menu Button element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFSplitButton(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFSplitButton(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }



  /**
   * => Activity Name: pzSkinGenWFTab<BR/>
   * => Description: Generate the CSS for the Tabs element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFTab(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFTab(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFTabImages<BR/>
   * => Description: Handle the images of the Tabs element of the skin<BR/>
   *
   * @param skinPage the skin page
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFTabImages(ClipboardPage skinPage, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFTabImages(skinPage, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFTemplateGrids<BR/>
   * => Description: Generate the CSS for the Template Grids element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFTemplateGrids(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFTemplateGrids(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFTraditionalPortal<BR/>
   * => Description: Generate the CSS for the Traditional Portal element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFTraditionalPortal(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFTraditionalPortal(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFWizard<BR/>
   * => Description: Generate the CSS for the Wizard element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFWizard(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFWizard(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFCustom<BR/>
   * => Description: Generate the CSS for the Custom element of the skin.<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is rtl
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFCustom(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFCustom(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Activity Name: pzSkinGenWFDataTreeGrid<BR/>
   * => Description: Generate the CSS for the DataTreeGrid element of the skin<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFDataTreeGrid(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFDataTreeGrid(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }


  /**
   * => Protocol Name: pzSkinGenWFScreenLayout<BR/>
   * => Description: Create CSS for all the Screen Layout Formats<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFScreenLayout(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    skinUtil.pzSkinGenWFScreenLayout(cssDoc, skinPage, isRTL, cssCache, property, localPage);
  }

  /**
   * => Protocol Name: pzSkinGenWFScreenLayoutOnce<BR/>
   * => Description: Generate the Screen Layout CSS written once, with the first Screen Layout format<BR/>
   *
   * @param cssDoc the css document being built
   * @param skinPage the skin page
   * @param isRTL the is RTL
   * @param cssCache the css cache
   * @param property the property
   * @param localPage the local page
   */
  public static void pzSkinGenWFScreenLayoutOnce(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // Only cssDoc is passed on; the once-only screen layout CSS depends on nothing else.
    skinUtil.pzSkinGenWFScreenLayoutOnce(cssDoc);
  }

  //-----------------------------------------------------------------------
  // Parse functions
  // ---------------

  /**
   * Parses additional CSS content with the given mixin map.
   *
   * @param cssContent the css content
   * @param mixinMap the mixin map
   * @return cssContent
   */
  public static StringBuilder pzSkinParseAdditionalCSSFiles(StringBuilder cssContent,HashMap mixinMap)
  {
    // Returns whatever the implementation returns; nothing here says whether it is the same
    // builder.
    return skinUtil.pzSkinParseAdditionalCSSFiles(cssContent, mixinMap);
  }

  /**
   * => Activity Name: pzSkinParseCSSFileForComment<BR/>
   * => Description: Parses the provided CSS file content for comment directives.<BR/>
   * => Fields:<BR/>
   *        textContent      - File Content to be parsed for the comment<BR/>
   *        commentInfoMap   - Map receiving the parsed comment data, by comment type<BR/>
   */
  public static void pzSkinParseCSSFileForComment(String textContent,Map commentInfoMap)
  {
    skinUtil.pzSkinParseCSSFileForComment(textContent, commentInfoMap);
  }

  /**
   * => Activity Name: pzSkinParseCSSFileForIcons<BR/>
   * => Description: Parses the provided CSS file content for icon classes.<BR/>
   * => Fields:<BR/>
   *        textContent  - File Content to be parsed<BR/>
   *        iconClassMap - Map collecting icon classes by icon type
   */
  public static void pzSkinParseCSSFileForIcons(String textContent,Map iconClassMap)
  {
    skinUtil.pzSkinParseCSSFileForIcons(textContent, iconClassMap);
  }

  public static void pzSortComponentFormats(ClipboardPage elementPage, boolean forceSort, boolean isMixin)
  {
    skinUtil.pzSortComponentFormats(elementPage, forceSort, isMixin);
  }

  public static void pzAddComponentFormat(ClipboardPage elementPage, ClipboardPage newFormatPage, boolean isMixin)
  {
    skinUtil.pzAddComponentFormat(elementPage, newFormatPage, isMixin);
  }

  public static void pzDeleteComponentFormat(ClipboardPage elementPage, ClipboardPage newFormatPage, boolean isMixin)
  {
    skinUtil.pzDeleteComponentFormat(elementPage, newFormatPage, isMixin);

  }

  public static void pzRenameComponentFormat(ClipboardPage newFormatPage, String oldName, String oldUsageAnnotation, boolean isMixin)
  {
    skinUtil.pzRenameComponentFormat(newFormatPage, oldName, oldUsageAnnotation, isMixin);
  }

  public static void pzOverrideComponentFormat(ClipboardPage formatPage)
  {
    skinUtil.pzOverrideComponentFormat(formatPage);
  }

  public static void pzSortMixinFormats(ClipboardPage elementPage, boolean forceSort)
  {
    skinUtil.pzSortMixinFormats(elementPage, forceSort);
  }

  /**
   * Returns the text mixin values of a format.
   */
  public static String getTextMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg, String propertyRef, String attrName)
  {
    return skinUtil.getTextMixinValuesForFormat(skinPage, formatPg, propertyRef, attrName);
  }

  /**
   * Returns the border mixin values of a format as JSON.
   */
  public static JSONObject getBorderMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg, String propertyRef, String attrName)
  {
    return skinUtil.getBorderMixinValuesForFormat(skinPage,formatPg,propertyRef,attrName);
  }

  public static String getBackgroundMixinValuesForFormat(ClipboardPage skinPage, ClipboardPage formatPg, String propertyRef, String attrName)
  {
    return skinUtil.getBackgroundMixinValuesForFormat(skinPage, formatPg, propertyRef, attrName);
  }

  /**
   * Gets the format page of a component by the name of the format
   */
  public static ClipboardPage getFormatPageByName(ClipboardPage componentPage, String formatName)
  {
    return skinUtil.getFormatPageByName(componentPage, formatName);
  }
  
  /** the requestor page property holding the components used */
  private static final String cssComponentsUsedNode = "pyCssComponentsUsed";
  
  /**
   * Return the map of components used, for CSS Optimization
   * @return the map from the requestor page, or null
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Boolean> getCssElementUsedMap()
  {
    PRThread thread = ThreadContainer.get();
    // With no thread there is no requestor page, so optimization mode is off.
    if (thread != null)
    {
      ClipboardPage page = thread.getRequestorPage();
      // Null when the requestor page has no such object, which also turns optimization mode off.
      return (Map<String, Boolean>)page.getObject(cssComponentsUsedNode);
    }
    else
    {
      oLog.error("getMapFromRequestor(): could not get thread");
      return null;
    }
  }

  /** the requestor page property holding the formats used */
  private static final String cssFormatsUsedNode = "pyCssFormatsUsed";

  /**
   * Return the map of formats used, for CSS Optimization
   * @return the map from the requestor page, or null
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Set<String>> getCssFormatsUsedMap()
  {
    PRThread thread = ThreadContainer.get();
    if (thread != null)
    {
      ClipboardPage page = thread.getRequestorPage();
      // Null when absent. Optimization mode then stays off, even if the components map is present.
      return (Map<String, Set<String>>)page.getObject(cssFormatsUsedNode);
    }
    else
    {
      oLog.error("getMapFromRequestor(): could not get thread");
      return null;
    }
  }

  /**
   * Updates the theme formats of the skin
   *
   * @param skinPage the skin page
   * @param themePg the theme pg
   */
  public static void pzUpdateThemeFormats(ClipboardPage skinPage, ClipboardPage themePg)
  {
    skinUtil.pzUpdateThemeFormats(skinPage,themePg);
  }

  /**
   * Protocol to refresh Format from Express
   *
   * @param skinPage the skin page
   * @param modifiedFormatPg the modified format pg
   */
  public static void pzUpdateControlFormatFromExpress(ClipboardPage skinPage, ClipboardPage modifiedFormatPg)
  {
     skinUtil.pzUpdateControlFormatFromExpress(skinPage, modifiedFormatPg);
  }

  /**
   * Resolves the preset a style inherits from
   *
   * @param myStyleLevel
   * @param skinPage the skin page
   * @param styleType
   * @param smartTip
   */
  public static ClipboardPage pzGetPresetInheritSettings(ClipboardPage myStyleLevel, ClipboardPage skinPage, String styleType, boolean smartTip)
  {
    return skinUtil.pzGetPresetInheritSettings(myStyleLevel,skinPage, styleType, smartTip);
  }
}
