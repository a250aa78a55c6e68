/*
 * Keeps the web-node activity allow list in one shared instance, split into plain activity names
 * and class-qualified names, all lower-cased. initialize rebuilds both sets from the setting and
 * publishes each by swapping a volatile reference, so readers never see a set while it is being
 * filled. The returned digest is taken over the sorted, de-duplicated entries, so the order, case
 * and repeats in the setting do not change it.
 */
package com.lanritec.belvarex.session.internal.engineinterface.input;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.engineinterface.input.IWebAllowedActivities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The activities that a request may start on a WEB (or WEBTESTING) node. The list is the
 * comma-separated setting initialization/webAllowedActivities, each entry an activity name
 * ("Logoff") or a class and activity name ("Data-Portal.ShowDesktop"); names are compared
 * without regard to case. initialize() loads the list when the node starts in web mode and
 * returns its hash, which goes into the digest of the generated activities, so a changed list
 * makes them generate again.
 */
public final class WebAllowedActivities implements IWebAllowedActivities
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(WebAllowedActivities.class);

  public static final String SETTING = "initialization/webAllowedActivities";

  private static final WebAllowedActivities gInstance = new WebAllowedActivities();

  /**
   * Empty until initialize runs, so before that every contains call returns false.
   */
  private volatile Set<String> mActivityNames = Collections.emptySet();

  private volatile Set<String> mClassActivityNames = Collections.emptySet();

  private WebAllowedActivities()
  {
  }

  public static WebAllowedActivities getInstance()
  {
    return gInstance;
  }

  /**
   * Loads the list from the setting; returns the hash of the list, or null when it is empty.
   */
  public static String initialize()
  {
    Set<String> names = new HashSet<String>();
    Set<String> classNames = new HashSet<String>();
    Set<String> sorted = new TreeSet<String>();
    String setting = PREngineProvider.getExec().getSettings().getSetting(SETTING);
    if (setting != null)
    {
      // Each entry is trimmed and lower-cased, and blank entries such as the gap in "a,,b" are
      // skipped. For example, "Logoff, DATA-PORTAL.ShowDesktop" yields logoff as a name and
      // data-portal.showdesktop as a class entry.
      for (String entry : setting.split(","))
      {
        String name = entry.trim().toLowerCase();
        if (name.length() == 0)
        {
          continue;
        }
        sorted.add(name);
        // Class names hold no '.', so the last one separates the class from the activity.
        if (name.indexOf('.') > 0)
        {
          classNames.add(name);
        }
        else
        {
          names.add(name);
        }
      }
    }
    // Each set is stored only once it is complete. The two stores are separate, so a reader
    // between them may see the new names alongside the old class entries.
    gInstance.mActivityNames = names;
    gInstance.mClassActivityNames = classNames;
    oLog.info(sorted.size() + " activities allowed on this web node");
    if (sorted.isEmpty())
    {
      return null;
    }
    return PREngineProvider.getExec().getPRCryptoUtils().digestString(String.join(",", sorted));
  }

  @Override
  public boolean contains(String aActivityName)
  {
    // A null name is reported as not allowed rather than raising an error.
    return aActivityName != null && mActivityNames.contains(aActivityName.toLowerCase());
  }

  @Override
  public boolean contains(String aClassName, String aActivityName)
  {
    // Class and activity are joined with '.' and lower-cased to match the stored form, so
    // ("Data-Portal", "ShowDesktop") matches data-portal.showdesktop. Plain names are never
    // consulted here.
    return aClassName != null && aActivityName != null
        && mClassActivityNames.contains((aClassName + "." + aActivityName).toLowerCase());
  }
}
