/*
 * Wraps the clipboard page of an incoming synchronization request and answers questions about it,
 * while a ThreadLocal makes the serving thread's one context reachable without passing it along.
 * Most getters read a named request property through str, which turns an absent property into an
 * empty string, or through flag, which accepts only "true" in any case. The caching settings are
 * read once in the constructor and the mobile channel configuration lazily on first use. Until
 * close removes the binding, getInstance on that thread keeps returning this context.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IDataSyncRequest;
import com.lanritec.belvarex.priv.runtime.IPackageConfig;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one data synchronization request, bound to the thread that serves it: opened when
 * the request is read, reached through getInstance by the packaging code of that thread, closed at
 * the end. Outside a synchronization getInstance returns null.
 */
public class DataSyncContext implements IDataSyncContext {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Each thread sees only the context it set itself; on a thread that never called open, get
	 * returns null.
	 */
	private static final ThreadLocal<DataSyncContext> CURRENT = new ThreadLocal<>();

	/** Response kept in the node's memory. */
	public static final int RESPONSE_STORAGE_MEMORY = 0;

	private final PegaAPI tools;
	private final ClipboardPage requestPage;
	private final IDataSyncRequest request;
	private final String nodeId;
	private final IPackageConfig packageConfig;
	/**
	 * Cached result of the channel lookup; the separate read flag lets a null result be remembered
	 * too, so the lookup runs at most once per context.
	 */
	private IMobileChannelConfiguration mobileChannelConfiguration;
	private boolean mobileChannelConfigurationRead;
	/**
	 * Null until setActionProcessingHandedOverNodeId is called; it is the only state that changes
	 * after construction.
	 */
	private String actionProcessingHandedOverNodeId;

	public DataSyncContext(PegaAPI tools, ClipboardPage requestPage, String nodeId) {
		this.tools = tools;
		this.requestPage = requestPage;
		this.nodeId = nodeId;
		this.request = new PageRequest(requestPage);
		// PackageConfig reads the system settings here, so later changes to those settings do not
		// reach an existing context.
		this.packageConfig = new PackageConfig(tools);
	}

	public static IDataSyncContext getInstance() {
		return CURRENT.get();
	}

	/** Binds the context to the current thread for the length of the synchronization. */
	public static void open(DataSyncContext context) {
		CURRENT.set(context);
	}

	public static void close() {
		CURRENT.remove();
	}

	private String str(String prop) {
		String value = requestPage.getStringIfPresent(prop);
		// Absent properties read as the empty string, so no getter built on str returns null.
		return value == null ? "" : value;
	}

	private boolean flag(String prop) {
		// Any value other than "true" in any case, including "yes" or "1", counts as false.
		return "true".equalsIgnoreCase(str(prop));
	}

	@Override
	public IDataSyncRequest getRequest() {
		return request;
	}

	@Override
	public int getResponseStorageType() {
		String value = str("pyResponseStorageType");
		// A blank value means memory storage (0); spaces are trimmed, so " 1 " gives 1, and
		// non-numeric text makes parseInt throw NumberFormatException.
		return StringUtils.isBlank(value) ? RESPONSE_STORAGE_MEMORY : Integer.parseInt(value.trim());
	}

	@Override
	public String getInstallationId() {
		return str("pyInstallationId");
	}

	@Override
	public String getSynchronizationId() {
		return str("pySynchronizationId");
	}

	@Override
	public String getSynchronizationTimestamp() {
		return str("pySynchronizationTimestamp");
	}

	@Override
	public boolean isActionsOnly() {
		return flag("pyActionsOnly");
	}

	@Override
	public boolean isAfterBundle() {
		return flag("pyAfterBundle");
	}

