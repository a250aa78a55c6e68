/*
 * Implements FileStrategy by lazily loading an importable from an archive file, using the data
 * model and the property file from the rule options. open creates the importable only once,
 * getImportable requires a prior open, and close finishes and drops the importable so a later open
 * loads it again.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.IOException;
import java.util.Optional;

public class ImportableStrategy<T extends Importable> implements FileStrategy<T> {
	
	private static final long serialVersionUID = 5435502005947807246L;

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * A null value means not open; open, getImportable and close all rely on it.
	 */
	T importable = null;

	private final ImportableStrategyDataModel<T> model;
	
	protected IFileHolder archiveFile;
	private final IImportOptions options;

	public ImportableStrategy(PRFile archiveFile, IImportOptions options, ImportableStrategyDataModel<T> model) {
		this(new PRFileHolder(archiveFile), options, model);
	}

	public ImportableStrategy(IFileHolder archiveFile, IImportOptions options, ImportableStrategyDataModel<T> model) {
		this.archiveFile = archiveFile;
		this.model = model;
		this.options = options;
	}

	@Override
	public void open() throws IOException {
		// Calling open again while an importable is loaded does nothing.
		if (importable != null) return;

		try {
			importable = model.getArchiveImportable(archiveFile, options.getRuleOptions().getPropFile());
		} catch (InvalidStreamError e) {
			// The stream error is wrapped so that callers only have to handle the IOException that
			// open declares.
			throw new IOException(e);
		}
	}

	@Override
	public Optional<T> getImportable() {
		if (importable == null) throw new IllegalStateException("getImportable called before open");

		return Optional.of(importable);
	}

	@Override
	public void close() {
		PRIOUtils.finish(importable);
		// After this, getImportable throws until open is called again.
		importable = null;
	}

	@Override
	public String getFileName() {
		return archiveFile.getName();
	}

	@Override
	public String getFilePath() {
		return archiveFile.getAbsolutePath();
	}
}
