/*
 * Packs one validate rule into the offline package as a JSON item, along with the function
 * aliases, message rules and when rules it uses. canProcess must run first whenever no rule page
 * was supplied, because it opens the page that packageComponent reads. packageComponent walks
 * validation entries, then their conditions, then each condition's function parameters, and builds
 * a nested JSON tree that mirrors them. It looks up each entry's message rule and records it with
 * the package runtime. It then appends one or two OfflinePackage items, all keyed by getKey, and
 * finally removes the rule page from the clipboard.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ValidatePackager extends BaseComponentPackager
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	public static final String CATEGORY = "validate";

	public static final String PX_OBJCLASS_VALIDATE = "Rule-Obj-Validate";
	private static final String PY_VALIDATIONVALUES = "pyValidationValues";
	private static final String PY_VALIDATIONVALUES_VALIDATIONS = "pyValidations";

	/**
	 * Except for the message class name, each of these names is read from a validation entry and
	 * reused unchanged as its JSON key, so renaming one changes the packaged data format.
	 */
	private static final String PY_VALIDATION_MESSAGEVALUE = "pyMessageValue";
	public static final String PY_VALIDATION_MESSAGECLASSNAME = "pyMessageClassName";
	private static final String PY_VALIDATION_CONDITIONS = "pyConditions";
	private static final String PY_VALIDATION_PROPERTYNAME = "pyPropertyName";
	private static final String PY_VALIDATION_REQUIRED = "pyRequired";
	private static final String PY_VALIDATION_CONTINUE = "pyContinue";
	private static final String PY_VALIDATION_VALIDWHEN = "pyValidWhen";

	private static final String PY_VALIDWHEN_CONDITION = "pyCondition";

	private static final String PY_CONDITION_CONDVALUECATEGORY = "pyCondValueCategory";
	private static final String PY_CONDITION_FUNCTIONDATA = "pyFunctionData";
	private static final String PY_FUNCTIONDATA_BASECLASS = "pyBaseClass";
	private static final String PY_FUNCTIONDATA_NAME = "pyName";
	private static final String PY_FUNCTIONDATA_PARAMETERS = "pyParameters";

	/**
	 * Parameter names double as clipboard property names and JSON keys in the same way.
	 */
	private static final String PY_PARAMETER_NAME = "pyParametersParamName";
	private static final String PY_PARAMETER_TYPE = "pyParametersParamType";
	private static final String PY_PARAMETER_VALUE = "pyParametersParamValue";

	private static final String PY_MESSAGE_NAME = "pyMessageName";

	private String className;
	private String validateName;
	/**
	 * Stays null until canProcess opens the rule, unless a constructor supplies it;
	 * packageComponent removes it from the clipboard when done.
	 */
	private ClipboardPage validatePage;

	public ValidatePackager(String validateName, String className) {
		this(validateName, className, null);
	}
	
	/**
	 * The page only supplies the names here; the rule page stays null, so canProcess reopens the
	 * rule from the database.
	 */
	public ValidatePackager(ClipboardPage page) {
		this(page.getString("pyActivityName"), page.getString("pyClassName"));
	}

	public ValidatePackager(String validateName, String className, ClipboardPage clipboard) {
		this.validateName = validateName;
		this.className = className;
		this.validatePage = clipboard;
	}
	
	/**
	 * Unlike the page-only constructor, this one keeps the page, so canProcess skips the database
	 * lookup.
	 */
	public ValidatePackager(IPRThread oPegaThread, ClipboardPage page) {
		this(oPegaThread, page.getString("pyActivityName"), page.getString("pyClassName"), page);
	}
	
	public ValidatePackager(IPRThread oPegaThread, String validateName, String className, ClipboardPage clipboard)
	{		
		super(oPegaThread);
		this.validateName = validateName;
		this.className = className;
		this.validatePage = clipboard;
	}

	/**
	 * Package component method, adds the JSON data of the Validate rule to the offline package.
	 */
	public void packageComponent()
	{
		JSONObject pyDataJSONObject = new JSONObject();

		// Assumes validatePage is set, which canProcess guarantees when it returns true.
		ClipboardProperty validatValuesProp = validatePage.getProperty("pyValidationValues");
		Iterator itrValidations = validatValuesProp.iterator();
		JSONArray pyValidationValuesJSONArray = new JSONArray();

		// only the first validation value entry is packaged
		if(itrValidations.hasNext())
		{
			ClipboardProperty pyValidationValuesProperty = (ClipboardProperty) itrValidations.next();

			// Only the first entry's pyValidations list is read; any later pyValidationValues
			// entries are not packaged.
			ClipboardProperty pyValidations = pyValidationValuesProperty.getProperty("pyValidations");
			Iterator itrValidationSteps = pyValidations.iterator();

			JSONArray pyValidationsJSONArray = new JSONArray();

			while(itrValidationSteps.hasNext())
			{
				ClipboardProperty pyValidation = (ClipboardProperty) itrValidationSteps.next();
				// A message stored as "Required" (wrapped in double quotes) is packaged as
				// Required.
				String pyMessageValue = removeQuotes(pyValidation.getStringValue(ValidatePackager.PY_VALIDATION_MESSAGEVALUE));
				String pyConditions =  pyValidation.getStringValue(ValidatePackager.PY_VALIDATION_CONDITIONS);
				String pyPropertyName =  pyValidation.getStringValue(ValidatePackager.PY_VALIDATION_PROPERTYNAME);
				String pyRequired =  pyValidation.getStringValue(ValidatePackager.PY_VALIDATION_REQUIRED);
				String pyContinue =  pyValidation.getStringValue(ValidatePackager.PY_VALIDATION_CONTINUE);

				ClipboardProperty pyValidWhen = pyValidation.getProperty(ValidatePackager.PY_VALIDATION_VALIDWHEN);

				// Each validation is expected to have pyValidWhen with a pyCondition list; an
				// empty list yields an empty JSON array.
				ClipboardProperty pyConditionProperty = pyValidWhen.getProperty(ValidatePackager.PY_VALIDWHEN_CONDITION);
				Iterator itrConditionSteps = pyConditionProperty.iterator();
				JSONArray pyConditionsJSONArray = new JSONArray();

				while(itrConditionSteps.hasNext())
				{
					ClipboardProperty pyCondition = (ClipboardProperty) itrConditionSteps.next();
					String pyCondValueCategory = pyCondition.getStringValue(ValidatePackager.PY_CONDITION_CONDVALUECATEGORY);
					ClipboardProperty pyFunctionData = pyCondition.getProperty(ValidatePackager.PY_CONDITION_FUNCTIONDATA);

					String pyBaseClass = pyFunctionData.getStringValue(ValidatePackager.PY_FUNCTIONDATA_BASECLASS);
					String pyName = pyFunctionData.getStringValue(ValidatePackager.PY_FUNCTIONDATA_NAME);
					// Each function a condition calls is packaged as an alias as well, so its
					// implementation ships with the rule.
					getPackageRuntime().packageFunctionAlias(pyName, pyBaseClass);
					
					ClipboardProperty parameters = pyFunctionData.getProperty(ValidatePackager.PY_FUNCTIONDATA_PARAMETERS);

					Iterator itrParameterSteps = parameters.iterator();
					JSONArray parametersJSONArray = new JSONArray();

					while(itrParameterSteps.hasNext())
					{
						ClipboardProperty param = (ClipboardProperty) itrParameterSteps.next();
						String pyParametersParamName = param.getStringValue(ValidatePackager.PY_PARAMETER_NAME);
						String pyParametersParamType = param.getStringValue(ValidatePackager.PY_PARAMETER_TYPE);
						String pyParametersParamValue = param.getStringValue(ValidatePackager.PY_PARAMETER_VALUE);

						JSONObject paramJSON = new JSONObject();
						paramJSON.put(ValidatePackager.PY_PARAMETER_NAME, pyParametersParamName);
						paramJSON.put(ValidatePackager.PY_PARAMETER_TYPE, pyParametersParamType);
						paramJSON.put(ValidatePackager.PY_PARAMETER_VALUE, pyParametersParamValue);

						parametersJSONArray.add(paramJSON);
					}

					JSONObject functionDataJSON = new JSONObject();
					functionDataJSON.put(ValidatePackager.PY_FUNCTIONDATA_BASECLASS, pyBaseClass);
					functionDataJSON.put(ValidatePackager.PY_FUNCTIONDATA_NAME, pyName);
					functionDataJSON.put(ValidatePackager.PY_FUNCTIONDATA_PARAMETERS, parametersJSONArray);

					JSONObject conditionJSON = new JSONObject();
					conditionJSON.put(ValidatePackager.PY_CONDITION_CONDVALUECATEGORY, pyCondValueCategory);
					conditionJSON.put(ValidatePackager.PY_CONDITION_FUNCTIONDATA, functionDataJSON);

					pyConditionsJSONArray.add(conditionJSON);
				}

				JSONObject pyValidWhenJSON = new JSONObject();
				pyValidWhenJSON.put(ValidatePackager.PY_VALIDWHEN_CONDITION, pyConditionsJSONArray);

				JSONObject pyValidationJSONObject = new JSONObject();
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_CONDITIONS, pyConditions);
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_MESSAGEVALUE, pyMessageValue);
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_PROPERTYNAME, pyPropertyName);
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_REQUIRED, pyRequired);
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_CONTINUE, pyContinue);
				pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_VALIDWHEN, pyValidWhenJSON);

				// The message name is looked up in the validate rule's own class, not in a class
				// taken from the message.
				String messageName = parseMessageName(pyMessageValue);				
				ClipboardPage messageRule = getMessageRule(this.className, messageName);
				// When the message rule is not found, the entry is still packaged but has no
				// pyMessageClassName key.
				if (messageRule != null) {
					String pyMessageClassName = messageRule.getString("pyClassName");
					recordMessageRule(messageRule);
					pyValidationJSONObject.put(ValidatePackager.PY_VALIDATION_MESSAGECLASSNAME, pyMessageClassName);				
				}
				
				pyValidationsJSONArray.add(pyValidationJSONObject);
			}

			// The output keeps the nesting pyValidationValues[0].pyValidations[] so that it
			// matches the rule's clipboard shape.
			JSONObject pyValidationsJSONObject = new JSONObject();
			pyValidationsJSONObject.put(ValidatePackager.PY_VALIDATIONVALUES_VALIDATIONS, pyValidationsJSONArray);
			pyValidationValuesJSONArray.add(pyValidationsJSONObject);
		}

		pyDataJSONObject.put(ValidatePackager.PY_VALIDATIONVALUES, pyValidationValuesJSONArray);

		ClipboardPage offlineClipboard = getTools().findPage("OfflinePackage");

		// In delta sync, a remove item with the same key is appended before the add, so the client
		// drops its older copy before loading the new one.
		if(getPackageRuntime().isDeltaSync())
		{
			ClipboardPage pyRemoveOfflineItemsClipboard = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");

			pyRemoveOfflineItemsClipboard.putString("pyCategory", ValidatePackager.CATEGORY);
			pyRemoveOfflineItemsClipboard.putString("pyKey", this.getKey());
			pyRemoveOfflineItemsClipboard.putString("pyOperation", "remove");

			offlineClipboard.putPage(".pyOfflineItems(<APPEND>)", pyRemoveOfflineItemsClipboard);
		}

		// The add item carries the JSON built above as a string in pyData.
		ClipboardPage pyOfflineItemsClipboard = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");

		pyOfflineItemsClipboard.putString("pyCategory", ValidatePackager.CATEGORY);
		pyOfflineItemsClipboard.putString("pyData", pyDataJSONObject.toJSONString());
		pyOfflineItemsClipboard.putString("pyKey", this.getKey());
		pyOfflineItemsClipboard.putString("pyOperation", "add");
		pyOfflineItemsClipboard.putString("pyClassName", this.className);

		offlineClipboard.putPage(".pyOfflineItems(<APPEND>)", pyOfflineItemsClipboard);

		// Referenced when rules are packaged before the page is removed, because that call reads
		// the page.
		getPackageRuntime().packageReferencedWhenRules(validatePage);
		// After this line validatePage must not be used; a second packageComponent call would read
		// a page already taken off the clipboard.
		validatePage.removeFromClipboard();
	}

	/**
	 * get key of the component
	 *
	 * @return Instance key of the component
	 */
	public String getKey()
	{
		// For example, class MyCo-Work and rule CheckAge give MYCO-WORK!CHECKAGE, so keys
		// differing only in case collide.
		String validateClipboardKey = (this.className + "!" + this.validateName).toUpperCase();
		return validateClipboardKey;
	}
	
	@Override
	public String getKeyWithCategory()
	{
		// With the example above this gives validate!MYCO-WORK!CHECKAGE; the category stays lower
		// case.
		return ValidatePackager.CATEGORY + "!" + this.getKey();
	}
	/**
	 * Opens the validate rule if it is not loaded yet.
	 *
	 * @return true if the object can be packaged else false
	 */
	public boolean canProcess()
	{
		// A page that is already set is assumed valid and is not checked again.
		if (null == validatePage)
		{
			StringMap key = new HashStringMap();
			key.putString("pxObjClass", ValidatePackager.PX_OBJCLASS_VALIDATE);
			key.putString("pyClassName", this.className);
			key.putString("pyActivityName", this.validateName);

			try
			{
				// The rule is looked up by its class, its pyClassName and the validate name, which
				// is stored in pyActivityName.
				validatePage = getTools().getDatabase().open(key, false);

			}catch(DatabaseException de)
			{
				// A database error is logged and reported as "cannot process" instead of being
				// thrown.
				oLog.error("Validate rule not found: " + this.validateName + " " + this.className);
				return false;
			}

			// A lookup that finds nothing returns null rather than throwing, so that case is
			// checked separately.
			if(null == validatePage)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Records the message rule's instance name, class and message name with the package runtime
	 * under the MESSAGE recorder.
	 */
	private void recordMessageRule(ClipboardPage page)
	{
		Map<String, String> componentData = new HashMap<String, String>();
		componentData.put("pxInsName", page.getString("pxInsName"));
		componentData.put("pyClassName", page.getString("pyClassName"));
		componentData.put(ValidatePackager.PY_MESSAGE_NAME, page.getString(ValidatePackager.PY_MESSAGE_NAME));
		getPackageRuntime().record(IPackageRuntime.Recorder.MESSAGE, componentData);
	}

	private String removeQuotes(String value)
	{
		String QUOTE = "\"";
		String messageValue = value;
		// The length check keeps a lone quote character as it is; only a value that both starts
		// and ends with a quote loses its outer two characters.
		if (value.length()>1 && value.startsWith(QUOTE) && value.endsWith(QUOTE)) {
			messageValue = value.substring(1, value.length()-1);
		}
		return messageValue;
	}

	private String parseMessageName(String value){
		// This is the two-character sequence of a backslash followed by t, not a tab character.
		String PARAMETERS_SEPARATOR = "\\t";
		String messageValue = value;
		int idxParams = value.indexOf(PARAMETERS_SEPARATOR);
		// For example, MsgName followed by that backslash-t and a parameter gives MsgName; a value
		// that starts with the separator (index 0) is returned whole.
		if (idxParams > 0) {			
			messageValue = value.substring(0, idxParams);
		}

		return messageValue;
	}
	
	private ClipboardPage getMessageRule(String className, String messageName){
		final String RULE_OBJ_CLASS = "Rule-Message";
		StringMap key = new HashStringMap();
		key.putString("pxObjClass", RULE_OBJ_CLASS);
		key.putString("pyClassName", className);
		key.putString(ValidatePackager.PY_MESSAGE_NAME, messageName);
		
		// Stays null when no matching message rule exists, and the caller then skips the class
		// name.
		ClipboardPage messagePage = null;
		try {
			messagePage = getTools().getDatabase().open(key, false);
		} catch (DatabaseException de) {
			oLog.error("Error while openning message rule from database: " + messageName + " " + className);
			// Unlike canProcess, a database failure here aborts the whole packaging by throwing an
			// unchecked exception.
			throw new RuntimeException("Error while packaging validation rule: " + messageName + " " + className, de);
		}
		
		return messagePage;
	}
}