	@Override
	public String getContentEncoding() {
		return str("pyContentEncoding");
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	@Override
	public String getActionProcessingHandedOverNodeId() {
		return actionProcessingHandedOverNodeId;
	}

	/** Notes that another node took over the processing of this request's actions. */
	public void setActionProcessingHandedOverNodeId(String nodeId) {
		actionProcessingHandedOverNodeId = nodeId;
	}

	@Override
	public boolean isActionProcessingHandedOver() {
		// Only a different node counts: no node set, or a node id equal to this node's own, means
		// the actions stay here.
		return actionProcessingHandedOverNodeId != null && !actionProcessingHandedOverNodeId.equals(nodeId);
	}

	@Override
	public String getChannelId() {
		return str("pyChannelId");
	}

	/**
	 * The protocol the client speaks; a client that sends none is taken to speak the server's.
	 */
	@Override
	public Integer getClientProtocolVersion() {
		String value = str("pyProtocolVersion");
		// Trimmed like the storage type; non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		return StringUtils.isBlank(value) ? SERVER_DATASYNC_PROTOCOL_VERSION : Integer.valueOf(value.trim());
	}

	@Override
	public IPackageConfig getPackageConfig() {
		return packageConfig;
	}

	/** A client of an older protocol than the server's is a legacy client. */
	@Override
	public boolean isLegacy() {
		// When no version was sent both sides are equal, so such a client is not legacy.
		return getClientProtocolVersion() < SERVER_DATASYNC_PROTOCOL_VERSION;
	}

	@Override
	public boolean isForcedFullSync() {
		return flag("pyForcedFullSync");
	}

	@Override
	public IMobileChannelConfiguration getMobileChannelConfiguration() {
		if (!mobileChannelConfigurationRead) {
			mobileChannelConfigurationRead = true;
			String channelId = getChannelId();
			if (!StringUtils.isBlank(channelId)) {
				// Runs only for a non-blank channel id; a blank one leaves the configuration null
				// for the life of the context.
				mobileChannelConfiguration = tools.getChannelInterface().getMobileChannel().getMobileChannelConfiguration(tools, channelId);
			}
		}
		return mobileChannelConfiguration;
	}

	/**
	 * Caching of the common full-sync package, from the dynamic system settings: on when
	 * offline/packaging/caching/enabled is true; the node-scoped data pages it may share are
	 * listed (comma separated) in offline/packaging/caching/dataPages.
	 */
	static class PackageConfig implements IPackageConfig {

		private final boolean cachingOn;
		private final Set<String> cachedDataPages = new HashSet<>();

		PackageConfig(PegaAPI tools) {
			String enabled = tools.getSystemSettings().getDynamic("Pega-ProcessCommander", "offline/packaging/caching/enabled");
			// Trimmed before the comparison, so " TRUE " turns caching on, while an absent setting
			// leaves it off.
			cachingOn = "true".equalsIgnoreCase(enabled == null ? "" : enabled.trim());
			String pages = tools.getSystemSettings().getDynamic("Pega-ProcessCommander", "offline/packaging/caching/dataPages");
			if (!StringUtils.isBlank(pages)) {
				// Blank entries are skipped and names trimmed: "A, ,B " yields A and B.
				for (String name : pages.split(",")) {
					if (!StringUtils.isBlank(name)) {
						cachedDataPages.add(name.trim());
					}
				}
			}
		}

		@Override
		public boolean isCachingOn() {
			return cachingOn;
		}

		@Override
		public boolean checkIfShouldBeCached(String aDataPageName) {
			// Exact, case-sensitive match against the trimmed names; isCachingOn is not consulted
			// here.
			return cachedDataPages.contains(aDataPageName);
		}
	}

	/**
	 * The request as the client sent it, read from the request page.
	 */
	static class PageRequest implements IDataSyncRequest {

		private final ClipboardPage page;

		PageRequest(ClipboardPage page) {
			this.page = page;
		}

		private Long number(String prop) {
			String value = page.getStringIfPresent(prop);
			// A blank or absent value gives null rather than zero; non-numeric text makes
			// Long.valueOf throw NumberFormatException.
			return StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
		}

		@Override
		public ClipboardPage toClipboardPage() {
			return page;
		}

		@Override
		public boolean hasClientStoreContent() {
			ClipboardProperty store = page.getIfPresent("pyClientStore");
			// A store property that is present but empty counts as no content.
			return store != null && store.size() > 0;
		}

		@Override
		public Long getNumberOfItemsCompleted() {
			return number("pyNumberOfItemsCompleted");
		}

		@Override
		public Long getNumberOfCharactersSaved() {
			return number("pyNumberOfCharactersSaved");
		}

		@Override
		public List<String> getKeysOfTheLastRecordSaved() {
			List<String> keys = new ArrayList<>();
			ClipboardProperty prop = page.getIfPresent("pyKeysOfTheLastRecordSaved");
			if (prop != null) {
				// Each element is read as its string value, in list order; with the property
				// absent the result is an empty, modifiable list.
				for (Iterator it = prop.iterator(); it.hasNext();) {
					keys.add(((ClipboardProperty) it.next()).getStringValue());
				}
			}
			return keys;
		}

		@Override
		public Map getCustomTableMetadataMap() {
			ClipboardProperty prop = page.getIfPresent("pyCustomTableMetadata");
			// The embedded page is serialized to JSON and parsed back into a plain map; with no
			// such property a new empty HashMap is returned.
			return prop == null ? new java.util.HashMap() : (Map) org.json.simple.JSONValue.parse(prop.getPageValue().getJSON(false));
		}

		@Override
		public Long getAccessGroupVersionTimestamp() {
			return number("pyAccessGroupVersionTimestamp");
		}

		@Override
		@Deprecated
		public String getDeviceId() {
			return page.getStringIfPresent("pyDeviceId");
		}
	}
}
