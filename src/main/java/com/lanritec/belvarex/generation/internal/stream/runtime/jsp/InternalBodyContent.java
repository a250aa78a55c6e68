package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A JSP BodyContent that builds to a StringBuilder.
 */
class InternalBodyContent extends BodyContent {
	private static final @SuppressWarnings("unused")
	String VERSION = ModuleVersion.register("$Id: InternalBodyContent.java 39186 2012-11-12 22:29:46Z KurtKlinzing $");

	/**
	 * The system line separator, written by newLine().
	 */
	private final static String oNewLine = System.getProperty("line.separator");
	private static final int WRITE_BUFFER_SIZE = 4096;

	/**
	 * The buffer that receives everything written to this body content.
	 */
	private StringBuilder mBuffer;

	/**
	 * Passes along the "enclosing" aWriter to BodyContent, and uses aBuffer to build upon.
	 * @param aWriter The writer outside of us.
	 * @param aBuffer The StringBuilder upon which we will write.
	 */
	public InternalBodyContent(JspWriter aWriter, StringBuilder aBuffer) {
		// The enclosing writer goes to BodyContent, so getEnclosingWriter returns it. Output
		// written here still lands only in aBuffer.
		super(aWriter);
		// The builder is used as given and not copied. Writes here show up at once to anyone else
		// holding the same StringBuilder.
		mBuffer = aBuffer;
	}

	/**
	 * Get the Reader for this object
	 */
	public Reader getReader() {
		// The reader works on a snapshot taken now. Later writes to the buffer are not seen
		// through it.
		return new StringReader(mBuffer.toString());
	}

	public String getString() {
		return mBuffer.toString();
	}

	/**
	 * Copies the buffered content to the given writer, in chunks.
	 * @param aWriter the Writer to .write over
	 * @throws IOException if writing fails
	 */
	public void writeOut(Writer aWriter) throws IOException {
		// The transfer array comes from a shared pool. Because release only runs after the loop,
		// an IOException from the target writer skips it.
		char[] cXferBuffer = CharArrayFactory.acquire(WRITE_BUFFER_SIZE);
		int nAtPosition = 0;
		int nLength = mBuffer.length();
		int nReadLength;
		// The loop copies at most WRITE_BUFFER_SIZE chars per pass. For example, 10000 chars go
		// out as 4096, 4096 and 1808. An empty buffer writes nothing.
		while (nAtPosition != nLength) {
			if (nLength - nAtPosition > WRITE_BUFFER_SIZE) {
				nReadLength = WRITE_BUFFER_SIZE;
			} else {
				nReadLength = nLength - nAtPosition;
			}
			// Only the first nReadLength slots of the pooled array are filled, so slots left from
			// an earlier use are never written out.
			mBuffer.getChars(nAtPosition, nAtPosition + nReadLength, cXferBuffer, 0);
			aWriter.write(cXferBuffer, 0, nReadLength);
			nAtPosition += nReadLength;
		}
		CharArrayFactory.release(cXferBuffer);
	}

	// //////////////////////////////////////////////////
	// OVERRIDDEN METHODS
	// //////////////////////////////////////////////////
	/**
	 * Write a line separator. The line separator string is defined by the system property line.separator, and is not necessarily a
	 * single newline ('\n') character.
	 * @throws IOException
	 */
	public void newLine() throws IOException {
		write(oNewLine);
	}

	/**
	 * Print a boolean value.
	 * @param aValue The boolean to be printed
	 */
	public void print(boolean aValue) throws IOException {
		if (aValue) {
			write(Boolean.TRUE.toString());
		} else {
			write(Boolean.FALSE.toString());
		}
	}

	/**
	 * Print a character.
	 * @param aChar The char to be printed
	 */
	public void print(char aChar) throws IOException {
		write(aChar);
	}

	/**
	 * Print an integer.
	 * @param aInt The int to be printed
	 */
	public void print(int aInt) throws IOException {
		write(Integer.toString(aInt));
	}

	/**
	 * Print a long integer.
	 * @param aLong The long to be printed
	 */
	public void print(long aLong) throws IOException {
		write(Long.toString(aLong));
	}

	/**
	 * Print a float value.
	 * @param aFloat The float to be printed
	 */
	public void print(float aFloat) throws IOException {
		write(Float.toString(aFloat));
	}

