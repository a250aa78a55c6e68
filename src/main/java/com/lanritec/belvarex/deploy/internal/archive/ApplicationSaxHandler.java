/*
 * Builds an application definition from XML while a SAX parser streams it. An application element
 * sets the name, description, bundle type and product fields. Each parfile, carfile, cardir or
 * sarfile element creates an ApplicationStep in currStep. Nested ruleset elements add to that
 * step, and it joins the list when its element closes. Override elements collect jar names. Every
 * element must carry a non-empty name. Retired element types throw SAXException, which ends the
 * parse. The steps are sorted only in endDocument, so read getSortedApplicationSteps after the
 * parser has finished.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a SAX based handler of the Application definition. Upon completion it can produce a list of
 * application steps.
 */
class ApplicationSaxHandler extends DefaultHandler
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ApplicationSaxHandler.class);

  private static final String APPLICATION_ATTRIBUTE_PRODUCT_NAME = "productName";
  private static final String APPLICATION_ATTRIBUTE_PRODUCT_VERSION = "productVersion";
  private static final String APPLICATION_ATTRIBUTE_BUILD_NAME = "buildName";

  private static final String ATTRIBUTE_ORDER = "order";

  /**
   * Steps are appended in document order in endElement and reordered in endDocument.
   */
  private List<ApplicationStep> mApplicationSteps = null;
  private String mDescription;
  private String mApplicationName;
  private String mBundleType;
  private List<String> mJarOverrides = new ArrayList<String>();

  /**
   * The step being built by the latest step element. Ruleset elements dereference it, so a ruleset
   * must come after a step element.
   */
  private ApplicationStep currStep;

  private String mProductName;
  private String mProductVersion;
  private String mBuildName;

  ApplicationSaxHandler()
  {
    mApplicationSteps = new ArrayList<>();
  }

  String getApplicationName()
  {
    return mApplicationName;
  }

  String getDescription()
  {
    return mDescription;
  }

  String getBundleType()
  {
    return mBundleType;
  }

  String getProductName()
  {
    return mProductName;
  }

  String getProductVersion()
  {
    return mProductVersion;
  }

  String getBuildName()
  {
    return mBuildName;
  }

  /**
   * Returns the field itself, so a caller's changes to the list are seen by this handler.
   */
  List<String> getJarOverrides()
  {
    return mJarOverrides;
  }
  
  private void addJarOverrides(String aJarOverride)
  {
    mJarOverrides.add(aJarOverride);
  }
  
  @Override
  public void startElement(String uri, String localName, String rawName, Attributes attributes) throws SAXException
  {
    // Checked before the element type is known, so even override, ruleset, action and sql elements
    // are rejected without a name.
    String aName = attributes.getValue("name");

    if(Strings.isNullOrEmpty(aName))
    {
      throw new SAXException("Missing name for: " + rawName);
    }
    if("application".equals(rawName))
    {
      // Name was required above, so any earlier application element has already set
      // mApplicationName and a second one fails here.
      if(mApplicationName != null || mDescription != null)
      {
        throw new SAXException("Only one application may be specified");
      }
      mApplicationName = aName;
      mDescription = attributes.getValue("description");
      mBundleType = attributes.getValue("bundletype");
      mProductName = attributes.getValue(APPLICATION_ATTRIBUTE_PRODUCT_NAME);
      mProductVersion = attributes.getValue(APPLICATION_ATTRIBUTE_PRODUCT_VERSION);
      mBuildName = attributes.getValue(APPLICATION_ATTRIBUTE_BUILD_NAME);
      oLog.debug("New Application: " + aName);
      oLog.debug("\tDescr: " + mDescription + ")");
    }
    else if("parfile".equals(rawName))
    {
      oLog.debug("Adding Parfile: " + aName);
      // The order attribute is passed as the raw string and is null when absent; ApplicationStep
      // interprets it and compareTo later sorts by it.
      currStep = new ApplicationStep(aName, attributes.getValue(ATTRIBUTE_ORDER));
      currStep.setType(10);
      // These flags test only whether the attribute is present. For example, bootstraponly="false"
      // still gives a non-null value and turns bootstrap mode on.
      if(attributes.getValue("bootstraponly") != null || attributes.getValue("bootstrap") != null)
      {
        oLog.debug("\tSetting bootstrap only mode");
        currStep.setBootstrapMode();
      }
      if(attributes.getValue("installonly") != null)
      {
        oLog.debug("\tSetting install only mode");
        currStep.setInstallMode();
      }
      if(attributes.getValue("hotfixmode") != null)
      {
        oLog.debug("\tSetting hotfix mode");
        currStep.setHotfixMode();
      }
      // Mode is passed through unchanged, including null when the attribute is missing.
      currStep.setMode(attributes.getValue("mode"));

      if(attributes.getValue("override") != null)
      {
        oLog.warnForced("Non versioned rules will be overridden.");
        currStep.setOverride();
      }
      if(attributes.getValue("force") != null)
      {
        oLog.infoForced("Instances already in database will be replaced.");
        currStep.setForce();
      }
      // Unlike the presence-only flags, the attribute's text is handed to setStepCompile, which
      // decides the resulting flag.
      if(attributes.getValue("compilelibraries") != null)
      {
        currStep.setStepCompile(attributes.getValue("compilelibraries"));
        oLog.infoForced("Setting Step Compile Library: " + currStep.isStepCompile());
      }
      if(attributes.getValue("isml") != null)
      {
        currStep.setIsML();
        oLog.infoForced("Setting Generate Install Info: " + currStep.isML());
      }
      if(attributes.getValue("cache") != null)
      {
        currStep.setCache();
        oLog.debug("Setting Cache Mode: " + currStep.isCache());
      }
      if(attributes.getValue("clearfirst") != null)
      {
        currStep.setClearFirst();
        oLog.debug("Setting Clear First Mode: " + currStep.isClearFirst());
      }
      if(attributes.getValue("dbconfig") != null)
      {
        currStep.setDBConfig();
        oLog.debug("Setting DB Config Mode: " + currStep.isDBConfig());
      }
      if(attributes.getValue("propertyArchive") != null)
      {
        currStep.setIsPropertyArchive();
      }
    }
    else if("carfile".equals(rawName))
    {
      oLog.debug("Adding Carfile: " + aName);
      currStep = new ApplicationStep(aName, attributes.getValue(ATTRIBUTE_ORDER));
      currStep.setType(40);
    }
    else if("cardir".equals(rawName))
    {
      oLog.debug("Adding Cardir: " + aName);
      currStep = new ApplicationStep(aName, attributes.getValue(ATTRIBUTE_ORDER));
      currStep.setType(41);
      currStep.setMode(attributes.getValue("mode"));
    }
    else if("sarfile".equals(rawName))
    {
      oLog.debug("Adding sarfile: " + aName);
      currStep = new ApplicationStep(aName, attributes.getValue(ATTRIBUTE_ORDER));
      currStep.setType(50);
    }
    else if("activity".equals(rawName))
    {
      throw new SAXException("Activity Type is no longer supported");
    }
    else if("embeddedapp".equals(rawName))
    {
      throw new SAXException("Embedded Applications are not supported");
    }
    else if("param".equals(rawName))
    {
      throw new SAXException("Activity Parameter is no longer supported");
    }
    else if("class".equals(rawName))
    {
      throw new SAXException("Activity Class is no longer supported");
    }
    else if("ruleset".equals(rawName))
    {
      // Attaches to whichever step element came last. The version may be null if the attribute is
      // missing, and the preference is always STANDARD.
      oLog.debug("\tAdding ruleset " + aName + ":" + attributes.getValue("version") + " to " + currStep.getName());
      // Default preference if unspecified
      currStep.addRuleSet(aName, attributes.getValue("version"), "STANDARD");
    }
    else if("action".equals(rawName))
    {
      // Action and sql elements are only logged. They create no step and leave currStep as it was,
      // so later rulesets still go to the previous step.
      oLog.info("\tIgnoring deprecated application step type: " + "action");
    }
    else if("sql".equals(rawName))
    {
      oLog.info("\tIgnoring deprecated application step type: " + "sql");
    }
    else if("override".equals(rawName))
    {
      // The name attribute is already known to be non-empty from the check at the top.
      addJarOverrides(attributes.getValue("name"));
    }
    else
    {
      // Any element name not listed above fails the parse, so the document may only use these
      // element names, including its root.
      throw new SAXException("Unhandled attribute type: " + rawName);
    }
  }

  @Override
  public void endElement(String uri, String localName, String rawName) throws SAXException
  {
    // A step is added when its element closes, after all its nested ruleset elements have been
    // applied.
    if("parfile".equals(rawName) || "activity".equals(rawName) || "carfile".equals(rawName) || "cardir".equals(rawName) || "sarfile".equals(rawName))
    {
      mApplicationSteps.add(currStep);
    }
    else if("sql".equals(rawName))
    {
      oLog.info("\tIgnoring deprecated application step type: " + "sql");
    }
  }
  
  @Override
  public void endDocument()
  {
    // Collections.sort is stable, so steps that compare equal keep their document order.
    Collections.sort(mApplicationSteps, new ApplicationStepComparator());
  }

  ApplicationStep[] getSortedApplicationSteps()
  {
    // Copies the list into a new array; the order is sorted only once endDocument has run.
    return mApplicationSteps.toArray(new ApplicationStep[0]);
  }

  /**
   * Logs the steps in the list's current order, which is document order until endDocument has
   * sorted it.
   */
  public void dump() {
    oLog.infoForced("*****  Begin Application Definition *****");
    oLog.infoForced("Name: " + mApplicationName);
    oLog.infoForced("Description: " + mDescription);
    oLog.infoForced("Application Steps:");
    for (ApplicationStep aStep : mApplicationSteps) {
      oLog.infoForced("\t" + aStep.getStepNumber() + ": " + aStep.getName());
      if (aStep.isParFile()) {
        oLog.infoForced("\t\tType: PARFILE");
        oLog.infoForced("\t\tBootstrap Only: " + (aStep.isBootstrapOnly() ? "true" : "false"));
        oLog.infoForced("\t\tInstall Only: " + (aStep.isInstallOnly() ? "true" : "false"));
        oLog.infoForced("\t\tStep Compile: " + (aStep.isStepCompile() ? "true" : "false"));
        oLog.infoForced("\t\tClear First: " + (aStep.isClearFirst() ? "true" : "false"));
        if (aStep.isPropertyArchive()) {
          oLog.infoForced("\t\tProperty Archive: true");
        }
      } else if (aStep.isCarFile()) {
        oLog.infoForced("\t\tType: CARFILE");
      } else if (aStep.isCarDir()) {
        oLog.infoForced("\t\tType: CARDIR");
      } else if (aStep.isSarFile()) {
        oLog.infoForced("\t\tType: SARFILE");
      }
      if (aStep.getRuleSetSpec() != null) {
        oLog.infoForced("\t\tRuleSetSpec: " + aStep.getRuleSetSpec().getName() + ":" + aStep.getRuleSetSpec().getVersionString());
      }
    }
    oLog.infoForced("******  End Application Definition ******");
  }

  /**
   * Delegates entirely to ApplicationStep.compareTo and is Serializable so it can be stored in
   * serializable sorted collections.
   */
  protected class ApplicationStepComparator implements Comparator<ApplicationStep>, Serializable
  {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(ApplicationStep step1, ApplicationStep step2)
    {
      return step1.compareTo(step2);
    }
  }
}
