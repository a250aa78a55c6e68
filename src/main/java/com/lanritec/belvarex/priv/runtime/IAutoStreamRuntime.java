package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Set;

/**
 * Common runtime methods used by Harness and Section.
 */
public interface IAutoStreamRuntime
{
  /**
   * Stream runtime shared by harness and section generation.
   */
  static final String VERSION = ModuleVersion.register("$Id: IAutoStreamRuntime.java 203715 2016-07-15 09:35:05Z DanaFrost $");

  /**
   * Dispositions for putSaveValue and its variants: replace, add in front, or add after the saved
   * value.
   */
  public static final int SAVE_SET = 0;
  public static final int SAVE_PREPEND = 1;
  public static final int SAVE_APPEND = 2;
  
  /**
   * Values for the aShowMeType argument of implementShowMe.
   */
  public static final int SHOWME_DECLARATIVE = 0;
  public static final int SHOWME_FIELDVALUE = 1;
  public static final int SHOWME_INSERT = 2;
  public static final int SHOWME_PROPERTY = 3;

  // Stream lifecycle methods
  void beginStream( PegaStreamAPI aFormatPega );

  /**
   * Closes the stream opened by beginStream.
   */
  void finishStream();
  
  void getBinaryFileRef( String aName, String aContent ); 
  /**
   * The optional flag controls whether the referenced file may be cached.
   */
  void getBinaryFileRef( String aName, String aContent, Boolean aCacheable ); 

  String getBinaryFileRefName( String aName, String aContent );
  String getBinaryFileRefName( String aName, String aContent, Boolean aCacheable );
  /**
   * Variant that carries extra information with the file reference.
   */
  String getBinaryFileRefName(String aName, String aContent, String aAddInfo);
  
  // Body content deferral methods
  void addStaticBodyAtEnd( String aStaticBlock );

  /**
   * Template variant of addStaticBodyAtEnd; its content goes out through
   * insertTemplateDeferredStaticBodyContent.
   */
  void addStaticTemplateBodyAtEnd( String aStaticBlock );

  /**
   * Writes the body content gathered by addStaticBodyAtEnd at this point.
   */
  void insertDeferredStaticBodyContent();

  void insertTemplateDeferredStaticBodyContent();
  
  /**
   * Turns on deferral, so static blocks are collected rather than written at once.
   */
  void enableDeferredStaticContent();

  // Application Cache manifest methods
  void enableCacheManifest();

  /**
   * Reports whether enableCacheManifest has been called for this stream.
   */
  boolean isCacheManifestEnabled();

  void addCacheManifestURL( String static_path );

  /**
   * Returns the URLs gathered through addCacheManifestURL.
   */
  String getCacheManifestURLs();

  // Dangling static block
  String handleDanglingStaticBodyContent( String aKey, String aStaticBlock );

  // Saved values mechanism
  void putSaveValue( String aName, String aValue, int aDisposition );

  /**
   * Reference variants of putSaveValue; they take the same dispositions.
   */
  void putSaveRef( String aName, String aValue, int aDisposition );

  /**
   * CSF variant of putSaveRef, with the same dispositions.
   */
  void putSaveRefCSF( String aName, String aValue, int aDisposition );

  // Do once logic
  boolean doOnlyOnce( String aKey );

  // Include stream references
  void emitIncludeStreamReference( String aStreamPurpose, String aStreamClass, String aStreamName, String aSuffix, ParameterPage aParameterPage );

  /**
   * Accessors for helper runtimes that share this stream.
   */
  IBrowserUtilsRuntime getBrowserUtils();

  IHarnessRuntime getHarness();

  ISectionRuntime getSection();

  ILayoutRuntime getLayout();

  IControlRuntime getControl();

  IExceptionMessages getException();

  ICellRuntime getCell();

  IStaticContentRuntime getStaticBlock( String aStaticBlockName );

  String getRuleName();

  String getClassName();

  /**
   * Handle of the rule being streamed.
   */
  String getHandle();
  
  // Diagnostic methods
 
  void implementShowMe(int aShowMeType, String[] aParameters);
  
  /**
   * The three-argument overloads identify a tracker by type, name and class; the last one also
   * adds template trackers.
   */
  IStreamChangeTracker getChangeTracker(String aTrackerName);
  
  IStreamChangeTracker getChangeTracker(String aType, String aName, String aClass);
  
  IStreamChangeTracker getChangeTracker(String aType, String aName, String aClass, Set aTemplateChangeTrackers );

