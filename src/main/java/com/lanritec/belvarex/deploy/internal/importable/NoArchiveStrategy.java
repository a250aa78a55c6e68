package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Importable;

import java.io.File;
import java.util.Optional;

/**
 * A {@link FileStrategy} that only knows the archive path and never provides an {@link Importable}.
 */
public class NoArchiveStrategy<T extends Importable> implements FileStrategy<T> {

	private static final long serialVersionUID = 3670553376181202193L;

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(NoArchiveStrategy.class);

	private String archivePath;

	public NoArchiveStrategy(String archivePath) {
		this.archivePath = archivePath;
	}

	@Override
	public void open() {
		// no-op
	}

	@Override
	public Optional<T> getImportable() {
		// this strategy never has an Importable
		return Optional.empty();
	}

	@Override
	public void close() {
		// no-op
	}

	@Override
	public String getFileName() {
		// Only the last path element is returned, for example "dir/app.zip" gives "app.zip".
		return new File(archivePath).getName();
	}

	@Override
	public String getFilePath() {
		return archivePath;
	}
}
