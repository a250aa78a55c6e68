package com.lanritec.platform.datamodeling.manage.fields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

/**
 * The PegaFieldContainerHelper utility class provides operations for managing the Properties
 * and Fields of an IPegaFieldContainer.
 *
 * Each method takes the container as its parameter, so instead of calling
 * <code>this.createOrUpdateProperty</code> one would call
 * <code>helper.createOrUpdateProperty(this)</code>.
 */
public class PegaFieldContainerHelper {

  /**
   * Registered module version identifier.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Key of the activity name in activity keys.
   */
  private static final String ACTIVITY_NAME = "pyActivityName";

  /**
   * <p>Class name under which the invoked activities are defined.</p>
   */
  private static final String BASE_CLASS = "@baseclass";

  @Inject
  public PegaFieldContainerHelper() {
  }

  /**
   * Deletes or withdraws the property when the field belongs to the context class and the user has an
   * available ruleset.
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   * @return true if the deletion was attempted, false otherwise
   */
  boolean attemptDeleteOrWithdrawProperty(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    // Only a field defined directly in the context class is removed; a field inherited from
    // another class is left alone and false is returned.
    if (fieldContainer.getContextClass().equals(fieldPage.getString("pyClassName"))
        && doesUserHaveAvailableRuleset(fieldContainer)) {
      // The calculation is removed first so no expression is left pointing at a property that is
      // about to go.
      deleteCorrespondingCalculation(fieldContainer);
      //avoid removing the property to ensure error messages remain available to the user
      if (!fieldPage.hasMessages()) {
        performDeleteOrWithdrawOfProperty(fieldContainer);
      }
      // True means deletion was attempted, not that it succeeded; the property stays in place when
      // the field page carries messages.
      return true;
    }
    return false;
  }

  /**
   * This method will delete or withdraw the property and, when the property has a single version and was
   * deleted, drop the corresponding column
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void performDeleteOrWithdrawOfProperty(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    PegaAPI pegaAPI = (PegaAPI) fieldContainer.getTools();

    // This is computed before the property is deleted, because afterwards the version check would
    // no longer see the property being removed. The key has the form class!property, for example
    // "Data-Customer!Age".
    boolean shouldDropColumn = !(Boolean)
      pegaAPI.invokeLibraryRuntime("pega_rules_utilities",
        "pzPropertyHasMultipleVersions--(String)",
        new Object[]{fieldPage.getString("pyClassName") + "!" + fieldPage.getString("pyPropertyName")});

    // refresh the property page from the field page before deleting it
    fieldContainer.getTranslator().translateToProperty(fieldContainer);
    String action = pegaAPI.getRecordAPIManager().deleteOrWithdrawRecord(pegaAPI,
                                                                         fieldContainer.getPropertyPage(),
                                                                         true,
                                                                         false, "");
    // The column is dropped only after a clean delete of a property with one version; a withdraw,
    // or other versions still present, keep the column because it may still be used.
    if (!fieldContainer.getPropertyPage().hasMessages() && shouldDropColumn && "delete".equals(action)) {
      dropColumn(fieldContainer);
    }
  }

  /**
   * Inactivates the relevant record for the field's property in the context class.
   *
   * @param fieldContainer (IPegaFieldContainer)
   */
  void inactivateRelevantRecord(IPegaFieldContainer fieldContainer) {
    PublicAPI aTools = fieldContainer.getTools();
    StringMap aKeys = new HashStringMap();
    aKeys.putString(ACTIVITY_NAME, "pzInactivateRelevantRecord");
    aKeys.putString("pyClassName", BASE_CLASS);

    ParameterPage params = new ParameterPage();
    params.putString("RecordType", "Rule-Obj-Property");
    // The identifier is "!" plus the upper-cased property name, so "age" becomes "!AGE"; a null
    // property name throws here.
    params.putString("RecordIdentifier", "!" + fieldContainer.getFieldPage().getString("pyPropertyName").toUpperCase());
    params.putString("ContextClass", fieldContainer.getContextClass());
    params.putString("SaveInCurrentClassCtx", "true");

    aTools.doActivity(aKeys, fieldContainer.getFieldPage(), params);
  }

  /**
   * Runs the prefix validation on the property page. The validation is skipped when the field page
   * has no pzInsKey.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   * @return true If the validation passed or was skipped, false otherwise.
   */
  boolean validatePrefix(IPegaFieldContainer fieldContainer) {
    // Without a pzInsKey the field has no saved record to check, so the prefix check reports
    // success.
    if (StringUtils.isBlank(fieldContainer.getFieldPage().getString("pzInsKey"))) {
      return true;
    }
    StringMap keys = new HashStringMap();
    keys.putString("pyClassName", "Rule-");
    keys.putString(ACTIVITY_NAME, "pzValidatePrefix");
    fieldContainer.getTools().doActivity(keys, fieldContainer.getPropertyPage(), new ParameterPage());
    return !fieldContainer.getPropertyPage().hasMessages();
  }

