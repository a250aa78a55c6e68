/*
 * Carries a conclusion as a serialized byte array instead of as a live object. setConclusion turns
 * the conclusion into bytes, and each getConclusion call deserializes those bytes into a new
 * instance. Its own serialization writes and reads only the byte array, so moving a wrapper never
 * touches the conclusion's classes until getConclusion is called. reset drops the bytes so the
 * wrapper can be filled again.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ConclusionWrapper implements Serializable {
	public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: ConclusionWrapper.java 0 2019-10-10 14:58:59Z - $");
	private static final LogHelper oLog = new LogHelper(ConclusionWrapper.class);
	private static final long serialVersionUID = 3208573459863846163L;
	private byte[] mSerializedConclusion;

	/**
	 * On an IOException the old bytes are left in place and the failure is logged and rethrown as
	 * the unchecked PRRuntimeException, with the conclusion's class name in the message.
	 */
	public void setConclusion(Conclusion aConclusion) {
		try {
			mSerializedConclusion = StorageStreamCommon.javaObjectToByteArray(aConclusion);
		} catch (IOException e) {
			String className = aConclusion.getClass().getName();
			String message = "IOException caught during serialization of conclusion of class " + className
					+ ".  Message: " + e.getMessage();
			oLog.error(message, e);
			throw new PRRuntimeException(message);
		}
	}

	/**
	 * setConclusion must have been called since the last reset. InvalidClassException and
	 * ClassNotFoundException are logged and produce a null return, while any other IOException
	 * propagates to the caller.
	 */
	Conclusion getConclusion() throws IOException {
		InputStream inputStream = new ByteArrayInputStream(mSerializedConclusion);
		Conclusion conclusion = null;
		try {
			ObjectInputStream objectStream = new ObjectInputStream(inputStream);
			conclusion = (Conclusion) objectStream.readObject();
		} catch (InvalidClassException ex) {
			oLog.error("caught InvalidClassException when deserializing conclusion: " + ex.getMessage());
		} catch (ClassNotFoundException ex) {
			oLog.error("caught exception ClassNotFound when deserializing conclusion: " + ex.getMessage());
		}
		return conclusion;
	}

	void reset() {
		mSerializedConclusion = null;
	}

	/**
	 * Custom serialization hooks; the wire form is just the byte array, written as one object and
	 * read back in the same form.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(mSerializedConclusion);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		mSerializedConclusion = (byte[]) in.readObject();
	}
}
