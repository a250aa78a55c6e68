/*
 * Stores, reads and deletes source files kept in the same directory as a given path. storeSource
 * returns the bare file name it wrote, and readSource and deleteSource resolve that name against
 * the parent directory of the path.
 */
package com.lanritec.belvarex.data.internal.clipboard.sourcehandler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.sourceresolver.SourceResolver;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSourceResolver implements SourceResolver
{
	private static final String VERSION = ModuleVersion.register(
    "$Id$"
    );
	
	protected final FileSystem fileSystem;
	protected final Path path;
	
	public FileSourceResolver(Path path)
	{
		this(path, FileSystems.getDefault());
	}
	
	public FileSourceResolver(Path path, FileSystem fileSystem)
	{
		this.path = path;
		this.fileSystem = fileSystem;
	}
	
	/**
	 * Swaps the extension of path for fileExt. For /rules/page.xml and css it writes
	 * /rules/page.css and returns page.css. A path without a dot makes lastIndexOf return -1, and
	 * substring then throws.
	 */
	@Override
	public String storeSource(String fileExt, byte[] bytes) throws IOException
	{
		// create a new file here
		Path sPath = fileSystem.getPath(path.toString().substring(0, path.toString().lastIndexOf('.')) + "." + fileExt);
		Files.write(sPath, bytes);
		return sPath.getFileName().toString();
	}

	@Override
	public byte[] readSource(String fileId) throws IOException
	{
		Path fPath = fileSystem.getPath(path.getParent().toString(), fileId);
		return Files.readAllBytes(fPath);
	}
	
	@Override
	public void deleteSource(String fileName) throws IOException
	{
		Files.delete(path.getParent().resolve(fileName));
	}
}
