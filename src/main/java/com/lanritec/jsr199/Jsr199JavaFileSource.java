package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.net.URI;

import javax.tools.JavaFileObject;

/**
 * A memory-resident version of javax.tools.JavaFileObject
 */
public class Jsr199JavaFileSource extends Jsr199JavaFileBase {
	private static final String VERSION = ModuleVersion.register("$Id: Jsr199JavaFileSource.java 103050 2014-09-01 22:02:35Z JordanBlake $");

	private static final LogHelper oLog = new LogHelper(Jsr199JavaFileSource.class);

	/** The Java source provided to the compiler */
	private final String mCharContent;

	/**
	 * Construct a file to provide Java source to the compiler.
	 * @param aURI the location of the file
	 * @param aContent the contents of the file
	 */
	public Jsr199JavaFileSource(URI aURI, String aContent) {
		// Source files hold text only and have no byte form.
		super(aURI, JavaFileObject.Kind.SOURCE, null, null);
		mCharContent = aContent;
	}

	@Override
	public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
		return mCharContent;
	}

	@Override
	protected byte[] getByteContent() {
		// Source content is given only as characters by getCharContent.
		return null;
	}
}