  /**
   * Checks that the property rule is still available for use.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   * @return true If the availability verification was completed successfully and the field should be saved, false otherwise
   */
  boolean validateAvailability(IPegaFieldContainer fieldContainer) {
    StringMap keys = new HashStringMap();
    keys.putString("pyClassName", "Rule-");
    keys.putString(ACTIVITY_NAME, "CheckAvailability");
    fieldContainer.getTools().doActivity(keys, fieldContainer.getPropertyPage(), new ParameterPage());
    return !fieldContainer.getPropertyPage().hasMessages();
  }

  /**
   * Saves and commits the property page, marking it as a relevant record.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   * @return true If the update was completed successfully and the field should be saved, false otherwise
   */
  boolean createOrUpdateProperty(IPegaFieldContainer fieldContainer) {
    StringMap keys = new HashStringMap();
    keys.putString("pyClassName", BASE_CLASS);
    keys.putString(ACTIVITY_NAME, "pxUpdateRecord");
    ParameterPage params = new ParameterPage();
    params.putString("bReturnPegaDashRS", "true");
    params.putString("Commit", "true");
    params.putString("MarkAsRelevantRecord", "true");
    fieldContainer.getTools().doActivity(keys, fieldContainer.getPropertyPage(), params);
    // Success requires both no messages on the property page and a step status less severe than
    // 30; either failure alone returns false.
    return !fieldContainer.getPropertyPage().hasMessages() && fieldContainer.getTools().getStepStatus().isLessSevereThan(30);
  }

  /**
   * Applies the pzAdditionalFieldPostProcessing model to the field page, and cleans up the property
   * when that produces messages or a failing step status.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void additionalFieldPostProcessing(IPegaFieldContainer fieldContainer) {
    fieldContainer.getTools().applyModel(fieldContainer.getFieldPage(), new ParameterPage(),
      "pzAdditionalFieldPostProcessing");
    // Either messages on the field page or a step status of 30 or worse counts as a failure.
    if (fieldContainer.getFieldPage().hasMessages()
        || !fieldContainer.getTools().getStepStatus().isLessSevereThan(30)) {
      cleanUpPropertyIfPostProcessFails(fieldContainer);
    }
  }

  /**
   * When post processing fails for a newly created property (its property page has a pzInsKey), the
   * property is removed and the field page messages are added again afterwards.
   *
   * The actual removal of the property is deferred to implementations of the IPegaFieldContainer interface.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void cleanUpPropertyIfPostProcessFails(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    // Only a property that was saved, having a pzInsKey, and is also flagged as new is removed; an
    // existing property is never deleted here.
    if (StringUtils.isBlank(fieldContainer.getPropertyPage().getString("pzInsKey"))
      || !fieldPage.getBoolean("pyIsNewProperty")) {
      return;
    }
    // Messages are captured and cleared before removal, because the removal path refuses to delete
    // while the field page has messages.
    Map<String, String> messagesMap = fieldPage.getMessagesMap();
    fieldPage.clearMessages();
    fieldContainer.handleRemovalOfProperty();
    if (messagesMap == null) {
      return;
    }
    for (Map.Entry<String, String> entry : messagesMap.entrySet()) {
      ClipboardProperty propertyWithMsg;
      // A message is put back on its original property when that property still exists; otherwise
      // it is attached to the page itself.
      if (StringUtils.isNotBlank(entry.getKey()) && (propertyWithMsg = fieldPage.getIfPresent(entry.getKey())) != null) {
        propertyWithMsg.addMessage(entry.getValue());
      } else {
        fieldPage.addMessage(entry.getValue());
      }
    }
  }

  /**
   * Checks whether the field's ruleset is available to the current user, taking into account whether
   * the user is a Pega developer.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   * @return true if the user has an available ruleset, otherwise false.
   */
  boolean doesUserHaveAvailableRuleset(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    ParameterPage params = new ParameterPage();
    params.putString("pxObjClass", "Rule-Obj-Property");
    params.putString("pyClassName", fieldPage.getString("pyClassName"));
    params.putString("CurrentRuleset", fieldPage.getString("pyRuleSet"));
    params.putString("CurrentVersion", fieldPage.getString("pyRuleSetVersion"));
    PegaAPI pegaAPI = (PegaAPI) fieldContainer.getTools();
    // The frame must be pushed so the when rule is evaluated against the field page, and popped
    // before the data page lookup so the stack is restored.
    PRStackFrame stackFrame = pegaAPI.pushStackFrame(null, fieldPage, true, false, PRStackFrame.Type.DEFAULT, "isDeveloper");
    StringMap strMap = new HashStringMap();
    strMap.putString("pyBlockName", "IsAPegaDeveloper");
    // The developer check is passed as the string "true" or "false".
    params.putString("bReturnPegaDashRS", String.valueOf(pegaAPI.evaluateWhen(strMap)));
    pegaAPI.popStackFrame(stackFrame, false);
    return pegaAPI.findPage("D_pxGetAvailableRuleset", params).getBoolean("pyHasAvailableRuleSet");
  }

