/*
 * Drives the component lifecycle for templatized harnesses and leaves the component-specific work
 * to doBegin and doEnd. Beginning with a name and metadata registers the component with the
 * runtime through beginProcess. endComponent then runs doEnd and finishProcess, unless
 * abortComponent was called in between. The begin, end and abort steps do nothing when the runtime
 * reports the harness is not templatized, and setUIComponentRuntime must be called first or they
 * fail on a null runtime. The class also collects script, bundle and fragment dependencies, either
 * on one default holder or in a map keyed by only-once name, and keeps flags such as atomic,
 * circular and placeholder for the runtime to read.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ForceReloadType;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractUIComponent implements IUIComponent
{
  /**
   * Version string
   */
  private static final String VERSION = ModuleVersion.register("$Id$");
  
  /**
   * Set by beginComponent or resetMetadata; while it is null, addPropertyToMetadata refuses to
   * add.
   */
  private IUIComponentMetadata metadata;

  protected IUIComponentRuntime uiComponentRuntime = null;

  private String name;

  private boolean aborted = false;
  
  /**
   * Created on first use by addDependentScripts or addDependentBundles; getTemplateDependency
   * returns null until then.
   */
  private TemplateDependency templateDependency = null;
  
  /**
   * Created on first use by getAdditionalDependencies; holds one dependency holder per only-once
   * name.
   */
  private Map<String, TemplateDependency> additionalDependencies;

  private String customOnlyOnce=null;

  private PublicAPI tools;

  /**
   * Package-visible and set only by the beginComponent overload that takes a config map;
   * getConfigMap returns null rather than this map.
   */
  Map configMap;
  
  private boolean isAtomic = false;
  
  private String uniqueHash;
  
  private String sectionContextHash;
  
  private boolean  isAdvancedParamSection = false;
  
  private String contextPageRef;
  /**
   * Set when a circular reference occurs
   */
  private boolean isCircular = false; 

  /**
   * Defaults to true always. If set to false, no placeholder is generated 
   */
  private boolean enablePlaceholder = true;

  /**
   * Returned by getComponentUniqueId; taken from System.nanoTime at begin and null before that.
   */
  private String pxUID;
    
  @Override
  /**
   * @see com.lanritec.belvarex.pub.runtime.IUIComponent#beginComponent(String, IUIComponentMetadata)
   */
  public final void beginComponent(String name, IUIComponentMetadata metadata) 
  {
	  // The name is also written into the metadata as pyName. The id is assigned before
	  // beginProcess, the context page reference is read after it, and doBegin runs last with
	  // name, metadata, id and context reference all set.
	  if(uiComponentRuntime.isHarnessTemplatized())
	  {
	    this.name = name;
	    metadata.putString("pyName",name);
	    this.metadata = metadata;
	    
	    this.pxUID = String.valueOf(System.nanoTime());
	    uiComponentRuntime.beginProcess(this);
	    contextPageRef = uiComponentRuntime.getRuntimeContextTree().getCurrentContextPageRef();
	    doBegin();
	  }
  }


  @Override
  /**
   * @see com.lanritec.belvarex.pub.runtime.IUIComponent#beginComponent(String, IUIComponentMetadata, Map)
   */
  public final void beginComponent(String name, IUIComponentMetadata metadata, Map configMap)
  {
	  if(uiComponentRuntime.isHarnessTemplatized())
	  {
	    // The map is stored before delegating, so it is already in place when doBegin runs.
	    this.configMap = configMap;
	    beginComponent(name, metadata);
	  }
  }

  @Override
  /**
   * @see com.lanritec.belvarex.pub.runtime.IUIComponent#beginComponent(String, ClipboardPage, Map)
   */
  public final String beginComponent(String name, ClipboardPage metaPage, Map configMap) 
  {
    // The meta page and config map are ignored; fresh metadata comes from the runtime, and the
    // result is always an empty string.
    beginComponent(name);
    return "";
  }

  @Override
  public final String beginComponent(String name)
  {
    beginComponent(name, uiComponentRuntime.createMetadata());
    return "";
  }

  @Override
  public final String beginComponent(String name, ClipboardPage metaPage, 
    String componentUniqueId, Map configMap)
  {
    // This overload begins nothing and returns null, unlike the other String overloads, which
    // return an empty string.
    return null;
  }


  @Override
  public final void endComponent() 
  {
	// aborted is only ever set to true, so once abortComponent has run, neither doEnd nor
	// finishProcess runs for this instance.
	if (!aborted && uiComponentRuntime.isHarnessTemplatized())
	{
	      doEnd();
	      uiComponentRuntime.finishProcess(this);
	}
  }

  @Override
  /**
   * @see com.lanritec.belvarex.pub.runtime.IUIComponent#endComponent(Map)
   */
  public final void endComponent(Map arg) 
  {
	    // The argument map is ignored.
	    endComponent();
  }

  @Override
  public final void abortComponent()
  {
      if(uiComponentRuntime.isHarnessTemplatized())
      {
  	      // The aborted field is set here, so endComponent skips doEnd and finishProcess after this call.
  	      aborted = true;
  	      uiComponentRuntime.abortProcess(this);
      }
  }
  
  @Override
  public String getLocation() 
  {
    return null;
  }
  
  @Override
  public void setTrackedProperties(String[] trackedProperties)
  {
   /* no-op */
  }
  
  @Override
  public void setChildPathReference(String childPathRef)
  {
   /* no-op */
  }

  @Override
  public boolean isTemplate()
  {
    return true;
  }
  
  @Override
  public boolean isCurrentRootsRequire()
  {
    return false;
  }
  
  @Override
  public boolean isActionable()
  {
    return false;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public ClipboardPage getMetaPage()
  {
    return null;
  }

  @Override
  public String getComponentUniqueId()
  {
    return pxUID;
  }
  
  @Override
  public Map getConfigMap()
  {
    return null;
  }

  @Override
  public boolean isRootMarkerRequire() 
  {
    return false;
  }

  @Override
  public String getChildRefPath() 
  {
    return null;
  }

  @Override
  public String[] getTrackedProperties()
  {
    return null;
  }

  @Override
  public void addPreLoadScript(String aHtmlFragment, String aOnlyOnceName) 
  {
    //no-op	  
  }
  
  @Override
  public void addDependentScripts(String... scripts)
  {
	// Scripts and bundles share one holder; calling with no arguments still creates the holder and
	// its empty list.
	if (templateDependency == null)
		templateDependency = new TemplateDependency();
	List<String> dependentScripts = getScriptsFromObject(templateDependency);
	dependentScripts.addAll(Arrays.asList(scripts));
  }
  
  @Override
  public void addDependentBundles(String... bundles)
  {
	if (templateDependency == null)
		templateDependency = new TemplateDependency();
	List<String> dependentBundles = getBundlesFromObject(templateDependency);
	dependentBundles.addAll(Arrays.asList(bundles));
  }

  @Override
  public void addAdditionalScripts(String aOnlyOnceName, String... scripts)
  {
	// Entries are grouped by only-once name, and repeated calls with one name append to the same
	// holder, so adding a.js and then b.js under n leaves both in n's script list in that order.
	TemplateDependency tempDependency = getDependentScript(aOnlyOnceName);
	List<String> dependentScripts = getScriptsFromObject(tempDependency);
	dependentScripts.addAll(Arrays.asList(scripts));
  }

  @Override
  public void addAdditionalBundles(String aOnlyOnceName, String... bundles)
  {
	TemplateDependency tempDependency = getDependentScript(aOnlyOnceName);
	List<String> dependentBundles = getBundlesFromObject(tempDependency);
	dependentBundles.addAll(Arrays.asList(bundles));
  }

  @Override
  public void addAdditionalFragment(String aOnlyOnceName, String htmlFragment) 
  {
	TemplateDependency tempDependency = getDependentScript(aOnlyOnceName);
	tempDependency.setHtmlFragment(htmlFragment);	  
  }

  /**
   * Gives the holder an empty list on first use so callers can always append to what is returned.
   */
  private List<String> getScriptsFromObject(
		TemplateDependency obj) 
  {
	if (obj.getScripts() == null) obj.setScripts(new ArrayList<String>()); 
	return obj.getScripts();
  }
  
  private List<String> getBundlesFromObject(
	  TemplateDependency obj) 
  {
  	if (obj.getBundles() == null) obj.setBundles(new ArrayList<String>());
  	return obj.getBundles();
  }

  /**
   * Returns the holder for the name, creating and registering a new one on first use; the HashMap
   * accepts a null name as an ordinary key.
   */
  private TemplateDependency getDependentScript(String aOnlyOnceName) 
  {
	TemplateDependency tempDependency = null;
	
	if (getAdditionalDependencies().containsKey(aOnlyOnceName))
		tempDependency =getAdditionalDependencies().get(aOnlyOnceName);
	else 
	{
		tempDependency = new TemplateDependency();	
		getAdditionalDependencies().put(aOnlyOnceName, tempDependency); 
	}
	return tempDependency;
   }

  @Override
  public StringMap getDefaultPropertyValueMap()
  {
    return null;
  }
  
  @Override
  public boolean isUIComponentRendered()
  {
    return false;
  }

  @Override
  public  void setDefaultPropertyValueMap(StringMap nonTrackedProperties)
  {
    //no-op	  
  }
  
  @Override
  public void addDynamicProperty(String name, String value)
  {
    //no-op
  }
  
  @Override
  public void addDynamicProperties(Map<String, String> dynamicProperties)
  {
    //no-op
  }

  @Override
  public Map<String, String> getDynamicProperties()
  {
    return null;
  }

  @Override
  public void forceReload()
  {
    //no-op
  }
    
  @Override
  public void forceReload(StringMap criteria)
  {
    //no-op
  }

  @Override
  public void forceReloadChildren(StringMap criteria)
  {
    //no-op
  }
    
  @Override
  public ForceReloadType getForceReloadType()
  {
    return null;
  }
  
  @Override
  public StringMap getForceReloadCriteria()
  {
    return null;
  }
  
  /**
   * Called last in beginComponent. doEnd is called from endComponent before finishProcess, and not
   * at all after an abort.
   */
  public abstract void doBegin();

  public abstract void doEnd();

  /**
   * @param uiComponentRuntime the uiComponentRuntime to set
   */
  @Override
  public void setUIComponentRuntime(IUIComponentRuntime uiComponentRuntime)
  {
    this.uiComponentRuntime = uiComponentRuntime;
  }
  
  @Override
  public boolean addPropertyToMetadata(String name, String value)
  {
	// Returns false without storing when no metadata is set yet, which is the case before a
	// templatized begin or a resetMetadata call.
	if(metadata == null)
	  return false;
	  
	metadata.put(name, value);  
	return true;  
  }
  
  @Override
  public IUIComponentMetadata getMetadata()
  {
    return metadata;
  }


  @Override
  public void markAsAtomic()
  {
    isAtomic = true;
  }
  
  @Override
  public boolean isAtomic()
  {
    return isAtomic;
  }

  
  @Override
  public String getUniqueHash()
  {
    return uniqueHash;
  }

  @Override
  public void setUniqueHash(String uniqueHash)
  {
    this.uniqueHash = uniqueHash;
  }

  @Override
  public String getContextPageRef()
  {
    return contextPageRef;
  }


  public TemplateDependency getTemplateDependency() {
	return templateDependency;
  }


  public Map<String, TemplateDependency> getAdditionalDependencies() 
  {
	  if(additionalDependencies==null)
		  additionalDependencies = new HashMap<String, TemplateDependency>();
	return additionalDependencies;
  }
  
  @Override
  public String getSectionContextHash()
  {
	  return sectionContextHash;
  }

  @Override
  public void setSectionContextHash(String uniqueHash)
  {
	  sectionContextHash  = uniqueHash;
  }


  /**
   * Unlike beginComponent, this does not write pyName into the new metadata.
   */
  @Override
  public void resetMetadata(IUIComponentMetadata metadata) {
	this.metadata = metadata;	  
  }

@Override
public void markAsCircularReference() {
	isCircular = true;
}

@Override
public boolean isCircularReference() {
	
	return isCircular;
}

@Override
public void disablePlaceholder() {
	// Nothing in this class turns placeholders back on once disabled.
	enablePlaceholder = false;
}

@Override
public boolean isPlaceholderEnabled() {
	return enablePlaceholder;
}
@Override
public void setAdvancedParamSection(boolean advancedParamSection) {
	isAdvancedParamSection = advancedParamSection;
}

@Override
public boolean isAdvancedParamSection() {
	return isAdvancedParamSection;
}

@Override
public void setCustomOnlyOnce(String onlyOnce) {
	customOnlyOnce = onlyOnce;
}

@Override
public String getCustomOnlyOnce() {
	return customOnlyOnce;
}
}
