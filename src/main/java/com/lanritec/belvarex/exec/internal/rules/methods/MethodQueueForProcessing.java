/*
 * Generates the Java source for an activity step that enqueues the step page onto a queue
 * processor, writing it into the context's Assembler. executeActivityMethod reads the step's
 * pyQueueProcessorParams page and runs validators first. They record messages on the source
 * properties and store GeneratedCode results and modes in instance fields. Only if no checked
 * property has messages does it emit a null check of myStepPage, a lockConfig statement, an
 * enqueueConfig builder chain and the enqueue call, then store the returned item id on the
 * parameter page. A type matching "Standard" (ignoring case) selects activity name, activity
 * parameters and alerts; any other type selects a named dedicated processor and an optional delay.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ActivityStepExecutionContext;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * This class is used to generate codes for enqueue for processing step method
 */
public class MethodQueueForProcessing implements ExecuteStepMethod {

	/**
	 * Registers this class's id string with ModuleVersion when the class loads.
	 */
	private static final String VERSION = ModuleVersion
			.register("$Id: MethodQueueForProcessor.java 30765 2012-07-09 08:44:59Z ExampleUser $");

	/** The Constant ACTIVITY_NAME. */
	private static final String ACTIVITY_NAME = "pyActivityName";
	/**
	 * Read from the target activity's definition page, not from the queue processor parameter
	 * page.
	 */
	private static final String ACTIVITY_PARAMS = "pyParameters";
	private static final String WRITENOW = "pyWriteNow";
	/** pyQueueProcessorName. */
	private static final String QUEUE_PROCESSOR_NAME = "pyQueueProcessorName";
	/**
	 * Compared with STANDARD_QUEUE_TYPE ignoring case; any other value, null included, is treated
	 * as a dedicated queue processor.
	 */
	private static final String TYPE = "pyType";
	private static final String STANDARD_QUEUE_TYPE = "Standard";
	/**
	 * Its value is matched against LockConfigAssembler.PRIMARYPAGE and OTHERPAGE to choose the
	 * lock kind.
	 */
	private static final String LOCK_USING = "pyLockUsing";
	private static final String LOCK_TIMEOUT = "pyLockTimeout";
	private static final String PROPERTYNAME = "pyPropertyName";
	private static final String ENQUEUESNAPSHOTPAGE = "pyEnqueuedSnapShotOfPage";
	private static final String EXECUTION_CONTEXT = "pyAccessGroup";
	private static final String DELAY_PARAM = "pyDelayProperty";
	private static final String IS_DELAYED_QP = "pyIsDelayedProperty";
	/**
	 * The generated code writes the enqueued item's id to the parameter page under this name.
	 */
	private static final String ITEM_ID = "pxItemID";

	/** The Constant STRING_MODE. */
	@VisibleForTesting
	static final char STRING_MODE = 's';

	/** The gen code property name. */
	private GeneratedCode genCodePropertyName;

	/**
	 * Set by validateActivityName only for standard queues and read by getEnqueueSignature as the
	 * activity argument of enqueue.
	 */
	private GeneratedCode genCodeActivityName;

	/** The gen code execution context with which the queue item should be executed with . */
	private GeneratedCode genCodeExecutionContext;

	/**
	 * Set by validateQueueProcessorName only once the name passes the blank and dot checks;
	 * getEnqueueSignature passes it to getDedicatedQueueProcessor.
	 */
	private GeneratedCode genCodeQueueName;

	/**
	 * Set only for delayed dedicated queues; EnqueueConfigAssembler reads it under the same
	 * conditions, so it may stay null otherwise.
	 */
	private GeneratedCode genCodeDelayPropName;

	/**
	 * The property mode.
	 */
	private char propertyMode;