  // Determine encryption state
  boolean isURLEncryptionEnabled();

  // Determine functional testing state
  boolean isFunctionalTestingEnabled();

  // Determine client metrics state
  boolean isClientMetricsEnabled();
  
  // Determine record event mode
  boolean isRecordEventMode();

  // Editable by click mode
  boolean isInspectMode();
  
  /**
   * Inspect mode for field values, apart from isInspectMode.
   */
  boolean isFieldValueInspectMode();
  
  // Toggle the editable by click mode
  void enableInspectMode();
  /**
   * Reverses enableInspectMode.
   */
  void disableInspectMode();
  
  // Get editable by click data
  String getInpectorDataIfEnabled( String aPurpose, String aValue, String aOption1, String aSuffix, String aCategory, String aOption2 );
  /**
   * Unlike getInpectorDataIfEnabled, this returns inspector data whether or not inspect mode is
   * on.
   */
  String getInpectorData( String aPurpose, String aValue, String aOption1, String aSuffix, String aCategory, String aOption2 );

  // Get a piece of UI meta attribute data so that it can be included in the current harness or section stream.
  String getDataUIMetaAttribute(String aName);

  // Determine the state of the Accessible User Interface checkbox
  boolean isAccessible();

  // checking for offline mode
  boolean isOffline();
  
  // checking for offline browser
  boolean isOfflineBrowser();

  // checking for offline generation
  boolean isOfflineGeneration();

  // checking for mobile mode
  boolean isMobile();

  // checking for Pega Mobile SDK
  boolean isPegaMobileSDK();

  // checking for non pega mobile client
  boolean isHybridClient();

  // checking for mobile android mode
  boolean isAndroid();

  // checking for mobile iOS mode
  boolean isIOS();
  
  //checking for mobile windows mode
  boolean isMSMobile();
  
  //checking for mobile tablet mode
  boolean isTablet();
  
  /**
   * True when running inside an Electron container.
   */
  boolean isElectronContainer();

  // Registrar access methods
  IActionRequestRegistrar getActionRequestRegistrar(String aScopedRef);

  /**
   * With afAutoCreate set, a missing registrar for the reference is created.
   */
  IActionRequestRegistrar getActionRequestRegistrar(String aScopedRef, boolean afAutoCreate);

  /**
   * Returns the reference of the new registrar.
   */
  String createActionRequestRegistrar();

  IActionRequest getActionRequest();

  /**
   * Adds the request to this stream's registrar.
   */
  void registerActionRequest(IActionRequest aRequest);

  IActionRequest getPropertyActionRequest();

  /**
   * afSectionRequired sets whether the when rule needs a current section.
   */
  boolean evaluateWhen( String aWhenRuleName, String aSourceClass, boolean afSectionRequired);

  /**
   * Evaluates a precompiled expression without looking up a when rule.
   */
  boolean evaluateCompiledWhen(String aCompiledExpression);

  /**
   * Evaluates the compiled expression or the named when rule.
   */
  boolean handleEvaluateWhen(String aName, String aCompiledExpression, String aWhenClass, String aWhenRule);
  
  /**
   * Returns the component of the given type; the no-argument form returns the current one.
   */
  IUIComponent getUIComponent( IUIComponent.ComponentType aCompType);

  IUIComponent getUIComponent();

  IUIComponentRuntime getUIComponentRuntime();

  /**
   * True when the UI is generated from templates.
   */
  boolean isUITemplatized();

  boolean isOrientationRTL();
  
  /**
   * Records when-condition results.
   */
  IWhenRecorder getWhenRecorder();

  
  /**
   * Narrower than isMobile: phone form factor only.
   */
  boolean isMobilePhone();
  
  /**
   * Reports whether static CSS and JS content are optimized.
   */
  boolean hasStaticContentCSSOptimization();
  boolean hasStaticContentJSOptimization();
  
  /**
   * True when accessible styles are to be included.
   */
  boolean isIncludeAccessibleStyles();

  /**
   * True when generating content for an offline template.
   */
  boolean isForOfflineTemplate();
  
  /**
   * Memory diagnostics flag for this stream.
   */
  boolean isMemoryDiagnosticsEnabled();

  /**
   * Returns a skeleton form of the given stream.
   */
  String getSkeletonStream(String stream);

  /**
   * Passes the test ID through only when enabled; the flag decides whether it is wrapped as an
   * attribute.
   */
  String getTestIdIfEnabled(String string, boolean addTestIdAttribute);

}