	/**
	 * Print a double-precision floating-point number.
	 * @param aDouble The double to be printed
	 */
	public void print(double aDouble) throws IOException {
		write(Double.toString(aDouble));
	}

	/**
	 * Print an array of characters.
	 * @param aCharArray The array of chars to be printed
	 */
	public void print(char aCharArray[]) throws IOException {
		write(aCharArray);
	}

	/**
	 * Print a String.
	 * @param aString The String to be printed
	 */
	public void print(String aString) throws IOException {
		// A null aString prints the "null" string.
		write(String.valueOf(aString));
	}

	/**
	 * Print an object, using its toString() value.
	 * @param aObject The Object to be printed
	 */
	public void print(Object aObject) throws IOException {
		// A null aObject prints the "null" string.
		write(String.valueOf(aObject));
	}

	/**
	 * Terminate the current line by writing the line separator string. The line separator string is defined by the system property
	 * line.separator, and is not necessarily a single newline ('\n') character.
	 * @throws IOException If an I/O error occurs
	 */
	public void println() throws IOException {
		newLine();
	}

	/**
	 * Print a boolean value and then terminate the line. This method behaves as though it invokes print(boolean) and then println().
	 * @param aBoolean The boolean to be printed
	 */
	public void println(boolean aBoolean) throws IOException {
		print(aBoolean);
		newLine();
	}

	/**
	 * Print a character and then terminate the line. This method behaves as though it invokes print(char) and then println().
	 * @param aChar The char to be printed.
	 */
	public void println(char aChar) throws IOException {
		print(aChar);
		newLine();
	}

	/**
	 * Print an integer and then terminate the line. This method behaves as though it invokes print(int) and then println().
	 * @param aInt The int to be printed.
	 */
	public void println(int aInt) throws IOException {
		print(aInt);
		newLine();
	}

	/**
	 * Print a long and then terminate the line. This method behaves as though it invokes print(long) and then println().
	 * @param aLong The long to be printed.
	 */
	public void println(long aLong) throws IOException {
		print(aLong);
		newLine();
	}

	/**
	 * Print a float and then terminate the line. This method behaves as though it invokes print(float) and then println().
	 * @param aFloat The float to be printed.
	 */
	public void println(float aFloat) throws IOException {
		print(aFloat);
		newLine();
	}

	/**
	 * Print a double and then terminate the line. This method behaves as though it invokes print(double) and then println().
	 * @param aDouble The double to be printed.
	 */
	public void println(double aDouble) throws IOException {
		print(aDouble);
		newLine();
	}

	/**
	 * Print an array of characters and then terminate the line. This method behaves as though it invokes print(char[]) and then
	 * println().
	 * @param aCharArray An array of chars to print.
	 */
	public void println(char aCharArray[]) throws IOException {
		print(aCharArray);
		newLine();
	}

	/**
	 * Print a String and then terminate the line. This method behaves as though it invokes print(String) and then println().
	 * @param aString The String to be printed.
	 */
	public void println(String aString) throws IOException {
		print(aString);
		newLine();
	}

	/**
	 * Print an Object and then terminate the line. This method behaves as though it invokes print(Object) and then println().
	 * @param aObject The Object to be printed.
	 */
	public void println(Object aObject) throws IOException {
		print(aObject);
		newLine();
	}

	/**
	 * Clear the contents of the buffer
	 */
	public void clear() throws IOException {
		// Setting the length to 1 and then to 0 empties the buffer. The StringBuilder is kept, so
		// its capacity stays as it was.
		mBuffer.setLength(1);
		mBuffer.setLength(0);
	}

	/**
	 * Clear the contents of the buffer
	 */
	public void clearBuffer() throws IOException {
		clear();
	}

	/**
	 * Does nothing.
	 */
	public void close() throws IOException {
	}

	/**
	 * Returns the unused capacity of the underlying buffer.
	 */
	public int getRemaining() {
		// This is StringBuilder capacity minus length, not a fixed limit. An append past the
		// capacity grows the builder and never fails.
		return mBuffer.capacity() - mBuffer.length();
	}

	/**
	 * Normal write method
	 * @param aBuffer char array to write
	 * @param aOffset where to start
	 * @param aLength how much to write
	 */
	public void write(char[] aBuffer, int aOffset, int aLength) throws IOException {
		// Every write and print overload ends up appending to mBuffer, so there is no flushing and
		// no overflow to handle.
		mBuffer.append(aBuffer, aOffset, aLength);
	}
}
