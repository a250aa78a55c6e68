/*
 * Base for file objects whose content is not held in the object but fetched on demand from a
 * classpath element by lookup name. openInputStream wraps the bytes that getByteContent obtains
 * from that element. When no element is set, or the element returns null, reading throws
 * UnsupportedOperationException.
 */
package com.lanritec.jsr199;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

/**
This common abstract base class contains extra information supporting
findability: the classpath element and the name used to look up the content.

@see javax.tools.SimpleJavaFileObject
@see javax.tools.JavaFileObject

*/
public abstract class Jsr199JavaFileBase extends SimpleJavaFileObject 
{
  static private final String VERSION = ModuleVersion.register("$Id: Jsr199JavaFileBase.java 103050 2014-09-01 22:02:35Z DevUserTwo $");

	static private final LogHelper oLog = new LogHelper(Jsr199JavaFileBase.class);

	private final Jsr199ClasspathElement mLookupElement;

	final String mLookupName;

	public Jsr199JavaFileBase(
		URI aURI, JavaFileObject.Kind aKind,
		Jsr199ClasspathElement aSourceElement, String aSourceLookupName ) {
		super(aURI,aKind);
		mLookupElement = aSourceElement;
		mLookupName = aSourceLookupName;
	}

	/**
	 * The bytes are fetched anew on each call. A null result, such as for a name the element
	 * cannot find, becomes UnsupportedOperationException rather than an empty stream.
	 */
	public InputStream openInputStream() throws IOException {
		byte[] bytes = getByteContent();
		if( bytes != null ) {
			return new ByteArrayInputStream(bytes);
		} 
		else {
			throw new UnsupportedOperationException();
		}
  }

	protected byte[] getByteContent() {
		if( mLookupElement != null ) {
			return mLookupElement.getByteContent(mLookupName);
		} 
		else {
		  throw new UnsupportedOperationException();
		}
	}

}