	/**
	 * Mode of the execution context expression; EnqueueConfigAssembler emits withExecutionContext
	 * only when it equals STRING_MODE.
	 */
	private char executionContextPropertyMode;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#
	 * executeActivityMethod
	 * (com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		Assembler fua = aContext.mFUA;
		// Every value below comes from this one page; properties whose checks fail collect
		// messages, which hasMessages inspects before any code is emitted.
		ClipboardPage queueProcessorParams = getQueueProcessorParams(aContext);
		ClipboardProperty activityProp = queueProcessorParams.getProperty(ACTIVITY_NAME);
		String activityName = activityProp.getStringValue();
		ClipboardProperty queueProcessorProp = queueProcessorParams.getProperty(QUEUE_PROCESSOR_NAME);
		String queueProcessorName = queueProcessorProp.getStringValue();
		ClipboardProperty typeProp = queueProcessorParams.getProperty(TYPE);
		String type = typeProp.getStringValue();
		ClipboardProperty writeNowProp = queueProcessorParams.getProperty(WRITENOW);
		boolean writeNow = writeNowProp.toBoolean();
		ClipboardProperty lockBehaviourProp = queueProcessorParams.getProperty(LOCK_USING);
		String lockBehaviour = lockBehaviourProp.getStringValue();
		// Missing or empty timeout falls back to 30; for example "45" gives 45, while non-numeric
		// text makes Integer.parseInt throw NumberFormatException.
		int lockTimeout = Optional.ofNullable(queueProcessorParams.getStringIfPresent(LOCK_TIMEOUT))
				.map(Strings::emptyToNull).map(Integer::parseInt).orElse(30);
		ClipboardProperty executionContextProp = queueProcessorParams.getProperty(EXECUTION_CONTEXT);
		String executionContext = executionContextProp.getStringValue();
		ClipboardProperty dateTimeDelayProp = queueProcessorParams.getProperty(DELAY_PARAM);
		String dateTimeDelay = dateTimeDelayProp.getStringValue();
		boolean isDelayedQP = queueProcessorParams.getProperty(IS_DELAYED_QP).toBoolean();
		// Runs before the lock property check, so when the lock uses OTHERPAGE,
		// validatePropertyNameUsingOtherPage overwrites the propertyMode set here.
		validateDelayProperty(aContext, fua, dateTimeDelayProp, isDelayedQP, type);
		// Stays null unless the lock uses a page keyed by a property; hasMessages skips null
		// entries.
		ClipboardProperty propertyNameProp = null;
		if (LockConfigAssembler.OTHERPAGE.equalsIgnoreCase(lockBehaviour)) {
			propertyNameProp = queueProcessorParams.getProperty(PROPERTYNAME);
			String propertyName = propertyNameProp.getStringValue();
			validatePropertyNameUsingOtherPage(aContext, fua, propertyName, propertyNameProp);
		}
		ClipboardProperty enqueueCurrentSnapShotOfPageProp = queueProcessorParams.getProperty(ENQUEUESNAPSHOTPAGE);
		boolean enqueueCurrentSnapShotOfPage = enqueueCurrentSnapShotOfPageProp.toBoolean();
		// Always runs, so genCodeExecutionContext is set before EnqueueConfigAssembler, which
		// requires it to be non-null.
		validateExecutionContext(aContext, fua, executionContext, executionContextProp);
		// Emits the step page reference code ahead of the enqueue block, unless editing mode finds
		// the required method parameters invalid.
		validateMethodParameters(fua, aContext);
		if (STANDARD_QUEUE_TYPE.equalsIgnoreCase(type)) {
			validateActivityName(aContext, fua, activityName, activityProp);
		} else {
			validateQueueProcessorName(aContext, fua, queueProcessorName, queueProcessorProp);
		}
		// Stops before emitting anything when a validator recorded a message; early returns in
		// validators leave their GeneratedCode fields unset, and the code below would read them.
		if (hasMessages(propertyNameProp, executionContextProp, activityProp, queueProcessorProp, dateTimeDelayProp)) {
			return;
		}

		// The generated code throws InvalidReferenceException naming the step's object when the
		// step page is missing at run time.
		fua.addCode("\tif (myStepPage == null) {\n");
		fua.addCode(
				"\t\tthrow new InvalidReferenceException(" + StringUtils.quote(
						aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName"))
						+ ", \"this step page does not exist and cannot be used\");\n");
		fua.addCode("\t}\n");
		fua.addCode("\telse {\n");
		// The lock statement must come first because the enqueue config chain refers to the
		// generated variable named lockConfig.
		fua.addCode(getLockConfigSignature(lockBehaviour, lockTimeout));
		fua.addCode(getEnqueueConfigSignature(writeNow, enqueueCurrentSnapShotOfPage, dateTimeDelay, isDelayedQP, type,
				getActivityParameters(type, aContext), getAlertConfigs(getQueueProcessorParams(aContext), type),
				getActivityStepExecutionContext(aContext)));
		// Assigns the id returned by enqueue to itemId, which the next generated line stores on
		// the parameter page.
		fua.addCode("\t\t\t" + getEnqueueSignature(type) + "\n");
		fua.addCode("\t tools.getParameterPage().putString(\""+ITEM_ID+"\", itemId);\n");
		fua.addCode("\t}\n");
	}

	/**
	 * Captures the calling activity's class, name, step number, ruleset and version and
	 * circumstance count as strings, for example step 3 becomes "3", to embed in the enqueue
	 * config.
	 */
	private ActivityStepExecutionContext getActivityStepExecutionContext(ActivityAssemblerContext context) {
		return new ActivityStepExecutionContext(context.mPrimaryPageClass, context.mActivityName,
				Integer.toString(context.mStepNum), context.mActivityDefinition.getString("pyRuleSet"),
				context.mActivityDefinition.getString("pyRuleSetVersion"),
				Integer.toString(context.mCircumstanceCount));
	}

	private ClipboardPage getQueueProcessorParams(ActivityAssemblerContext aContext) {
		return (aContext.mCurrentStepContext.mStepDefinition).getPage("pyQueueProcessorParams");
	}

	@SuppressWarnings("UnstableApiUsage")
	private boolean hasMessages(ClipboardProperty ... propArr) {
		for (ClipboardProperty prop : propArr) {
			if (prop != null && prop.getMessageCount() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the lock property's GeneratedCode and propertyMode, so it depends on
	 * validatePropertyNameUsingOtherPage having run first.
	 */
	private String getLockConfigSignature(String lockBehaviour, int lockTimeout) {
		return new LockConfigAssembler(genCodePropertyName, propertyMode).generate(lockBehaviour, lockTimeout);
	}

	@SuppressWarnings("UnstableApiUsage")
	private Collection<AlertConfig> getAlertConfigs(ClipboardPage qpParams, String processorType) {
		if (!isStandardQP(processorType)) {
			return ImmutableList.of();
		}
		Collection<AlertConfig> alertConfigs = Lists.newArrayList();
		for (Object obj : qpParams.getProperty("pyAlertsConfiguration")) {
			ClipboardPage configPage = ((ClipboardProperty) obj).getPageValue();
			alertConfigs.add(new AlertConfig(configPage.getString("pyID"), configPage.getBoolean("pyIsEnabled"),
					configPage.getInteger("pyThreshold")));
		}
		return alertConfigs;
	}

	@SuppressWarnings("UnstableApiUsage")
	private String getEnqueueConfigSignature(boolean writeNow, boolean enqueueCurrentSnapShotOfPage,
			String dateTimeDelay, boolean isDelayedQP, String processorName, StringMap activityParams,
			Collection<AlertConfig> alertConfigs, ActivityStepExecutionContext context) {
		// Passes the delay and execution context GeneratedCode results set during validation, plus
		// the execution context's mode.
		return new EnqueueConfigAssembler(genCodeDelayPropName, genCodeExecutionContext, executionContextPropertyMode)
				.generate(writeNow, enqueueCurrentSnapShotOfPage, dateTimeDelay, isDelayedQP, processorName,
						activityParams, alertConfigs, context);
	}

	/**
	 * For a standard type this yields "String itemId =
	 * tools.getThread().getStandardQueueProcessor().enqueue(<activity>, myStepPage,
	 * enqueueConfig);". Otherwise the call goes through getDedicatedQueueProcessor(<name>).
	 */
	private String getEnqueueSignature(String type) {
		StringBuilder enqueueSignature = StringBuilderFactory.acquire(30);
		enqueueSignature.append("String itemId = tools.getThread().");
		if (STANDARD_QUEUE_TYPE.equalsIgnoreCase(type)) {
			enqueueSignature.append("getStandardQueueProcessor().enqueue(").append(genCodeActivityName.getTertiary())
					.append(", myStepPage, enqueueConfig);");
		} else {
			enqueueSignature.append("getDedicatedQueueProcessor(").append(genCodeQueueName.getTertiary()).append(")")
					.append(".enqueue(myStepPage, enqueueConfig);");
		}
		return StringBuilderFactory.exchangeForString(enqueueSignature);
	}

	private void validateMethodParameters(Assembler fua, ActivityAssemblerContext aContext) {
		// The required parameter check runs only while editing; outside editing the step page
		// reference is always generated.
		if (fua.isEditing()) {
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
					aContext.mCurrentStepContext.mStepMethodName)) {
				return;
			}
		}
		ActivityUtilityMethods.generateStepPageReference(aContext);
	}

	/**
	 * 1. Validate that the delay property is not blank and is a Date, DateTime
	 * or text property. 2. If it is a constant name then validate the property
	 * rule existence and add pre requirement
	 *
	 * @param aContext          the a context
	 * @param aFua              the a fua
	 * @param dateTimeDelayProp the delay property for validation messages
	 * @param isDelayedQP       whether the queue processor is delayed
	 * @param QPType            the queue processor type
	 */
	private void validateDelayProperty(ActivityAssemblerContext aContext, Assembler aFua,
			ClipboardProperty dateTimeDelayProp, boolean isDelayedQP, String QPType) {
		// Validate Delay date property only for dedicated queue and delayed qp.
		String propertyName = dateTimeDelayProp.getStringValue();
		// The delay property is checked only when both conditions hold; otherwise no fields are
		// set and no messages are added.
		if (isDedicatedQP(QPType) && isDelayedQP) {
			if (StringUtils.isBlank(propertyName)) {
				dateTimeDelayProp.addMessage("CannotBeBlank");
				return;
			}
			// Quotes are removed before the expression is compiled, and the raw name is reused as
			// the reference key below.
			String rawPropertyName = StringUtils.unquote(propertyName);
			genCodeDelayPropName = aFua.getStringForExpression(rawPropertyName, dateTimeDelayProp, true, true);
			propertyMode = genCodeDelayPropName.getMode();
			// Validate the property type
			if (genCodeDelayPropName.getPropInfo() != null) {
				char propertyType = genCodeDelayPropName.getPropInfo().getType();
				// Only the three type codes M, D and T pass; any other type records the message
				// and stops before the reference check.
				if (!(propertyType == 'M'|| propertyType == 'D'|| propertyType == 'T')) {
					dateTimeDelayProp.addMessage("Property supplied is not a Date/DateTime/text property");
					return;
				}
			}
			propertyName = genCodeDelayPropName.getTertiary();
			// to add unqualified reference
			if (aContext.mFUA.isEditing() && propertyName.startsWith("\"") && propertyName.endsWith("\"")) {
				StringMap keys = new HashStringMap();
				keys.putString("pxObjClass", "Rule-Obj-Property");
				keys.putString("pyClassName", aContext.mCurrentStepContext.mStepPageClass);
				keys.putString("pyActivityName", rawPropertyName);
				ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, keys, dateTimeDelayProp, rawPropertyName);
			}
		}
	}

	/*
	 * it will return true for dedicated Queue Processor
	 */
	private static boolean isDedicatedQP(String QPType) {
		// Null or any text other than "Standard" (ignoring case) counts as dedicated, because
		// equalsIgnoreCase returns false for null.
		return !STANDARD_QUEUE_TYPE.equalsIgnoreCase(QPType);
	}

	/*
	 * it will return true for Standard Queue Processor
	 */
	private static boolean isStandardQP(String QPType) {
		return STANDARD_QUEUE_TYPE.equalsIgnoreCase(QPType);
	}

	/**
	 * 1. Validate the properties mode. Mode should be string. 2. If the property
	 * is a constant name then validate the property rule existence and add pre
	 * requirement
	 *
	 * @param aContext     the a context
	 * @param aFua         the a fua
	 * @param aPropertyName the lock page property name
	 * @param aPropertyNameProp Lock page property name property for lock configuration message
	 */
	private void validatePropertyNameUsingOtherPage(ActivityAssemblerContext aContext, Assembler aFua,
			String aPropertyName, ClipboardProperty aPropertyNameProp) {
		// Both a blank value and the quoted empty literal count as empty, so either one records
		// CannotBeBlank.
		if (isEmpty(aPropertyName)) {
			aPropertyNameProp.addMessage("CannotBeBlank");
			return;
		}
		String rawPropertyName = StringUtils.unquote(aPropertyName);
		genCodePropertyName = aFua.getStringForExpression(rawPropertyName, aPropertyNameProp, true, true);
		propertyMode = genCodePropertyName.getMode();
		// A non-string mode records a message but does not return, so the reference check below
		// still runs.
		if (propertyMode != STRING_MODE) {
			aPropertyNameProp.addMessage("Property mode should be String");
		}
		aPropertyName = genCodePropertyName.getTertiary();
		// to add unqualified reference
		if (aContext.mFUA.isEditing() && aPropertyName.startsWith("\"") && aPropertyName.endsWith("\"")) {
			// A constant lock property must begin with a dot, for example ".LockKey"; otherwise a
			// message is recorded and no reference is registered.
			if (!rawPropertyName.startsWith(".")) {
				aPropertyNameProp.addMessage(String.format("Property name: %s should start with '.'", aPropertyName));
				return;
			}
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Property");
			keys.putString("pyClassName", aContext.mCurrentStepContext.mStepPageClass);
			keys.putString("pyActivityName", rawPropertyName);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, keys, aPropertyNameProp, rawPropertyName);
		}
	}

