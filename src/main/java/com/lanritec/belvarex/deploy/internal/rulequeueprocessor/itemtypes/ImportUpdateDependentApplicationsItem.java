/*
 * Queues a list of application name and version pairs, together with an import key and a log page,
 * for an agent, and rebuilds the item from the stored page. Each pair is stored as one list value:
 * the name, a single space, then the version. The page constructor splits each value on spaces and
 * takes the first two parts. Both page writers emit the same properties, and the base class sets
 * the queue page defaults before populateAgentSpecificData adds these fields.
 */
package com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.deploy.internal.query.revalidate.ApplicationNameAndVersion;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

public class ImportUpdateDependentApplicationsItem extends StandardAgentQueueItem {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String SYNC_KEY_PROP = "pxImportSynchronizationKey";
	public static final String LOG_PAGE = "pxLogPage";

	private String importKey;
	private ClipboardPage agentLogPage;
	private List<ApplicationNameAndVersion> applications = Collections.emptyList();

	//Runtime constructor
	public ImportUpdateDependentApplicationsItem(ClipboardPage agentLogPage, List<ApplicationNameAndVersion> applications, String importKey) throws DatabaseException {
		this.importKey = importKey;
		this.agentLogPage = agentLogPage;
		this.applications = applications;
	}

	//Reconstituter
	public ImportUpdateDependentApplicationsItem(ClipboardPage page) throws DatabaseException {
		super(page);
		this.importKey = page.getString(SYNC_KEY_PROP);
		this.agentLogPage = page.getPage(LOG_PAGE);

		this.applications = new ArrayList<>();
		ClipboardProperty properties = page.getProperty("pxApplicationsToUpdateDependents");
		properties.forEach(prop -> {
			// Example: the value "Sales 01.01.01" splits into ["Sales", "01.01.01"], giving name
			// Sales and version 01.01.01. Any further space-separated parts are ignored.
			String[] appDetails = prop.getStringValue().split(" ");
			applications.add(new ApplicationNameAndVersion(appDetails[0], appDetails[1]));
		});
	}

	@Override
	protected String getQueuePageClass() {
		return "System-Queue-PostImport-UDA";
	}

	@Override
	protected String getQueueAgentName() {
		return "Pega-ImportExport:UpdateDependentApplications";
	}

	@Override
	protected void populateAgentSpecificData(ClipboardPage page, PRThread thread) {
		page.putString(SYNC_KEY_PROP, importKey);
		page.putPage(LOG_PAGE, agentLogPage);

		ClipboardProperty prop = page.getProperty("pxApplicationsToUpdateDependents");
		applications.forEach(app ->{
			// Keep the format as name, one space, version, so the reconstituter's split can
			// recover both parts.
			prop.add(app.getApplicationName() + " " + app.getApplicationVersion());
		});
	}

	@Override
	protected void saveFieldsToPage(ClipboardPage page) {
		// Same output as populateAgentSpecificData, without needing a thread.
		page.putString(SYNC_KEY_PROP, importKey);
		page.putPage(LOG_PAGE, agentLogPage);

		ClipboardProperty prop = page.getProperty("pxApplicationsToUpdateDependents");
		applications.forEach(app ->{
			prop.add(app.getApplicationName() + " " + app.getApplicationVersion());
		});

	}

	@Override
	protected String getPxObjClass() {
		return "System-Import-Queue-UpdateDependentApplications";
	}
}
