/*
 * Declares the runtime used while a stream is produced, framed by beginStream and finishStream.
 * Callers reach per-part runtimes from it: harness, section, layout, control, cell and browser
 * utilities. Through it they also queue saved values and static body content, register action
 * requests, evaluate when conditions and query client and mode flags. The int constants give the
 * modes for the save and show-me methods.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Set;

public interface IAutoStreamRuntime {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IAutoStreamRuntime.java 0 2019-10-10 14:59:48Z - $");

	public static final String COPYRIGHT = "Copyright (c) 2011  Pegasystems Inc.";

	/**
	 * SAVE_SET, SAVE_PREPEND and SAVE_APPEND (0, 1, 2) are the aApplyToExisting values for
	 * putSaveValue, putSaveRef and putSaveRefCSF. By their names they set an existing saved value,
	 * prepend to it or append to it.
	 */
	public static final int SAVE_SET = 0;

	public static final int SAVE_PREPEND = 1;

	public static final int SAVE_APPEND = 2;

	/**
	 * The SHOWME_ constants 0 to 3 are the aMode values for implementShowMe. SHOWME_INSERT shares
	 * the value 2 with SAVE_APPEND, so the two sets must not be mixed.
	 */
	public static final int SHOWME_DECLARATIVE = 0;

	public static final int SHOWME_FIELDVALUE = 1;

	public static final int SHOWME_INSERT = 2;

	public static final int SHOWME_PROPERTY = 3;

	/**
	 * Takes the stream API object the stream works against; finishStream takes no arguments.
	 */
	public void beginStream(PegaStreamAPI aStreamAPI);

	public void finishStream();

	public void getBinaryFileRef(String aRef, String aTypeName);

	public String getBinaryFileRefName(String aCategory, String aTypeName);

	/**
	 * This overload adds a static file name to the category and type name.
	 */
	public String getBinaryFileRefName(String aCategory, String aTypeName,
			String aStaticFIleName);

	/**
	 * The two at-end adders take a hint string. The matching insert methods take no arguments and
	 * return nothing.
	 */
	public void addStaticBodyAtEnd(String aHint);

	public void addStaticTemplateBodyAtEnd(String aHint);
	
	public void insertDeferredStaticBodyContent();

	public void insertTemplateDeferredStaticBodyContent();

	public void enableDeferredStaticContent();
	
	/**
	 * No disable counterpart is declared. isCacheManifestEnabled reports the flag, and
	 * getCacheManifestURLs returns a single String, not a list.
	 */
	public void enableCacheManifest();
	
	public boolean isCacheManifestEnabled();

	public void addCacheManifestURL(String aURL);

	public String getCacheManifestURLs();

	public String handleDanglingStaticBodyContent(String aSource,
			String aPrefixIndex);

	public void putSaveValue(String aName, String aValue,
			int aApplyToExisting);

	public void putSaveRef(String aName, String aRef, int aApplyToExisting);

	public void putSaveRefCSF(String aName, String aRef, int aApplyToExisting);

	/**
	 * Returns a boolean for a key. By its name, work guarded by it runs once per key.
	 */
	public boolean doOnlyOnce(String aKey);

	/**
	 * Emits a reference to an included stream, given namespace, name, reference, target and a
	 * parameter page.
	 */
	public void emitIncludeStreamReference(String aNamespace, String aName,
			String aReference, String aTarget,
			ParameterPage aParams);

	public IBrowserUtilsRuntime getBrowserUtils();

	public IHarnessRuntime getHarness();

	public ISectionRuntime getSection();

	public ILayoutRuntime getLayout();

	public IControlRuntime getControl();

	public IExceptionMessages getException();

	public ICellRuntime getCell();

	/**
	 * Unlike the other part getters, this one looks up the static content runtime by an ID.
	 */
	public IStaticContentRuntime getStaticBlock(String aID);

	public String getRuleName();

	public String getClassName();

	public String getHandle();

	public void implementShowMe(int aMode, String[] aParamList);

	/**
	 * There are three overloads; the widest adds a raw Set of parameters to exclude.
	 */
	public IStreamChangeTracker getChangeTracker(String aName);

	public IStreamChangeTracker getChangeTracker(String aName, String aClass,
			String aRuleName);

	public IStreamChangeTracker getChangeTracker(String aName, String aClass,
			String aRuleName, Set aExcludeParams);

	public boolean isURLEncryptionEnabled();

	public boolean isFunctionalTestingEnabled();

	public boolean isClientMetricsEnabled();

	public boolean isRecordEventMode();

	public boolean isInspectMode();

	public boolean isFieldValueInspectMode();

	public void enableInspectMode();

	public void disableInspectMode();

	/**
	 * This and getInpectorData take the same six strings. By its name, the IfEnabled form depends
	 * on inspect mode, which enableInspectMode and disableInspectMode toggle.
	 */
	public String getInpectorDataIfEnabled(String aName, String aType,
			String aRuleClass, String aRuleName,
			String aId, String aCloser);

	public String getInpectorData(String aName, String aType,
			String aRuleClass, String aRuleName,
			String aId, String aCloser);

	public String getDataUIMetaAttribute(String aName);

	public boolean isAccessible();

	public boolean isOffline();

	public boolean isOfflineBrowser();

	public boolean isOfflineGeneration();

	public boolean isMobile();

	public boolean isPegaMobileSDK();

	public boolean isHybridClient();
	
	public boolean isAndroid();
	
	public boolean isIOS();
	
	public boolean isMSMobile();

	public boolean isTablet();

	public boolean isElectronContainer();

	/**
	 * The overload adds a flag that, by its name, requires the registrar to exist already.
	 * createActionRequestRegistrar returns a String, not a registrar.
	 */
	public IActionRequestRegistrar getActionRequestRegistrar(String aName);
	
	public IActionRequestRegistrar getActionRequestRegistrar(String aName, boolean aMustAlreadyExists);

	public String createActionRequestRegistrar();

	public IActionRequest getActionRequest();

	public void registerActionRequest(IActionRequest aRequest);

	public IActionRequest getPropertyActionRequest();

	/**
	 * Three forms of when evaluation: by rule name and class with an inversion flag, by compiled
	 * expression, and by expression with reference name, cause and time strings.
	 */
	public boolean evaluateWhen(String aWhenName, String aClass,
			boolean aInverted);

	public boolean evaluateCompiledWhen(String aWhenExpr);

	public boolean handleEvaluateWhen(String aExpr, String aRefName,
			String aCause, String aEtime);

	/**
	 * A ComponentType chooses which component to return; the no-argument form takes none.
	 */
	public IUIComponent getUIComponent(IUIComponent.ComponentType aComponentType);

	public IUIComponent getUIComponent();

	public IUIComponentRuntime getUIComponentRuntime();

	// Add method in IAutoStreamRuntime to centralize decision to use
	// templatized or xacounter based optimizations if you need to differ
	public boolean isUITemplatized();

	public boolean isOrientationRTL();

	public IWhenRecorder getWhenRecorder();

	public boolean isMobilePhone();

	public boolean hasStaticContentCSSOptimization();

	public boolean hasStaticContentJSOptimization();

	public boolean isIncludeAccessibleStyles();

	public boolean isForOfflineTemplate();

	public boolean isMemoryDiagnosticsEnabled();
	
	public String getSkeletonStream(String aParam1);
	
	public String getTestIdIfEnabled(String aTestId, boolean aCloseElement);
}
