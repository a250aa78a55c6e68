/*
 * Wraps a servlet output stream and passes each write, print, println, close, isReady and
 * setWriteListener call straight to it. Only flush adds behavior: it first writes a short script
 * that scrolls the browser window down 100 pixels, then flushes. A page that streams output in
 * pieces therefore keeps its newest lines in view after each flush. The wrapped stream is set once
 * in the constructor and never replaced.
 */
package com.lanritec.belvarex.util;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class WebOutputStreamWrapper extends javax.servlet.ServletOutputStream
{
    //~ Constants -----------------------------------------------------------------------------
    public static final String VERSION = "$Id: WebOutputStreamWrapper.java 70935 2013-10-09 17:24:50Z SamRivera $";
    
    protected ServletOutputStream  mOS  = null;
    
    /**
     * This is sent on every flush, so a page flushed five times gets five script tags and scrolls
     * 500 pixels in total.
     */
    protected static final String sWebScrollDown = 
    	"<script language='JavaScript'>window.scrollBy(0,100);" + "</script>";

    public WebOutputStreamWrapper(ServletOutputStream pOS)
    {
        mOS = pOS;
    }
    
    public void close() throws IOException
    {
        mOS.close();
    }
    
    public void flush() throws IOException
    {
    	// The script is written before the delegate's flush so it goes out in the same flush as
    	// the data before it. The no-argument getBytes uses the platform default charset.
    	mOS.write(sWebScrollDown.getBytes());
        mOS.flush();
    }

    public void write(byte[] b) throws IOException
    {
        mOS.write(b);
    }

    /**
     * This is an overload taking a byte, not an override of the int-based write, so it is only
     * picked when the caller passes a byte.
     */
    public void write(byte b) throws IOException
    {
    	mOS.write(b);
    }
    
    
    public void print(String s) throws IOException
    {
        mOS.print(s);
    }

    
    public void print(boolean b) throws IOException
    {
        mOS.print(b);
    }

    public void print(char c) throws IOException
    {
        mOS.print(c);
    }

    public void print(int i) throws IOException
    {
        mOS.print(i);
    }

    public void print(long l) throws IOException
    {
        mOS.print(l);
    }

    public void print(float f) throws IOException
    {
        mOS.print(f);
    }

    
    public void print(double d) throws IOException
    {
        mOS.print(d);
    }

    public void println() throws IOException
    {
        mOS.println();
    }

    
    public void println(String s) throws IOException
    {
        mOS.println(s);
    }

    public void println(boolean b) throws IOException
    {
        mOS.println(b);
    }

    public void println(char c) throws IOException
    {
        mOS.println(c);
    }

    public void println(int i) throws IOException
    {
        mOS.println(i);
    }

    public void println(long l) throws IOException
    {
        mOS.println(l);
    }

    public void println(float f) throws IOException
    {
        mOS.println(f);
    }

    
    public void println(double d) throws IOException
    {
        mOS.println(d);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        mOS.write(b, off, len);
    }


	
	public void write(int b)
		throws IOException
	{
		// The cast keeps the low 8 bits, so 0x141 is written as 0x41.
		mOS.write((byte) b);
	}

	/**
	 * Non-blocking output state and the listener both live on the wrapped stream.
	 */
	public boolean isReady()
	{
		return mOS.isReady();
	}

	public void setWriteListener(javax.servlet.WriteListener listener)
	{
		mOS.setWriteListener(listener);
	}

}
