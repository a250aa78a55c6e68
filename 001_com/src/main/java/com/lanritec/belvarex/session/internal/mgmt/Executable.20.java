package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.priv.ClipboardAPI;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.biconnect.BIRestConnectAPI;
import com.lanritec.belvarex.priv.biindexing.BICommandAPI;
import com.lanritec.belvarex.priv.biindexing.BIStatusAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingCommandAPI;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusAPI;
import com.lanritec.belvarex.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.belvarex.priv.dataset.IDatasetExecutor;
import com.lanritec.belvarex.priv.indexer.IndexerStatusAPI;
import com.lanritec.belvarex.priv.runtimemodel.HermesExportResult;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.belvarex.priv.testautomation.IScenarioTestRunner;
import com.lanritec.belvarex.priv.usagemetrics.IUsageEvent;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.IBasicAuthOperatorForReAuthValidationInfo;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.IPegaDeserializationFilter;
import com.lanritec.belvarex.pub.session.url.PegaURLBuilder;
import com.lanritec.belvarex.pub.util.JavaInjectionHandler;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.dataset.DatasetExecutor;
import com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies.PasswordPolicy;
import com.lanritec.belvarex.session.internal.security.PegaDeserializationFilter;
import com.lanritec.belvarex.session.internal.testautomation.ScenarioTestRunner;
import com.lanritec.belvarex.session.internal.usagemetrics.UsageEvent;
import com.lanritec.platform.coreassemblers.when.LogicLineParser;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.executionengine.Utils;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.PageIterator;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.integrationengine.automation.AutomationUtils;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;
import java.util.Iterator;
import java.util.List;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{

	protected static final LogHelper oLog = new LogHelper(Executable.class);
	protected static final LogHelper oLogAutomation = new LogHelper("doAutomation");

	protected final IPRThread mThread;
	private ClipboardAPI clipboardAPI;

	/**
	 * Getter for the <code>IDatasetExecutor</code>
	 *
	 * @return DatasetExecutor <code>IDatasetExecutor</code>
	 */
	@Override
	public IDatasetExecutor getDatasetExecutor()
	{
		return new DatasetExecutor();
	}

	/**
	 * Check if the password is compliant with the configured password policies.
	 *
	 * @param tools          A <code>PublicAPI</code> object
	 * @param theProperty    A <code>ClipboardProperty</code> to be set.
	 * @param theValue       A <code>String</code> to be set to the property
	 * @return true, if new password is compilant with security policies
	 *
	 */
	@Override
	public boolean isPwdCompliantWithSecurityPolicies(PublicAPI tools, ClipboardProperty theProperty, String theValue)
	{
		return PasswordPolicy.isPwdCompilantWithPwdPolicies(tools, theProperty, theValue);
	}

	@Override
	public boolean isPolicyEnforced(PublicAPI tools)
	{
		return PasswordPolicy.isPolicyEnforcedForChangePwd(tools);
	}

	@Override
	public IBasicAuthOperatorForReAuthValidationInfo validateBasicAuthOperatorForReAuth(PublicAPI tools, String basicAuthName, String username, String password)
	{
		return PREngineProvider.getSession().static_AuthenticationUtil().validateBasicAuthOperatorForReAuth(tools, basicAuthName, username, password);
	}

	/**
	 * Runs the automation and maps its output parameters back to the targets named in the input parameters.
	 * If the automation reports errors, only pyAutomationErrors is returned.
	 * @param aKeys
	 * @param input
	 * @return An Object containing result
	 */
	@Override
	public ParameterPage doAutomation(StringMap aKeys, ParameterPage input)
	{
		String activityClass = aKeys.getString("pxObjClass");
		String name = aKeys.getString("pyActivityName");
		String className = aKeys.getString("pyClassName");
		boolean isDraftModeON = false;
		if (oLogAutomation.isDebugEnabled())
		{
			oLogAutomation.debug("DoAutomation is called with parameter page StringMap=%s and ParameterPage=%s", aKeys, input);
		}

		if (name.startsWith("px") || name.startsWith("py") || name.startsWith("pz"))
		{
			// Drops only the two-character prefix (for example "pyFetch" becomes "Fetch") before
			// the name is used for the primary page name and in messages; the unprefixed name in
			// aKeys is still what opens the definition and builds the rule key.
			name = name.substring(2, name.length());
		}

		ClipboardPage automationPrimary = findPage(Utils.generateOutputPages(this, name, className));
		ClipboardPage automationDef = null;

		// Create the output page and register it
		ParameterPage outputPage = new ParameterPage();
		// The error page name is published under pyAutomationErrors on both the input and the
		// output page, so the called automation and an early return both point at the same error
		// page.
		String pageName = Utils.generateOutputPages(this, "pyAutomationErrors", "Code-Automation-Errors");
		// The caller's own pyAutomationErrors value is kept so it can be put back on every path
		// that leaves after the automation page has been handled; a null here means the key is
		// removed rather than set.
		Object previous = input.get("pyAutomationErrors");
		input.putString("pyAutomationErrors", pageName);
		outputPage.putString("pyAutomationErrors", pageName);

		ParameterPage pp = getParameterPage();
		// When no parameter page is in scope yet, the input page becomes the current one, so later
		// lookups during validation see the automation's inputs.
		if (pp == null)
		{
			pp = input;
			setParameterPage(pp);
		}

		try
		{
			// An AuthorizationException ends the call with only the error page reference, while
			// any other failure just logs and carries on without output validation or draft
			// checks, since automationDef stays null.
			automationDef = getDatabase().open(aKeys, true);
		}
		catch (AuthorizationException ae)
		{
			String msg = "Execution denied for class: " + activityClass + " (activity: " + name + ")";
			oLogAutomation.error(msg);
			getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
					StringUtils.concat(0, activityClass, "\t", name));
			AutomationUtils.addAutomationError("pyExecutionError",
					msg, this);
			// Registers page cleanup before the early return so the generated pages do not outlive
			// this call.
			Utils.addPageCleanupToActivityList(this);
			return outputPage;
		}
		catch (Exception e)
		{
			oLogAutomation.warn("Issue acquiring automation definition for " + className + " " +
					name + ". Skipping output validation.", e);
		}

		if (automationDef != null)
		{
			isDraftModeON = automationDef.getBoolean("pyDraftModeON");
			try
			{
				// Any failure reading pzProductionLevel, including a missing or non-numeric value,
				// is turned into a PRRuntimeException rather than being skipped, even when the
				// automation is not in draft mode.
				int productionLevel = Integer.parseInt(PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getString("pzProductionLevel"));
				// Only production level 5 rejects draft-mode automations; at every other level
				// they run, with a warning logged further down.
				if (isDraftModeON && productionLevel == 5)
				{
					String errorMessage = "Automation in draft mode is not supported in production environment: " + name;
					oLogAutomation.error(errorMessage);
					AutomationUtils.addAutomationError("pyExecutionError",
							"pyDraftModeNotSupportedInProduction\t" + name, "pyAutomationErrors", getPrimaryPage().getClassName(), this, outputPage);
					return outputPage;
				}
			}
			catch (Exception ex)
			{
				oLogAutomation.error("Exception while fetching production level " + ex.getMessage());
				throw new PRRuntimeException(" Exception while fetching production level from pxProcess page");
			}
		}

		// Validate output properties.
		if (automationDef != null)
		{
			Iterator<ClipboardProperty> outputs = automationDef.getProperty("pyAutomationOutputs").iterator();
			while (outputs.hasNext())
			{
				ClipboardPage output = outputs.next().getPageValue();
				// Don't validate pages
				if (!"PAGE".equalsIgnoreCase(output.getString("pyAutomationParamType")))
				{
					AutomationUtils.validateOutputProperty(output.getString("pyParameterName"), output.getString("pyAutomationParamType"), this);
				}
			}

			ClipboardPage errorPage = findPage(pageName);
			// A non-blank pyErrorClassification on the error page means validation failed; the
			// primary page is discarded and the caller's pyAutomationErrors restored before
			// returning, and the automation is never invoked.
			if (StringUtils.isNotBlank(errorPage.getString("pyErrorClassification")))
			{
				automationPrimary.clear();
				automationPrimary.removeFromClipboard();

				if (previous != null)
				{
					input.put("pyAutomationErrors", previous);
				}
				else
				{
					input.remove("pyAutomationErrors");
				}
				Utils.addPageCleanupToActivityList(this);
				if (oLogAutomation.isDebugEnabled())
				{
					oLogAutomation.debug("Failed to validate on output properties");
				}
				return outputPage;
			}

		}
		// The stack frame is pushed only after every early return, so the finally block below
		// always has a frame to pop.
		PRStackFrame stackFrame = pushStackFrame(input, automationPrimary, true, true,
				PRStackFrame.Type.ACTIVITY_START, activityClass, name);

		if (isDraftModeON)
		{
			oLog.warn("Executing automation %s in draft mode", name);
		}

		IExecutable context = null;

		try
		{
			// Invoke the activity (context is popped down below in the finally block)
			context = new Executable(this);

			RuleDispatcher dispatch = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();

			VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
			VirtualRuleKey vrk = keyFactory.acquire(aKeys);

			try
			{
				// Releasing the virtual rule key in its own finally keeps it from leaking when the
				// dispatch throws.
				outputPage = (ParameterPage)dispatch.invoke((com.lanritec.platform.executionengine.runtime.Runtime)context, vrk, automationPrimary, input, Aspect.ParamAction, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, null);
			}
			finally
			{
				keyFactory.release(vrk);
			}

			// Destroy the pyPrimary page for the called automation
			automationPrimary.clear();
			automationPrimary.removeFromClipboard();

			// Restore pyAutomationErrors to its previous value
			if (previous != null)
			{
				input.put("pyAutomationErrors", previous);
			}
			else
			{
				input.remove("pyAutomationErrors");
			}

			// Validate the returned parameters
			String errPageName = outputPage.getString("pyAutomationErrors");
			ClipboardPage errorPage = findPage(outputPage.getString("pyAutomationErrors"));
			// When the automation reported errors, every other output is dropped and only the
			// error page reference is mapped back, so callers never get partial results.
			if (errorPage != null && StringUtils.isNotBlank(errorPage.getString("pyErrorClassification")))
			{
				outputPage = new ParameterPage();
				outputPage.put("pyAutomationErrors", errPageName);
			}

			// Get the original parameter page and iterate over the output page map to perform our reverse mapping.
			Iterator<?> paramA = outputPage.keySet().iterator();

			for (; paramA.hasNext();)
			{
				Object outputName = paramA.next();
				// Each output name is looked up on the input page; its value there names the
				// target to fill, either as a property reference string or as a ClipboardProperty
				// itself. Names with no input entry are not mapped.
				Object outputVal = input.get(outputName);

				if (oLogAutomation.isDebugEnabled())
				{
					// Log information about the activity's output field and destination ideally a property reference String
					oLogAutomation.debug("Started mapping back output to the original param page key=%s and value %s",
							outputName, outputVal);
				}

				if (outputVal != null)
				{
					ClipboardProperty target;
					if (outputVal instanceof String)
					{
						// If the field is blank we don't need to map back.
						String targetName = (String) outputVal;
						// An empty target string means the caller did not ask for this output.
						if ("".equals(targetName))
						{
							continue;
						}

						// Otherwise map back to the target property that was passed in as a string.
						target = getIfPresent(targetName);
						if (target == null)
						{
							oLogAutomation.warn("Could not find property " + targetName + " to map output " + outputName);
							continue;
						}
					}
					// otherwise it should be a reference to a Property itself.
					else if (outputVal instanceof ClipboardProperty)
					{
						target = (ClipboardProperty)outputVal;
					}
					else
					{
						if (oLogAutomation.isDebugEnabled())
						{
							oLogAutomation.debug("Did not recognize type of output " + outputName + ", skipping mapping.");
						}

						continue;
					}

					// handle Page List differently.
					if ("Page List".equals(target.getModeName()))
					{
						ClipboardProperty source = findPage((String)outputPage.get(outputName)).getProperty("pxResults");
						Utils.setPropValueAccordingToType(target, source);
					}
					else
					{
						Utils.setPropValueAccordingToType(target, outputPage.get(outputName));
					}

					if (oLogAutomation.isDebugEnabled())
					{
						oLogAutomation.debug("Finished mapping back output to the original param page target=%s and value %s",
								target, outputPage.get(outputName));
					}
				}
			}
		}
		finally
		{
			// Cleanup order matters: the child context is popped first, then the stack frame
			// pushed above, and interrupts are serviced last, whether or not the invocation threw.
			if (context != null)
			{
				context.pop();
			}

			// Now pop the activity step page
			popStackFrame(stackFrame, false);

			mThread.serviceInterrupts();
		}

		return outputPage;
	}

	@Override
	public IScenarioTestRunner getScenarioTestRunner()
	{
		return new ScenarioTestRunner();
	}

	@Override
	public IPegaDeserializationFilter getDeserializationFilter()
	{
		return PegaDeserializationFilter.getDeserializationFilter();
	}

	@Override
	public String getCSRFToken(PRThread thread)
	{
		// A null thread yields an empty token rather than a failed lookup.
		if (thread != null)
		{
			return ((IPRRequestor)getRequestor()).getToken(thread.getName());
		}
		else
		{
			return "";
		}
	}

	@Override
	public String getBrowserFingerprint()
	{
		return ((IPRRequestor)getRequestor()).getBrowserFingerprint();
	}

	@Override
	public BICommandAPI getBICommandAPI()
	{
		return PRModulesProvider.get().getBICommandAPI();
	}

	@Override
	public IndexingCommandAPI getIndexingCommandAPI()
	{
		return PRModulesProvider.get().getIndexingCommandAPI();
	}

	@Override
	public CapabilityChecker getSearchCapabilities()
	{
		return PRModulesProvider.get().getSearchCapabilities();
	}

	@Override
	public SearchUpgradeAPI getSearchUpgradeAPI()
	{
		return PRModulesProvider.get().getSearchUpgradeAPI();
	}

	@Override
	public BIStatusAPI getBIStatusAPI()
	{
		return PRModulesProvider.get().getBIStatusAPI();
	}

	@Override
	public IndexingStatusAPI getIndexingStatusAPI()
	{
		return PRModulesProvider.get().getIndexingStatusAPI();
	}

	@Override
	public IndexerStatusAPI getIndexerStatusAPI()
	{
		return PRModulesProvider.get().getIndexerStatusAPI();
	}

	@Override
	public BIRestConnectAPI getBIRestConnectAPI()
	{
		return PRModulesProvider.get().getPegaBIRestConnectAPI();
	}

	@Override
	public String getPegaBIAPIURL()
	{
		return PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "PegaBISystemURL");
	}

	@Override
	public String getPegaBIWebURL()
	{
		String url = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Reporting", "PegaBIWebURL");
		// Falls back to the API URL when no separate web URL is set, so one setting covers both.
		if (StringUtils.isBlank(url))
		{
			url = getPegaBIAPIURL();
		}
		return url;
	}

	@Override
	public JavaInjectionHandler getJavaCodeInjectionHandler()
	{
		return PREngineProvider.getSession().getJavaInjectionHandler();
	}

	@Override
	public <T> T evaluateWithPage(ClipboardPage page, EvaluateFunction<T> f)
	{
		PRStackFrame stackFrame = null;
		try
		{
			// The page is pushed as the step page only while f runs; the finally pops it even if f
			// throws. If the push itself fails, stackFrame is still null when popped.
			stackFrame = pushStackFrame("SOURCE", null, page, false, false);
			return f.apply(stackFrame.getStepPage());
		}
		finally
		{
			popStackFrameAndReturnStepPage(stackFrame);
		}
	}

	@Override
	public List<String> getLabelsFromLogicLine(String logicLineString) throws UnsupportedOperationException
	{
		LogicLineParser parser = PRModulesProvider.get().getCoreAssemblers().getLogicLineParser();
		return parser.parseExpression(logicLineString).getLabels();
	}

	@Override
	public ClipboardAPI getClipboardAPI()
	{
		// Built lazily on first use and cached for this instance; there is no synchronization.
		if (clipboardAPI == null)
		{
			clipboardAPI = new ClipboardAPIImpl(PRModulesProvider.get().getClipboard(), mThread, this);
		}
		return clipboardAPI;
	}

	@Override
	public PegaURLBuilder getExternalURLBuilder()
	{
		return PRModulesProvider.get().getWeb().getURLBuilder();
	}

	@Override
	public PegaURLBuilder.IAccessGroupComponent getCurrentSessionURLBuilder()
	{
		return PRModulesProvider.get().getWeb().getCurrentSessionURLBuilder();
	}

	@Override
	public boolean registerUsageEvent(String eventType, String eventProperties)
	{
		boolean status = false;
		if (UsageEvent.isUsageAnalyticsEnabled(eventType, this.getTools()))
		{
			status = UsageEvent.getPRUsageEventInstance().captureUsageEvent(eventType, eventProperties, this.getTools());
		}
		return status;
	}

	@Override
	public boolean registerUsageEvent(IUsageEvent event)
	{
		return event.captureUsageEvent(this.getTools());
	}

	@Override
	public IUsageEvent createUsageEvent(String eventType)
	{
		if (UsageEvent.isUsageAnalyticsEnabled(eventType, this.getTools()))
		{
			return UsageEvent.getPRUsageEventInstance(eventType, this.getTools());
		}
		// When analytics are off for this type, an event without type or tools is returned instead
		// of null, so callers can always use the result.
		return UsageEvent.getPRUsageEventInstance();
	}

	@Override
	public PageIterator createIterator(ClipboardProperty property)
	{
		return new PageIterator(property);
	}

	/**
	 * Finds the named page; if it does not exist yet and a name is given, creates it with the given class.
	 */
	@Override
	public ClipboardPage safeFindPage(String pageName, String pageClass)
	{
		// The first lookup must not create the page; it is only created by the second lookup when
		// the name is non-empty, and its class is set only at that point, so an existing page
		// keeps its class.
		ClipboardPage page = this.findPage(pageName, true);
		if (page == null && pageName != null && pageName.length() != 0)
		{
			page = this.findPage(pageName, false);
			page.putString("pxObjClass", pageClass);
		}

		return page;
	}

	@Override
	public DataModelPublicationAPI getDataModelPublicationAPI()
	{
		return PRModulesProvider.get().getDataModelPublicationAPI();
	}

	@Override
	public void applyModel(ClipboardPage aStepPage, String pyClassName, ParameterPage aNewParamPage, String aModelName)
	{
		if (aStepPage == null)
		{
			oLog.error("Executable.applyModel-NoPage\t"+aModelName);
			throw new InvalidReferenceException("ClipboardPage", "FUAInstance-NullMyStepPage");
		}

		String modelClass = aStepPage.getClassName();
		// Falls back to pyClassName when the step page has no class, so the model key always has a
		// class.
		if (modelClass == null || modelClass.length() == 0)
		{
			modelClass = pyClassName;
		}

		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap params = smFactory.acquire();
		params.putString("pxObjClass", "Rule-Obj-Model");
		params.putString("pyClassName", modelClass);
		params.putString("pyModelName", aModelName);
		applyModel(aStepPage, params, aNewParamPage);
		// The map comes from a thread-local factory and goes back to it after use; it is not
		// released if applyModel throws.
		smFactory.release(params);
	}

	@Override
	public BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI()
	{
		return PRModulesProvider.get().getPegaManagement().getBackgroundProcessControllerForUpgradeAPI();
	}

	@Override
	public <T> HermesExportResult<T> exportToHermes(String appName, String appVersion, Class<T> resultType)
	{
		throw new UnsupportedOperationException(
				"Deploy to Hermes button is disabled. We are refactoring to use a RAP fed to an external Deployment pipeline.\n" +
				"See \"https://git.example/projects/PS/repos/hermes-deployment-service/browse/README.md\" for more details");
	}

	/**
	 * Gets the Data API.
	 *
	 * @return the Data API
	 */
	@Override
	public IDataAPI getDataAPI()
	{
		return PRModulesProvider.get().getDataManager().getDataAPI();
	}

	/**
	 * Retrieves an existing TracerSession or creates a new one if a tracerkey is passed.
	 */
	private TracerSession getOrCreateTracerSession(IPRThread thread)
	{
		TracerSessionRack tracerSessionRack = PREngineProvider.getMon().getTracerSessionRack();

		IPRRequestor requestor = thread.getRequestor();

		// By watch
		TracerSession tracerSession = tracerSessionRack.getSessionWithWatch(requestor);

		// Lookup order: an existing watch on this requestor, then a session set up from a tracer
		// key passed down by the parent, and last a rule watch.
		if (tracerSession == null)
		{
			// By tracer key from parent
			String tracerId = requestor.getTracerKeyFromParent();

			if (tracerId != null)
			{
				String originRequestor = thread.getExecThreadState().getOriginRequestor();
				String targetOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(requestor.getId());
				String sourceOperatorId = PREngineProvider.getSession().getOperatorIdOfRequestor(originRequestor);

				tracerSession = tracerSessionRack.establishSession(
						requestor.getId(),
						tracerId,
						sourceOperatorId,
						targetOperatorId,
						requestor.getTracerSettingsFromParent());
			}
		}

		if (tracerSession == null)
		{
			// Check for a rule watch, using the origin requestor when there is one
			String originRequestor = thread.getExecThreadState().getOriginRequestor();
			// Rule watches are matched against the origin requestor when there is one, otherwise
			// against this requestor.
			String clientRequestorId = originRequestor != null ? originRequestor : requestor.getId();

			tracerSession = PREngineProvider.getMon().getTracerRuleWatchRack().checkRuleWatch(requestor.getId(), clientRequestorId);
		}

		return tracerSession;
	}

	public boolean isILBasedDecisionTableDisabled()
	{
		boolean disableILBasedDecTable = false;
		String dssILBasedDecTable = this.getSystemSettings().getDynamic("Pega-RULES", "InternalLanguage/disableIlBasedDecisionTable");
		// Unset means false; any value other than "true", ignoring case, also means false, which
		// is how Boolean.valueOf reads it.
		if (dssILBasedDecTable != null)
		{
			disableILBasedDecTable = Boolean.valueOf(dssILBasedDecTable);
		}
		return disableILBasedDecTable;
	}

	public boolean isDisableNewContext()
	{
		boolean disableNewContext = false;

		String dssUseExistingContext = this.getSystemSettings().getDynamic("Pega-RULES", "DataTransform/disableNewContext");
		// Unset means false; otherwise the value is read with Boolean.valueOf, so only "true",
		// ignoring case, turns new contexts off.
		if (dssUseExistingContext != null || StringUtils.isNotBlank(dssUseExistingContext))
		{
			disableNewContext = Boolean.valueOf(dssUseExistingContext);
		}
		return disableNewContext;
	}

}
