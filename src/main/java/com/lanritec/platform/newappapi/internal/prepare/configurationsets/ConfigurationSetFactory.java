/*
 * Builds the configuration sets used by prepare objects. Each method constructs one new concrete
 * ConfigurationSet from the prepare object and the settings it is given, and returns it under the
 * ConfigurationSet type. The factory holds no state beyond its version constant, so calls are
 * independent and may come in any order. Nothing is cached, so two calls with the same arguments
 * give two distinct objects. The prepare object is the first constructor argument in every method,
 * tying each set to the object it was built for.
 */
package com.lanritec.platform.newappapi.internal.prepare.configurationsets;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.CasesAndDataConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.DefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.DocumentationConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.IntegrationSecurityConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.WizardConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.application.rulesets.RsvPreReqsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes.AdditionalPropertiesConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes.ExternalMappingsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization.OperatorProfileConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.organization.OperatorWorkConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.process.CaseTypeCalculationsConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.process.CaseTypeProcessesConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.AccessGroupAdvancedConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.AccessGroupDefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.ClonedAccessGroupAdvancedConfig;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.security.ClonedAccessGroupDefinitionConfig;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Has no fields besides VERSION and no declared constructor, so instances come from the default
 * public constructor.
 */
public class ConfigurationSetFactory
{
  /**
   * Registers the class with ModuleVersion at class initialisation; none of the factory methods
   * use the value.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ConfigurationSet getRsvPreReqsConfig(PrepareObject prepObject, String type)
  {
    // type is handed to RsvPreReqsConfig unchanged; its meaning is decided by that class.
    return new RsvPreReqsConfig(prepObject, type);
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // Application Configuration Sets
  //
  //////////////////////////////////////////////////////////////////////////
  public ConfigurationSet getApplicationDefinitionConfig(PrepareObject prepObject, ClipboardPage builtOnAppPage, boolean addUIKit, boolean isFwLayer)
  {
    // The arguments reach DefinitionConfig in the same order as this method's parameters: the
    // built-on application page, then addUIKit, then isFwLayer.
    return new DefinitionConfig(prepObject, builtOnAppPage, addUIKit, isFwLayer);
  }

  public ConfigurationSet getApplicationCasesAndDataConfig(PrepareObject prepObject, boolean isFwLayer)
  {
    return new CasesAndDataConfig(prepObject, isFwLayer);
  }

  public ConfigurationSet getApplicationWizardConfig(PrepareObject prepObject, boolean isFwLayer)
  {
    return new WizardConfig(prepObject, isFwLayer);
  }

  public ConfigurationSet getApplicationDocumentationConfig(PrepareObject prepObject, ClipboardPage builtOnAppPage, String projectMethodology)
  {
    return new DocumentationConfig(prepObject, builtOnAppPage, projectMethodology);
  }

  public ConfigurationSet getApplicationIntegrationSecurityConfig(PrepareObject prepObject)
  {
    return new IntegrationSecurityConfig(prepObject);
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // Organization Configuration Sets
  //
  //////////////////////////////////////////////////////////////////////////
  public ConfigurationSet getOperatorProfileConfig(PrepareObject prepObject, String operatorName, String emailAddress, String primaryAccessGroup, String secondaryAccessGroup)
  {
    return new OperatorProfileConfig(prepObject, operatorName, emailAddress, primaryAccessGroup, secondaryAccessGroup);
  }

  public ConfigurationSet getOperatorWorkConfig(PrepareObject prepObject, String org, String div, String unit, String workGroup)
  {
    return new OperatorWorkConfig(prepObject, org, div, unit, workGroup);
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // Process Configuration Sets
  //
  //////////////////////////////////////////////////////////////////////////
  public ConfigurationSet getCaseTypeProcessesConfig(PrepareObject prepObject, String workPool)
  {
    // The processes and calculations sets take the same two arguments but are separate classes, so
    // each call builds its own object.
    return new CaseTypeProcessesConfig(prepObject, workPool);
  }

  public ConfigurationSet getCaseTypeCalculationsConfig(PrepareObject prepObject, String workPool)
  {
    return new CaseTypeCalculationsConfig(prepObject, workPool);
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // Security Configuration Sets
  //
  //////////////////////////////////////////////////////////////////////////
  public ConfigurationSet getAccessGroupDefinitionConfig(PrepareObject prepObject, String appName, String appVersion, String portalsList, String rolesList, boolean manageableInAppStudio)
  {
    // This six-argument overload shares its name with the four-argument one below. Java picks
    // between them at compile time by argument list, and only this one builds the non-cloned
    // AccessGroupDefinitionConfig from portal and role lists.
    return new AccessGroupDefinitionConfig(prepObject, appName, appVersion, portalsList, rolesList, manageableInAppStudio);
  }

  public ConfigurationSet getAccessGroupDefinitionConfig(PrepareObject prepObject, String appName, String appVersion, String rulesetName)
  {
    // Passing a ruleset name instead of portal and role lists selects
    // ClonedAccessGroupDefinitionConfig under the same method name.
    return new ClonedAccessGroupDefinitionConfig(prepObject, appName, appVersion, rulesetName);
  }

  public ConfigurationSet getAccessGroupAdvancedConfig(PrepareObject prepObject, String workPool, String designTimeRuleset, String designTimeRsv, String type)
  {
    // With work pool, design-time ruleset and version, and a type, this overload builds the full
    // AccessGroupAdvancedConfig.
    return new AccessGroupAdvancedConfig(prepObject, workPool, designTimeRuleset, designTimeRsv, type);
  }

  public ConfigurationSet getAccessGroupAdvancedConfig(PrepareObject prepObject, String designTimeRuleset)
  {
    // Only the design-time ruleset is forwarded, so settings such as work pool and type are left
    // to ClonedAccessGroupAdvancedConfig.
    return new ClonedAccessGroupAdvancedConfig(prepObject, designTimeRuleset);
  }

  //////////////////////////////////////////////////////////////////////////
  //
  // Class Configuration Sets
  //
  //////////////////////////////////////////////////////////////////////////
  public ConfigurationSet getClassAdditionalPropertiesConfig(PrepareObject prepObject, String classGroupIndicator, String classGroupName)
  {
    // Both class group values are forwarded unchanged; no check here ties the indicator to the
    // name.
    return new AdditionalPropertiesConfig(prepObject, classGroupIndicator, classGroupName);
  }

  public ConfigurationSet getClassExternalMappingsConfig(PrepareObject prepObject, String directedParent)
  {
    // directedParent is the only setting given to ExternalMappingsConfig besides the prepare
    // object.
    return new ExternalMappingsConfig(prepObject, directedParent);
  }

}
