/*
 * Implements IFileHolder on top of a java.nio Path that each subclass supplies through getPath.
 * Every method calls getPath again and hands the work to Files or Path, so no file state is cached
 * here. Navigation methods wrap the paths they produce in new NioFileHolder objects, so results
 * are always that concrete type whatever subclass they came from.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public abstract class AbstractNioFileHolder implements IFileHolder {

	private static final long serialVersionUID = 1L;

	private static final String VERSION = ModuleVersion.register("$Id:$");

	protected abstract Path getPath();

	@Override
	public boolean exists() {
		return Files.exists(getPath());
	}

	@Override
	public long length() {
		try {
			return Files.size(getPath());
		} catch (IOException e) {
			// Any IOException, such as a missing file, is turned into 0, so callers cannot tell an
			// empty file from one that could not be read.
			return 0l;
		}
	}

	@Override
	public String getName() {
		return getPath().getFileName().toString();
	}

	@Override
	public String getAbsolutePath() {
		return getPath().toAbsolutePath().toString();
	}

	@Override
	public boolean isDirectory() {
		return Files.isDirectory(getPath());
	}

	@Override
	public InputStream getFileAsStream() throws IOException {
		// The caller owns the returned stream and must close it.
		return Files.newInputStream(getPath());
	}

	@Override
	public OutputStream getOutputStreamToFile() throws IOException {
		// With no open options Files.newOutputStream creates the file or truncates an existing one
		// before writing.
		return Files.newOutputStream(getPath());
	}

	@Override
	public JarFile getJarFile() throws IOException {
		// The JarFile keeps the file open until the caller closes it.
		return new JarFile(getPath().toFile());
	}

	/**
	 * The ZipFile keeps the file open until the caller closes it.
	 */
	@Override
	public ZipFile getZipFile() throws IOException {
		return new ZipFile(getPath().toFile());
	}

	@Override
	public void delete() throws IOException {
		// Files.delete throws instead of returning false, for example when the file is absent or a
		// directory is not empty.
		Files.delete(getPath());
	}

	@Override
	public long lastModified() throws IOException {
		return Files.getLastModifiedTime(getPath()).toMillis();
	}

	@Override
	public boolean isFile() {
		return Files.isRegularFile(getPath());
	}

	@Override
	public boolean isVFS() {
		return false;
	}

	@Override
	public String toString() {
		return getPath().toString();
	}

	@Override
	public IFileHolder getParentFile() {
		// Path.getParent returns null for a path with no parent, and that null is passed to
		// NioFileHolder as it is.
		return new NioFileHolder(getPath().getParent());
	}

	@Override
	public char getSeparatorChar() {
		// Uses the path's own file system separator, for example '/' on Unix-like systems.
		return getPath().getFileSystem().getSeparator().charAt(0);
	}

	@Override
	public IFileHolder resolve(String path) {
		// When the argument is an absolute path, Path.resolve returns that argument's path rather
		// than a child of this one.
		return new NioFileHolder(getPath().resolve(path));
	}

	@Override
	public Stream<IFileHolder> children() throws IOException {
		// Files.list streams directory entries lazily and holds the directory open, so callers
		// should close the returned stream.
		return Files.list(getPath()).map(NioFileHolder::new);
	}

}