  /**
   * This method will attempt to drop the column associated with a property. For complex page fields
   * not retrieved manually, the column path is taken from the first data page parameter, and nothing
   * is dropped when that path does not contain the property name.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void dropColumn(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    String propClass = fieldPage.getString("pyClassName");
    String propName  = fieldPage.getString("pyPropertyName");
    String propertyPath = propName;

    if ("Pega-Fields-Complex-Page".equals(fieldContainer.getTranslator().standardObjectClass(
      fieldContainer)) && ! "MANUAL".equals(fieldPage.getString("pyDataRetrievalType"))) {
      // For a complex page field the column path comes from the first data page parameter rather
      // than from the property name.
      propertyPath = fieldPage.getString(".pyDOParamList(1).pyValue");
      // Only a path containing the property as a whole middle segment is dropped; for "Age" the
      // path ".Customer.Age.Value" matches, but a path ending in "Age" does not. A null path
      // throws.
      if (!propertyPath.contains("." + propName + ".")) {
        return;
      }
    }

    StringMap aKeys = new HashStringMap();
    aKeys.putString(ACTIVITY_NAME, "pzDropColumn");
    aKeys.putString("pyClassName", BASE_CLASS);

    ParameterPage params = new ParameterPage();
    params.putString("ClassName", propClass);
    params.putString("PropertyName", propertyPath);

    fieldContainer.getTools().doActivity(aKeys,fieldPage,params);
  }

  /**
   * Runs the pxDeleteFromLocalStorage activity for the field's property in the context class.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void deleteFromLocalStorage(IPegaFieldContainer fieldContainer) {
    StringMap aKeys = new HashStringMap();
    aKeys.putString(ACTIVITY_NAME, "pxDeleteFromLocalStorage");
    aKeys.putString("pyClassName", BASE_CLASS);

    ParameterPage params = new ParameterPage();
    params.putString("ClassName", fieldContainer.getContextClass());
    params.putString("PropertyName", fieldContainer.getFieldPage().getString("pyPropertyName"));
    params.putString("RDName", "DataTableEditorReport");

    fieldContainer.getTools().doActivity(aKeys,fieldContainer.getFieldPage(),params);
  }

  /**
   * This method is invoked to delete the corresponding expression on the same field which is about to be deleted.
   *
   * @param fieldContainer The PegaFieldContainer from which this class will manipulate the fieldPage
   */
  void deleteCorrespondingCalculation(IPegaFieldContainer fieldContainer) {
    ClipboardPage fieldPage = fieldContainer.getFieldPage();
    boolean hasExpression = fieldPage.getBoolean("pyHasExpression");
    // Fields without an expression have no calculation to remove.
    if (! hasExpression) {
      return;
    }

    ParameterPage params = new ParameterPage();
    params.putString("AppliesTo", fieldPage.getString("pyRelevantClass"));
    params.putString("PropertyName", fieldPage.getString("pyPropertyName"));
    params.putString("InitializeNewOnFailure", "false");
    String insHandle = fieldContainer.getTools().findPage("D_pzExpressionDirectlyOnProperty", params).getString("pzInsKey");
    // A blank key means no expression is attached directly to the property, so there is nothing to
    // delete.
    if (StringUtils.isBlank(insHandle)) {
      return;
    }
    PegaAPI pegaAPI = (PegaAPI) fieldContainer.getTools();
    try {
      ClipboardPage expressionPage = pegaAPI.getDatabase().open(insHandle, true);
      if (expressionPage != null) {
        pegaAPI.getRecordAPIManager().deleteOrWithdrawRecord(pegaAPI, expressionPage, true, false, "");
      }
    } catch (DatabaseException e) {
      //nothing to do
    }
  }
}
