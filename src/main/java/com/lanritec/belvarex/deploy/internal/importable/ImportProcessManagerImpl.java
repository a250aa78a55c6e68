/*
 * Coordinates importing an ordered list of import components, either stepwise through
 * hasMoreComponents, advanceToNextComponent and getCurrentComponent, or in one pass through
 * doImport. The nested Builder collects the components, options, log manager and optional
 * OuterArchiveCloser, and build refuses to finish until options are given. doImport starts detail
 * logging, opens and imports each component in list order, and stops at the first failure. Whether
 * it succeeds or fails, it then closes every component (plus the outer archive, unless its closing
 * is deferred) and ends detail logging. logFatalError marks the overall log as failed and notifies
 * the log manager.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.DefaultLogManager;
import com.lanritec.belvarex.deploy.internal.log.DeployLogProgress;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.deploy.importable.ImportOptions;
import com.lanritec.belvarex.priv.deploy.importable.ImportProcess;
import com.lanritec.belvarex.priv.deploy.importable.InteractiveImportProcessManager;
import com.lanritec.belvarex.priv.deploy.importable.NonInteractiveImportProcessManager;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages the import process from the API to the Module Components
 */
public class ImportProcessManagerImpl implements InteractiveImportProcessManager, NonInteractiveImportProcessManager {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(ImportProcessManagerImpl.class);

	/*
	 * open() is always called on a component before it is inspected or imported.
	 */
	private final List<IImportProcess> components = new LinkedList<IImportProcess>();
	/**
	 * Stays null until the first advanceToNextComponent, which is what getCurrentComponent checks
	 * for.
	 */
	private IImportProcess current = null;
	private ImportOptions options = new ImportOptionsImpl();
	private LogManager logManager = new DefaultLogManager();
	private OuterArchiveCloser archiveCloser = null;
	/**
	 * Starts at -1 so the first advance lands on index 0; with 3 components, indexes -1, 0 and 1
	 * report more components and index 2 does not.
	 */
	private int componentIndex = -1;

	@Override
	public DeploymentProgress getProgress() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasMoreComponents() {
		return componentIndex < components.size() - 1;
	}

	@Override
	public ImportProcess advanceToNextComponent() throws IOException {
		// The index is pre-incremented before the lookup, so calling this when hasMoreComponents
		// is false makes LinkedList.get throw IndexOutOfBoundsException. If open throws, the index
		// has already moved but current still points at the previous component.
		IImportProcess component = components.get(++componentIndex);
		component.open();
		logManager.initCurrentProgress();
		current = component;
		return component;
	}

	@Override
	public ImportProcess getCurrentComponent() {
		if (current == null) throw new IllegalStateException("getCurrentComponent called before advanceToNextComponent was called");
		return current;
	}

	@Override
	public DeploymentProgress doImport() throws DeploymentException {
		// Detail logging starts before any component is touched and is ended in the finally block
		// below, on both success and failure.
		logManager.startDetailLogging(this.options.getDetailLogFilePrefix());

		try {
			for (IImportProcess comp : components) {
				try {
					comp.open();
					comp.doImport();
				} catch (DeploymentException | IOException e) {
					oLog.error("Error during import", e);
					// The first failing component aborts the rest, and the exception carries the
					// overall log as it stood at that point.
					throw new DeploymentException("Error Occurred During Import: " + e.getMessage(), e, new DeployLogProgress(logManager.getOverallLog()));
				}
			}
		} finally {
			// Components and any outer archive are closed before detail logging ends.
			close();
			logManager.endDetailLogging();
		}
		return new DeployLogProgress(logManager.getOverallLog());
	}

	void addComponent(IImportProcess aComponent) {
		this.components.add(aComponent);
	}

	/**
	 * Options reach only components already in the list; addComponent does not apply them, which
	 * is why the Builder calls this after all withComponent calls.
	 */
	void setOptions(IImportOptions options) {
		this.options = options;
		for (IImportProcess comp : this.components) {
			comp.setOptions(options);
		}
	}

	void setLogManager(LogManager logManager) {
		this.logManager = logManager;
	}

	void setOuterArchiveCloser(OuterArchiveCloser archiveCloser) {
		this.archiveCloser = archiveCloser;
	}

	LogManager getLogManager() {
		return logManager;
	}

	@Override
	public void close() {
		// archiveCloser is null unless the Builder was given one through withArchiveCloser.
		if (archiveCloser != null) {
			closeProcessesAndOuterArchive();
		} else {
			closeProcesses();
		}
	}

	private void closeProcessesAndOuterArchive() {
		// Locks the shared closer, which OuterArchiveCloser.close also locks on, so closing the
		// components and then the outer archive runs as one step with respect to other users of
		// the same closer.
		synchronized (archiveCloser) {
			closeProcesses();
			archiveCloser.closeIfNotDeferred();
		}
	}

	private void closeProcesses() {
		for (IImportProcess comp : this.components) {
			// A failure closing one component is logged and does not stop the remaining components
			// from being closed.
			try {
				comp.close();
			} catch (Exception e) {
				oLog.error("Unable to close component after import", e);
			}
		}
	}

	@Override
	public ImportOptions getImportOptions() {
		return options;
	}

	/**
	 * Marks the overall log as failed, records the fatal error and notifies the log manager.
	 * 
	 * @param msg
	 */
	@Override
	public void logFatalError(String msg) {
		// db stays null when the thread has no ThreadContainer and is passed to the log as null.
		Database db = null;
		// Without a ThreadContainer no database is available
		if (ThreadContainer.get() != null)
			db = ThreadContainer.get().getDatabase();

		BundleLog log = logManager.getOverallLog();
		log.setOperationalStatus("failed");
		log.logFatalError(db, msg);

		logManager.notify(new DeployLogProgress(log));
	}

	public static class Builder {
		/**
		 * Each Builder wraps a single instance, so calling build more than once returns that same
		 * object.
		 */
		private ImportProcessManagerImpl impl = new ImportProcessManagerImpl();
		private IImportOptions options = null;
		private LogManager logManager = new DefaultLogManager();
		private OuterArchiveCloser archiveCloser = null;

		public Builder withComponent(IImportProcess component) {
			impl.addComponent(component);

			return this;
		}

		public ImportProcessManagerImpl build() {
			if (options == null) throw new IllegalStateException("withOptions was not called");

			impl.setOptions(options);
			impl.setLogManager(logManager);
			impl.setOuterArchiveCloser(archiveCloser);
			return impl;
		}

		public Builder withOptions(IImportOptions options) {
			this.options = options;
			return this;
		}

		public Builder withLogManager(LogManager logManager) {
			this.logManager = logManager;
			return this;
		}

		public Builder withArchiveCloser(OuterArchiveCloser archiveCloser) {
			this.archiveCloser = archiveCloser;
			return this;
		}
	}
}
