/*
 * Carries a list of class names, plus an import key, a log page, application name and version, and
 * an access group, into an agent queue entry, and rebuilds the item from such an entry. The
 * runtime constructor takes the access group from the current thread's authorization. The page
 * constructor reads every field back from the same properties that populateAgentSpecificData and
 * saveFieldsToPage write, so the two writers and the reader must keep identical property names.
 * Queue page creation and enqueuing come from StandardAgentQueueItem, which calls
 * populateAgentSpecificData after setting its own defaults.
 */
package com.lanritec.belvarex.deploy.internal.rulequeueprocessor.itemtypes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Revalidates and saves all instances of the given classes in the system
 */
public class ImportRevalidateAndSaveItem extends StandardAgentQueueItem {

    private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final String LOG_PAGE = "pxLogPage";

    /**
     * Property holding the import key; the writers and the page constructor all use it.
     */
    private static final String SYNC_KEY_PROP = "pxImportSynchronizationKey";
    private String importKey;
    private String applicationName;
	private String applicationVersion;
	private String accessGroup;
    private ClipboardPage agentLogPage;
    /**
     * Both constructors replace this default; the page constructor always builds a fresh
     * ArrayList.
     */
    private List<String> classesToRevalidate = Collections.emptyList();

    /**
     * Uses the base no-argument constructor. The access group is not a parameter: it comes from
     * the authorization of the thread that builds the item.
     */
    public ImportRevalidateAndSaveItem(ClipboardPage agentLogPage, String applicationName, String applicationVersion, List<String> classes, String importKey) throws DatabaseException {
        this.importKey = importKey;
        this.agentLogPage = agentLogPage;
        this.classesToRevalidate = classes;
		this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.accessGroup = ((IAuthorization) ThreadContainer.get().getAuthorization()).getCurrentAccessGroup();
    }

    public ImportRevalidateAndSaveItem(ClipboardPage page) throws DatabaseException {
        super(page);
        this.importKey = page.getString(SYNC_KEY_PROP);
        this.agentLogPage = page.getPage(LOG_PAGE);

        this.applicationName = page.getString("pyProductName");
        this.applicationVersion = page.getString("pyProductVersion");
        this.accessGroup = page.getString("pyAccessGroupContext");

        this.classesToRevalidate = new ArrayList<>();
        ClipboardProperty properties = page.getProperty("pxClassesToRevalidateAndSave");
        // Clipboard list values are read by 1-based index, so a property with three entries is
        // read at i = 1, 2, 3 in stored order.
        for(int i = 1; i <= properties.size(); i++){
            this.classesToRevalidate.add(properties.getPropertyValue(i).toString());
        }
    }

    @Override
    protected String getQueuePageClass() {
        return "System-Queue-RevalidateAndSave";
    }

    @Override
    protected void populateAgentSpecificData(ClipboardPage aPage, PRThread aThread) {
        aPage.putString(SYNC_KEY_PROP, importKey);
        aPage.putPage(LOG_PAGE, agentLogPage);

		aPage.putString("pyProductName", applicationName);
		aPage.putString("pyProductVersion", applicationVersion);
		aPage.putString("pyAccessGroupContext", accessGroup);

        // Appends the class names in list order, which is the order the page constructor reads
        // them back.
        ClipboardProperty propsToPop = aPage.getProperty("pxClassesToRevalidateAndSave");
        for(String propName : this.classesToRevalidate){
            propsToPop.add(propName);
        }

    }

	@Override
	protected void saveFieldsToPage(ClipboardPage aPage) {
		aPage.putString(SYNC_KEY_PROP, importKey);
		aPage.putPage(LOG_PAGE, agentLogPage);

		aPage.putString("pyProductName", applicationName);
		aPage.putString("pyProductVersion", applicationVersion);
		aPage.putString("pyAccessGroupContext", accessGroup);

		ClipboardProperty prop = aPage.getProperty("pxClassesToRevalidateAndSave");
		for (String propName : this.classesToRevalidate) {
			prop.add(propName);
		}
	}

	@Override
    protected String getQueueAgentName() {
        return "Pega-ImportExport:RevalidateAndSave";
    }

    /**
     * Object class name, which differs from the class the queue page is created with in
     * getQueuePageClass.
     */
    @Override
    protected String getPxObjClass() {
        return "System-Import-Queue-RevalidateAndSave";
    }
}
