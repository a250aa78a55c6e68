/*
 * Supplies default behaviour for the UI component runtime interface so subclasses override only
 * what they need. Change-tracking calls are forwarded to the shared UIComponentPropertyCT
 * instance. Property registration goes to the current node of the shared ContextTree, and when
 * evaluation goes to the auto runtime. A server-when flag gates that evaluation: while it is off,
 * both when checks report true without evaluating anything. Most other members are no-ops or
 * return empty, null, false or zero.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.ContextTree;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.RepeatingSourceStack;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class should be sub-classed and implements methods as required. In that way in case any API change takes place
 * we don't need to modify entire set of existing implementation. It also helps us to have usable functionality
 * implemented. This is similar to adapter pattern
 * 
 */
public abstract class AbstractComponentRuntime implements IUIComponentRuntime
{
  /**
   * Version string
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Starts true. setServerWhenEnabled may change it only when not offline and with no repeating
   * source on the stack, while resetServerWhenEnabled changes it in every case.
   */
  private boolean isServerWhenEnabled=true;
  
	@Override
	public boolean isServerWhenEnabled() {
		return isServerWhenEnabled;
	}

	@Override
	public void setServerWhenEnabled(boolean isServerWhenEnabled) {
		// Requests are ignored while the auto runtime is offline or while the shared
		// repeating-source stack is non-empty, so the value set earlier stays in force there.
		if (getAutoRuntime().isOffline() || !RepeatingSourceStack.getInstance().isEmpty())
			return;
		this.isServerWhenEnabled = isServerWhenEnabled;
	}

	@Override
	public void resetServerWhenEnabled(boolean isServerWhenEnabled) {  
		// Skips the offline and repeating-source checks, so callers can set the flag even where
		// setServerWhenEnabled would ignore them.
		this.isServerWhenEnabled = isServerWhenEnabled;
	}

	/**
	 * No truth table is kept by default: this returns an empty string, getTruthTableAsJsonObject
	 * returns null, and addWhenTruthTable discards its input.
	 */
	@Override
	public String getTruthTableAsJson() {
		return "";
	}

	@Override
	public JsonObject getTruthTableAsJsonObject() {
		return null;
	}

	@Override
	public void addWhenTruthTable(String componentId, JsonObject element) {
	}

	@Override
  public String beginPage(Map configMap)
  {
    return "";
  }

  @Override
  public void endPage()
  {
  }

  @Override
  public void beginWhen(Map configMap, IUIComponent uiComponent)
  {
  }

  @Override
  public void endWhen()
  {
  }

  @Override
  public void addProperty(String aPropertyName)
  {
    // Records the name on whichever node the shared ContextTree reports as current at call time.
    ContextTree.getInstance().getContextNode().addProperty(aPropertyName);
  }

  @Override
  public String changeTrackProperty(String reference, String type, Boolean onlyIndex)
  {
    return UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperty(reference, type, onlyIndex);
  }

  @Override
  public String changeTrackProperty(String reference, String type)
  {
    // Same as the three-argument form with onlyIndex set to false.
    return UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperty(reference, type, false);
  }

  @Override
  public String getRepeatingReference(String reference, String type, Boolean onlyIndex)
  {
    return UIComponentPropertyCT.getUIComponentPropertyCT().getRepeatingReference(reference, type, onlyIndex);
  }

  @Override
  public void changeTrackProperties(String contextPath, int startIndex, int endIndex, List<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, startIndex, endIndex,
        properties);
  }

  @Override
  public void changeTrackProperties(String contextPath, int[] indices, List<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, indices, properties);
  }

  @Override
  public void changeTrackProperties(String contextPath, List<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, properties);
  }

  @Override
  public void changeTrackProperties(String contextPath, Collection<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, properties);
  }

  @Override
  public void changeTrackProperties(String contextPath, int index, List<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, index, properties);
  }

  @Override
  public void changeTrackProperty(String fullPropertyPath)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperty(fullPropertyPath);
  }

  @Override
  public boolean handleEvaluateWhen(String compiledWhen, String strWhen, String type, String level)
  {
	  // With server whens disabled the condition counts as true and the auto runtime is not
	  // consulted.
	  if(isServerWhenEnabled()) {
		  return getAutoRuntime().handleEvaluateWhen(compiledWhen, strWhen, type, level);
	  }
	  return true;
  }

  /**
   * Equivalent method to
   * {@link #changeTrackProperties(String, int, int, List) changeTrackProperties(String, int,
   * int, List<String>)} except index is an array and not range
   *
   * @param contextPath - The property reference of the context
   * @param indices - The array of indices
   * @param properties - List of properties to come under tracked property
   */
  @Override
  public void changeTrackProperties(String contextPath, String[] indices, List<String> properties)
  {
    UIComponentPropertyCT.getUIComponentPropertyCT().changeTrackProperties(contextPath, indices, properties);
  }

  @Override
  public boolean evaluateWhen(PegaStreamAPI aStreamAPI, String aTest, String aName, boolean aJava)
  {
	  // Gated the same way as handleEvaluateWhen; the stream API argument is not passed on.
	  if(isServerWhenEnabled()) {
		  return getAutoRuntime().evaluateWhen(aTest, aName, aJava);
	  }
	  return true;
  }

  @Override
  public void insertComponentPlaceholderPage()
  {
    // no-op
  }

  @Override
  public void insertComponentPlaceholderPage(String sectionName)
  {
    // no-op
  }

  /**
   * Path-tracking defaults: no relative path, no placeholder for any section, child index 0, and
   * child path updates report false.
   */
  @Override
  public String getComponentRelativePath()
  {
    return null;
  }
  
  @Override
  public String getComponentRelativePath(boolean valueOnly)
  {
    return null;
  }

  @Override
  public boolean isPlaceHolderPresentForSection(String aSectionName)
  {
    return false;
  }

  @Override
  public int getCurrentChildIndex()
  {
    return 0;
  }

  @Override
  public void initRootPathWrapper()
  {
    // no-op
  }

  @Override
  public boolean updateChildRefPath(String aChildRefPath, int currentChildIndex)
  {
    return false;
  }

  @Override
  public boolean isComponentRendered()
  {
    return false;
  }

  /**
   * Does nothing here, so aborting a component has no runtime effect unless a subclass overrides
   * this.
   */
  @Override
  public void abortProcess(IUIComponent uiComponent)
  {
    // no-op
  }

}