	private void validateQueueProcessorName(ActivityAssemblerContext aContext, Assembler fua,
											String queueProcessorName, ClipboardProperty queueProcessorProp) {
		if (isEmpty(queueProcessorName)) {
			queueProcessorProp.addMessage("CannotBeBlank");
			return;
		}
		// Any dot rejects the name, for example ".QPName" or "Page.QP", so only plain constant
		// processor names reach code generation.
		if (isReference(queueProcessorName)) {
			queueProcessorProp.addMessage("Only constants are allowed. Property references are not allowed");
			return;
		}
		genCodeQueueName = fua.getStringForExpression(queueProcessorName, queueProcessorProp, true, true);
		queueProcessorName = genCodeQueueName.getTertiary();
		// to add unqualified reference
		if (aContext.mFUA.isEditing() && queueProcessorName.startsWith("\"") && queueProcessorName.endsWith("\"")) {
			String rawQueueProcessor = StringUtils.unquote(queueProcessorName);
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Async-QueueProcessor");
			keys.putString("pyPurpose", rawQueueProcessor);
			// The page context check runs only when the referenced queue processor rule was
			// validated successfully.
			boolean isValidQP = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, keys, queueProcessorProp, rawQueueProcessor);
			if (isValidQP) {
				validateQueueProcessorPageContext(aContext, keys, queueProcessorProp, queueProcessorName);
			}
		}
	}

	private boolean isReference(String queueProcessorName) {
		return queueProcessorName.contains(".");
	}

	/**
	 * Opens the queue processor rule and requires its pyBaseClass to be an ancestor of the step's
	 * context class. A mismatch adds a tab-separated message key with context class, base class
	 * and processor name; any exception becomes a message instead of propagating.
	 */
	private void validateQueueProcessorPageContext(ActivityAssemblerContext aContext, StringMap keys, ClipboardProperty queueProcessorProp, String queueProcessorName) {
		String contextClass = getContextClass(aContext);
		try {
			ClipboardPage qpRule = aContext.mFUA.openRule(keys, false);
			String activityClass = qpRule.getString("pyBaseClass");
			if (!aContext.mFUA.getDatabase().getClassDef(activityClass).isAncestorOf(contextClass)) {
				String preReqMsg = StringUtils.concat(0, "pyValidate-InvalidPageContext\t", contextClass, "\t", activityClass, "\t", queueProcessorName);
				queueProcessorProp.addMessage(preReqMsg);
			}
		} catch (Exception ex) {
			queueProcessorProp.addMessage("Error validating page context for " + queueProcessorName + ". " + ex.getMessage());
		}
	}

	private String getContextClass(ActivityAssemblerContext aContext) {
		// Uses the step page class, falling back to the primary page class when the step class is
		// blank.
		String contextClass = aContext.mCurrentStepContext.mStepPageClass;
		if (StringUtils.isBlank(contextClass)) {
			contextClass = aContext.mPrimaryPageClass;
		}
		return contextClass;
	}

	/**
	 * A method to validate activity name and add it to prerequisites of the rule
	 * being saved This also generates code for activity name
	 * 
	 * @param aContext
	 *            the a context
	 * @param fua
	 *            the fua
	 * @param activityName
	 *            activity name
	 * @param ActivityProp
	 *            Activity property
	 */
	private void validateActivityName(ActivityAssemblerContext aContext, Assembler fua, String activityName,
			ClipboardProperty ActivityProp) {
		String stepPageClass = aContext.mCurrentStepContext.mStepPageClass;
		// A blank value or the quoted empty literal records CannotBeBlank and leaves
		// genCodeActivityName unset.
		if (isEmpty(activityName)) {
			ActivityProp.addMessage("CannotBeBlank");
			return;
		}
		genCodeActivityName = fua.getStringForExpression(activityName, ActivityProp, true, true);
		activityName = genCodeActivityName.getTertiary();
		// to add unqualified reference
		if (aContext.mFUA.isEditing() && activityName.startsWith("\"") && activityName.endsWith("\"")) {
			String rawActivityName = StringUtils.unquote(activityName);
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyClassName", stepPageClass);
			keys.putString("pyActivityName", rawActivityName);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, keys, ActivityProp, rawActivityName);
		}
	}

	/**
	 * 1. Validate the properties mode. Mode should be string. 2. If the access
	 * group is a constant name then validate its existence and add pre requirement
	 * 
	 * @param aContext     the a context
	 * @param fua         the fua
	 * @param aExecutionContext the AccessGroup
	 * @param executionContextProp Execution context property for validation messages
	 */
	private void validateExecutionContext(ActivityAssemblerContext aContext, Assembler fua, String aExecutionContext, ClipboardProperty executionContextProp) {
		// Compiled even when the value is blank, so genCodeExecutionContext is always set; the
		// string mode check applies to blank values too.
		genCodeExecutionContext = fua.getStringForExpression(aExecutionContext, executionContextProp, true, true);
		String executionContext = genCodeExecutionContext.getTertiary();
		executionContextPropertyMode = genCodeExecutionContext.getMode();
		if (executionContextPropertyMode != STRING_MODE) {
			executionContextProp.addMessage("Property mode should be String");
		}
		// to add unqualified reference
		if (StringUtils.isNotBlank(aExecutionContext) && aContext.mFUA.isEditing() && executionContext.startsWith("\"")
				&& executionContext.endsWith("\"")) {
			String rawExecutionContext = StringUtils.unquote(executionContext);
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
			keys.putString("pyAccessGroup", rawExecutionContext);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, keys, executionContextProp, rawExecutionContext);
		}
	}

	private static boolean isEmpty(String str) {
		/*-
		 * A blank string or the quoted empty literal "" is considered to be
		 * empty
		 */
		return StringUtils.isBlank(str)|| "\"\"".equals(str);
	}

	/**
	 * Reads the definition of the activity named by pyActivityName, which supplies its declared
	 * pyParameters.
	 */
	private ClipboardPage getActivityDefinition(ActivityAssemblerContext aContext) {
		return new ActivityDefinitionReader(aContext).readDefinition(getQueueProcessorParams(aContext).getProperty(ACTIVITY_NAME));
	}

	private StringMap getActivityParameters(String type, ActivityAssemblerContext aContext) {
		// Standard queues read values from the step's named parameters, excluding PoolID,
		// pyTempPlaceHolder and pyActivityName, and match them to the activity's declared
		// parameters. Dedicated queues get an empty map, so no withActivityParam lines are
		// emitted.
		if (STANDARD_QUEUE_TYPE.equalsIgnoreCase(type)) {
			return new ActivityParametersReader(getQueueProcessorParams(aContext), ACTIVITY_NAME)
					.readParameters(getActivityDefinition(aContext).getProperty(ACTIVITY_PARAMS),
							new ActivityParameterValuesReader(aContext.mFUA, ImmutableSet.of("PoolID",
									"pyTempPlaceHolder", "pyActivityName"))
					.readValues(aContext.mCurrentStepContext.mStepNamedParm)
					::getString);
		}
		return new HashStringMap();
	}

	@VisibleForTesting
	static class LockConfigAssembler {
		@VisibleForTesting
		static final String PRIMARYPAGE = "Primary page";
		@VisibleForTesting
		static final String OTHERPAGE = "Key defined on property";

		private final GeneratedCode generatedCode;
		private final char propertyMode;

		LockConfigAssembler(GeneratedCode generatedCode, char cPropertyMode) {
			this.generatedCode = generatedCode;
			this.propertyMode = cPropertyMode;
		}

		/**
		 * Matching is exact and case-sensitive; for example "Primary page" with timeout 30 yields
		 * "QueueProcessorLockConfiguration lockConfig =
		 * QueueProcessorLockConfigurationBuilder.primaryPageLock().withTimeout(30).build();".
		 */
		String generate(String lockBehaviour, int lockTimeout) {
			StringBuilder lockConfig = StringBuilderFactory.acquire(50);
			lockConfig.append("\t\t\tQueueProcessorLockConfiguration lockConfig = ");
			if (PRIMARYPAGE.equals(lockBehaviour)) {
				lockConfig.append("QueueProcessorLockConfigurationBuilder.primaryPageLock()").append(".withTimeout(")
						.append(lockTimeout).append(')').append(".build()");
			} else if (OTHERPAGE.equals(lockBehaviour) && propertyMode == STRING_MODE) {
				lockConfig.append("QueueProcessorLockConfigurationBuilder").append(".pageLock(")
						.append(generatedCode.getTertiary()).append(")").append(".withTimeout(").append(lockTimeout)
						.append(')').append(".build()");
			} else {
				lockConfig.append("QueueProcessorLockConfiguration.getConfigForNoLock()");
			}
			lockConfig.append(";\n");
			return StringBuilderFactory.exchangeForString(lockConfig);
		}
	}

	@VisibleForTesting
	static class EnqueueConfigAssembler {
		private final String lockConfigVarName;
		private final GeneratedCode delayGeneratedCode;
		private final GeneratedCode ctxGeneratedCode;
		private final char propertyMode;

		EnqueueConfigAssembler(GeneratedCode delayGeneratedCode, GeneratedCode ctxGeneratedCode, char cPropertyMode) {
			this("lockConfig", delayGeneratedCode, ctxGeneratedCode, cPropertyMode);
		}

		EnqueueConfigAssembler(String lockConfigVarName, GeneratedCode delayGeneratedCode, GeneratedCode ctxGeneratedCode, char cPropertyMode) {
			// The lock variable name and execution context code must be non-null; the delay code
			// may be null because it is read only when a delay applies.
			this.lockConfigVarName = Objects.requireNonNull(lockConfigVarName);
			this.delayGeneratedCode = delayGeneratedCode;
			this.ctxGeneratedCode = Objects.requireNonNull(ctxGeneratedCode);
			this.propertyMode = cPropertyMode;
		}

		String generate(boolean writeNow, boolean enqueueCurrentSnapShotOfPage, String dateTimeDelay,
				boolean isDelayedQP, String processorType, Map<String, String> activityParams,
				Collection<AlertConfig> alertConfigs, ActivityStepExecutionContext context) {
			StringBuilder enqueueConfig = StringBuilderFactory.acquire(80);
			enqueueConfig.append("\t\t\tEnqueueOperationConfig enqueueConfig = new EnqueueOperationBuilder().withLockConfiguration(").append(lockConfigVarName).append(")\n");
			// The step context values are placed inside string literals in the generated
			// constructor call.
			enqueueConfig.append("\t\t\t.withActivityStepExecutionContext(new ActivityStepExecutionContext(\"").append(context.getClassName()).append("\", \"")
					.append(context.getActivityName()).append("\", \"").append(context.getActivityStep()).append("\", \"")
					.append(context.getRuleSetName()).append("\", \"").append(context.getRuleSetVersion()).append("\", \"")
					.append(context.getCircumstance()).append("\"))\n");
			if (writeNow) {
				enqueueConfig.append("\t\t\t.writeNow()\n");
			}
			if (enqueueCurrentSnapShotOfPage) {
				enqueueConfig.append("\t\t\t.withSnapshot()\n");
			}
			// Applies the same dedicated-and-delayed conditions under which validateDelayProperty
			// set delayGeneratedCode, plus a non-empty delay value.
			if (!isEmpty(dateTimeDelay) && isDelayedQP && isDedicatedQP(processorType)) {
				enqueueConfig.append("\t\t\t.withDelay(").append(delayGeneratedCode.getTertiary()).append(")\n");
			}
			String ctx = ctxGeneratedCode.getTertiary();
			// A blank or quoted empty access group, or a non-string mode, omits
			// withExecutionContext entirely.
			if (!isEmpty(ctx) && propertyMode == STRING_MODE) {
				enqueueConfig.append("\t\t\t.withExecutionContext(").append(ctx).append(")\n");
			}
			// Each key is emitted as a string literal and each value as expression text, for
			// example .withActivityParam("Count", 5).
			activityParams.forEach((k, v) ->
					enqueueConfig.append("\t\t\t.withActivityParam(\"").append(k).append("\", ").append(v).append(")\n")
			);
			// Alerts are emitted only for standard queues, for example .withAlertConfig(new
			// AlertConfig("id", true, 5)).
			if (isStandardQP(processorType)) {
				alertConfigs.forEach(alertConfig ->
						enqueueConfig.append("\t\t\t.withAlertConfig(new AlertConfig(\"").append(alertConfig.getAlertId())
								.append("\", ").append(alertConfig.isAlertEnabled())
								.append(", ").append(alertConfig.getThreshold()).append("))\n")
				);
			}
			// Ends the chain so the generated statement assigns the built EnqueueOperationConfig
			// to enqueueConfig.
			enqueueConfig.append("\t\t\t.build();\n");
			return StringBuilderFactory.exchangeForString(enqueueConfig);
		}
	}
}
