package com.lanritec.belvarex.generation.internal.stream.runtime;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * This class implements an output stream for pure binary streams like images and zips. Each byte is passed on to
 * the stream builder tools.
 */
public class StringOutputStream extends ServletOutputStream
{

    private static final String VERSION = ModuleVersion.register("$Id: StringOutputStream.java 596 2009-10-05 15:57:42Z AuthorB $");
    private static final LogHelper oLog = new LogHelper(StringOutputStream.class);
    
    /**
     * Every byte written to this stream is handed to this object; a null here fails on the first
     * write.
     */
    private IStreamBuilderTools mTools;
    
   /**
     * Constructor.
     * @param aTools The stream builder tools that receive the written bytes.
     */
	public StringOutputStream(IStreamBuilderTools aTools) {
		mTools = aTools;
	}
    
    
	@Override
	public void write(int b) throws IOException {
		// Only the single-byte write is overridden, so array writes reach here one byte at a time
		// through the inherited loop.
		mTools.write(b);
	}

	/**
	 * Each byte goes straight to the stream builder tools, so the stream is always ready.
	 */
	@Override
	public boolean isReady() {
		return true;
	}

	/**
	 * Non-blocking output is not offered: the stream writes synchronously into the tools.
	 */
	@Override
	public void setWriteListener(javax.servlet.WriteListener aListener) {
		throw new IllegalStateException("Non-blocking output is not available for a string output stream");
	}

}
