package com.lanritec.belvarex.generation.external.stream.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * This is a specialized writer used for building a stream.
 */
public abstract class StreamBuilderWriter extends Writer { 

	/** CVS version # */
	private static final String VERSION = ModuleVersion.register("$Id: StreamBuilderWriter.java 39186 2012-11-12 22:29:46Z KurtKlinzing $");

    /**
     * Append a String
     * @param s  String to append
     */
    public abstract void append(String s);

    /**
     * Clear the buffer.
     */
    public abstract void discardContent();

    /**
     * Return the content.
     * @return the content
     */
    public abstract String getContent();

    /**
     * Return the buffer.
     * @return the buffer
     */
    public abstract StringBuilder getBuffer();

    /*
     * Returns size of the content buffer
     */
    public abstract int getCurrentSize();    
    
    /**
     * Write an character.
     */
    @Override
	public abstract void write(int iChar);

    /*
     * Sets the PrintWriter
     */
    public abstract void setWriter(PrintWriter oWriter);

    /**
     * Enables/disables non buffered stream builder
     */
    public abstract void setDirectStreaming(boolean oDisableBuffer);
    
    /**
     * Reports the flag set by setDirectStreaming; when it is true, content goes to the PrintWriter
     * instead of building up in the buffer.
     */
    public abstract boolean getDirectStreaming();
    
    /**
     * Returns the buffer capacity, which can differ from getCurrentSize, the length of the content
     * written so far.
     */
    public abstract int getBufferSize();
    
    /**
     * Pushes pending content out through the PrintWriter given to setWriter, so a writer must be
     * set before this is called.
     */
    public abstract void flushToBrowser();
}
