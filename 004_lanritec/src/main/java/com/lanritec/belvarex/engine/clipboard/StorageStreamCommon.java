/*
 * Reads and writes the byte streams that hold clipboard pages, covering stream formats 4, 5 and 6
 * and accepting the older format 3 signature as format 4. On reading, create inflates a compressed
 * array, identifies the format from its first four signature bytes, and hands the bytes to the
 * matching reader or direct-stream container. On writing, encode resolves DEFAULT through
 * getDefaultStorageVersion, which reads the database/storageversion setting once and caches the
 * result, and then drives the writer for that format. Static tables pool frequent values and field
 * names, and Java-object properties are turned into serialized bytes by two helpers.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.Compress;
import com.lanritec.belvarex.util.collections.StringPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Shared constants and helpers for reading and writing clipboard storage streams.
 */
public class StorageStreamCommon {

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Software Inc.";
  /**
   * The Class passed to LogHelper is loaded by classForName on first use and stored in
   * storageStreamCommonClass; because that field has no initializer of its own, the value set here
   * survives the rest of static initialization.
   */
  private static final LogHelper oLog = new LogHelper(StorageStreamCommon.storageStreamCommonClass == null ? (StorageStreamCommon.storageStreamCommonClass = classForName("com.lanritec.belvarex.engine.clipboard.StorageStreamCommon")) : StorageStreamCommon.storageStreamCommonClass);

  /**
   * Starts as DEFAULT ('D'), so the first getDefaultStorageVersion call reads the setting and
   * replaces this with '4', '5' or '6'.
   */
  private static char mDefaultStorageVersion = 'D';

  /**
   * Both flags are read from Settings once, when the class loads, so a later change to either
   * setting has no effect until the class is loaded again.
   */
  static final boolean gDisableReferenceProperties = Settings.getAsBoolean("Compatibility/DisableReferenceProperties", false);
  static final boolean gStreamReferenceProperties = Settings.getAsBoolean("Compatibility/StreamReferenceProperties", true);

  /**
   * Sort flag used by the one-argument encode overload, so by default properties are written in
   * whatever order the writer finds them.
   */
  private static final boolean SORT_DEFAULT = false;

  /**
   * Registers this class's revision string with ModuleVersion when the class loads and keeps the
   * returned value.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id: StorageStreamCommon.java,v 1.33 2007/03/26 14:34:20 jdoe Exp $");

//============================================================================
  /** Stream Version 4 */
  public static final char VERSION4 = '4';
  /** Stream Version 5 */
  public static final char VERSION5 = '5';
  /** Stream Version 6 */
  public static final char VERSION6 = '6';
  /** Use default stream version, determined by setting database/storageversion */
  public static final char DEFAULT = 'D';

  /**
   * Every SIGNATURE_BYTES array below is exactly this long, and the V4 and V5 readers start
   * reading the data at this offset, just past the signature.
   */
  static final int SIGNATURE_LENGTH = 4; // bytes;
  static final int BYTE_LENGTH = 1; // byte
  static final int INTEGER_LENGTH = 4; // bytes

  /**
   * '!' matches none of '4', '5' or '6', so a stream that getStreamVersion marks with it falls
   * through every branch in create and ends in InvalidStreamError.
   */
  static final char STREAM_MODE_BOGUS = '!';
  static final char VERSION_BOGUS = '!'; // bogus stream version

  static final String sStreamedJavaPageObject    = "pzJavaPageObject";
  static final String sStreamedReferencePropertyString = "pzReferenceString";
  static final String sStreamedReferencePropertyIndex = "pzReferenceParentIndex";
  static final String sStreamedReferencePageNameString = "pzReferencePageNameString";

  public static int gV6StreamsReadCount = 0;
  public static int gV5StreamsReadCount = 0;
  public static int gV4StreamsReadCount = 0;

  // pooled instances of frequently occurring values
  static final HashMap gCommonValues = new HashMap(64);
  // pooled names of common system fields
  static final HashSet gInternFields = new HashSet(64);

  /**
   * Holds the Class for this type once classForName has loaded it, so the lookup in the oLog
   * initializer runs only once.
   */
  static Class storageStreamCommonClass;

  static {
   // Fills gCommonValues with each frequent value mapped to its StringPool instance, so a lookup
   // with any equal string returns that one shared instance.
   gCommonValues.put("", StringPool.add(""));
   gCommonValues.put("Y", StringPool.add("Y"));
   gCommonValues.put("N", StringPool.add("N"));
   gCommonValues.put("0", StringPool.add("0"));
   gCommonValues.put("1", StringPool.add("1"));
   gCommonValues.put("2", StringPool.add("2"));
   gCommonValues.put("3", StringPool.add("3"));
   gCommonValues.put("4", StringPool.add("4"));
   gCommonValues.put("5", StringPool.add("5"));
   gCommonValues.put("6", StringPool.add("6"));
   gCommonValues.put("7", StringPool.add("7"));
   gCommonValues.put("8", StringPool.add("8"));
   gCommonValues.put("9", StringPool.add("9"));
   gCommonValues.put("10", StringPool.add("10"));
   gCommonValues.put("Yes", StringPool.add("Yes"));
   gCommonValues.put("No", StringPool.add("No"));
   gCommonValues.put("true", StringPool.add("true"));
   gCommonValues.put("false", StringPool.add("false"));
   gCommonValues.put("Final", StringPool.add("Final"));
   gCommonValues.put("Blocked", StringPool.add("Blocked"));
   gCommonValues.put("Internal", StringPool.add("Internal"));
   gCommonValues.put("Text", StringPool.add("Text"));
   gCommonValues.put("Identifier", StringPool.add("Identifier"));
   gCommonValues.put("Id String", StringPool.add("Id String"));
   gCommonValues.put("Password", StringPool.add("Password"));
   gCommonValues.put("TextEncrypted", StringPool.add("TextEncrypted"));
   gCommonValues.put("DateTime", StringPool.add("DateTime"));
   gCommonValues.put("Date", StringPool.add("Date"));
   gCommonValues.put("TimeOfDay", StringPool.add("TimeOfDay"));
   gCommonValues.put("TrueFalse", StringPool.add("TrueFalse"));
   gCommonValues.put("YesOrNo", StringPool.add("YesOrNo"));
   gCommonValues.put("Number", StringPool.add("Number"));
   gCommonValues.put("Decimal", StringPool.add("Decimal"));
   gCommonValues.put("Double", StringPool.add("Double"));
   gCommonValues.put("Integer", StringPool.add("Integer"));
   gCommonValues.put("Amount", StringPool.add("Amount"));
   gCommonValues.put("String", StringPool.add("String"));
   gCommonValues.put("StringList", StringPool.add("StringList"));
   gCommonValues.put("StringGroup", StringPool.add("StringGroup"));
   gCommonValues.put("Page", StringPool.add("Page"));
   gCommonValues.put("PageList", StringPool.add("PageList"));
   gCommonValues.put("PageGroup", StringPool.add("PageGroup"));
   gCommonValues.put("JavaObject", StringPool.add("JavaObject"));
   gCommonValues.put("JavaObjectList", StringPool.add("JavaObjectList"));
   gCommonValues.put("JavaObjectGroup", StringPool.add("JavaObjectGroup"));
   gCommonValues.put("JavaProperty", StringPool.add("JavaProperty"));
   gCommonValues.put("JavaPropertyList", StringPool.add("JavaPropertyList"));
   // Fills gInternFields with the pooled instances of common system field names; the set holds
   // only these names, each as returned by StringPool.add.
   gInternFields.add(StringPool.add("pxObjClass"));
   gInternFields.add(StringPool.add("pyClassName"));
   gInternFields.add(StringPool.add("pxCreateSystemID"));
   gInternFields.add(StringPool.add("pxMoveFromSystemID"));
   gInternFields.add(StringPool.add("pxOriginalCreateSystemID"));
   gInternFields.add(StringPool.add("pxUpdateSystemID"));
   gInternFields.add(StringPool.add("pxRuleSet"));
   gInternFields.add(StringPool.add("pxRuleSetVersion"));
   gInternFields.add(StringPool.add("pyRuleSet"));
   gInternFields.add(StringPool.add("pyRuleSetVersion"));
   gInternFields.add(StringPool.add("pxMoveOriginalRuleSet"));
   gInternFields.add(StringPool.add("pxMoveOriginalRuleSetVersion"));
   gInternFields.add(StringPool.add("pxOriginalCreateOperator"));
   gInternFields.add(StringPool.add("pxOriginalCreateOpName"));
   gInternFields.add(StringPool.add("pxUpdateOperator"));
   gInternFields.add(StringPool.add("pxUpdateOpName"));
   gInternFields.add(StringPool.add("pxCreateOperator"));
   gInternFields.add(StringPool.add("pxCreateOpName"));
   gInternFields.add(StringPool.add("pxMoveImportOperId"));
   gInternFields.add(StringPool.add("pxMoveImportOperName"));
   gInternFields.add(StringPool.add("pzStatus"));
  }

//============================================================================
  /**
   * Returns true if the current character/byte represents a String representation of the property's value.
   */
  static boolean isStringMode(char aVersion, char aMode) {
   // Only VERSION5 uses the Version5 code 's'; any other version, including '6' or an unknown one,
   // is compared against the Version4 code 'S'.
   switch (aVersion) {
   case StorageStreamCommon.VERSION5:
     return aMode==StorageStreamCommon.Version5.STREAM_MODE_STRING;

   case StorageStreamCommon.VERSION4:
   default:
     return aMode==StorageStreamCommon.Version4.STREAM_MODE_STRING;
   }
  }
//============================================================================
  /**
   * returns true if the current character/byte represents the stream format
   * for a property with no value.
   * @param aVersion the stream version being processed
   * @param aMode the current character/byte
   * @return
   */
  static boolean isNoValueMode(char aVersion, char aMode) {
   // Same version choice as isStringMode: VERSION5 tests for '?', and every other version tests
   // for the Version4 no-value code, which is a space.
   switch (aVersion) {
   case StorageStreamCommon.VERSION5:
     return aMode==StorageStreamCommon.Version5.STREAM_MODE_NOVALUE;

   case StorageStreamCommon.VERSION4:
   default:
     return aMode==StorageStreamCommon.Version4.STREAM_MODE_NOVALUE;
   }
  }
//============================================================================
  /**
   * Parses the specified aMessageString, by finding strings delimited by new line characters.
   * A List is returned containing these delimited strings.
   * If no strings are found or if the aMessageString is null/empty, null is returned
   */
  public static List parseMessageString(String aMessageString) {
   // The null or empty check comes first because lastChar would be -1 for an empty string.
   if ((aMessageString == null) || aMessageString.length() == 0){
    return null;
   }

   List messageList = null;
   int start = 0;
   int crlf = 0;
   String msg = null;
   int lastChar = aMessageString.length()-1;
   while (true) {
    // Each pass takes the text from start up to the next '\n', or to the end of the string when no
    // '\n' is left. A preceding '\r' is not removed, so it stays at the end of the piece.
    crlf = aMessageString.indexOf('\n', start);
    if (crlf > -1) {
     msg = aMessageString.substring(start, crlf);
    }
    else {
     msg = aMessageString.substring(start);
    }

    // Empty pieces from consecutive or leading newlines are skipped. The list is created only when
    // the first non-empty piece turns up, so input made only of newlines returns null.
    if (msg.length() > 0){
     if (messageList == null) {
      messageList = new ArrayList();
     }

     messageList.add(msg);
    }

    // Stops at the last piece or when the newline is the final character. For example, "a\n\nb\n"
    // gives "a", skips the empty piece between the two newlines, then finds "b" with crlf at index
    // 4, which equals lastChar, and returns ["a","b"].
    if (crlf < 0 || crlf == lastChar) {
     return messageList;
    }

    start = crlf+1;
   }
  }


//============================================================================
  /**
   * Returns the Stream Version to be used for generating database streams
   * unless otherwise specified.
   * If this is {@link #DEFAULT}, the setting for database/storageVersion
   * is read to determine the version to be used.
   */
  public static char getDefaultStorageVersion() {
   // Only a DEFAULT value makes this method read the setting. The answer is cached in
   // mDefaultStorageVersion, so later calls return it directly until
   // setDefaultStorageVersion(DEFAULT) clears it again.
   if (mDefaultStorageVersion == DEFAULT) {
    // A missing setting defaults to "6". The value is lower-cased first, so "UTF-16" and "utf-16"
    // select the same version.
    String versionString = Settings.getSetting("database/storageversion", "6");
    versionString = StringUtils.toLowerCase(null, versionString);

    if (versionString.equals("6")) {
     mDefaultStorageVersion = '6';
    }
    else if (versionString.equals("5") ||
             versionString.equals("unicode") ||
             versionString.equals("utf16") ||
             versionString.equals("utf-16")) {
     mDefaultStorageVersion = '5';
    }
    else if (versionString.equals("4") ||
             versionString.equals("iso8859") ||
             versionString.equals("iso-8859")) {
     mDefaultStorageVersion = '4';
    }
    else {
     // Any unrecognised value, such as "7", is logged and falls back to version 4 rather than
     // failing.
     oLog.warn("unknown BelvaRex XML entry for database/storageVersion '" + versionString + "' ignored; using iso8859 version");
     mDefaultStorageVersion = '4';
    }
   }
   return mDefaultStorageVersion;
  }

//============================================================================
  /**
   * Set database/storageVersion for the VM and any threads
   * in the VM.
   * @param aNewVersion a {@link #VERSION4}, {@link #VERSION5}, {@link #VERSION6}
   *   or {@link #DEFAULT}.
   * @return previous default stream encoding
   */
  public static char setDefaultStorageVersion(char aNewVersion) {
   // Only '6', '5', '4' and 'D' are accepted; anything else throws before the cached value is
   // changed. Passing 'D' makes the next getDefaultStorageVersion call read the setting again.
   switch (aNewVersion) {
   case VERSION6:
   case VERSION5:
   case VERSION4:
   case 'D':
     break;
   default:
    throw new InvalidParameterException("aNewVersion", "StorageStreamCommon", "setDefaultStorageVersion", "unknown version " + aNewVersion);
   }
   // Returns the value held before the change, which may be DEFAULT if no resolved version had
   // been cached yet.
   char oldVersion = mDefaultStorageVersion;
   mDefaultStorageVersion = aNewVersion;
   return oldVersion;
  }
//============================================================================
  /**
   * Store a Java object as a byte array containing the Java Serialized form of the object
   * @param aObject the java object to store
   * @return the byte array containing stream data, or null if the Java object is not serializable
   * @exception IOException if a runtime exception occurs while streaming the data
   */
  public static byte[] javaObjectToByteArray(Object aObject) throws IOException {
   byte[] returnedArray = null;
   // Serializes the whole object graph into memory. A non-serializable object nested inside a
   // serializable one raises NotSerializableException from writeObject, which is a kind of
   // IOException and so leaves this method.
   if (aObject instanceof Serializable) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
    objectStream.writeObject(aObject);
    // Flushing makes ObjectOutputStream push its buffered block data into byteStream before the
    // bytes are copied out.
    objectStream.flush();
    returnedArray = byteStream.toByteArray();
   }
   else {
    String message = null;
    String className = aObject.getClass().getName();

    // A non-serializable top-level object returns null. The warning is built and logged only when
    // warn logging is enabled.
    if (oLog.isWarnEnabled()) {
     message = "Java Object value of class " + className + " is not serializable";
     oLog.warn(message);
    }
   }

   return returnedArray;
  }
//============================================================================
  /**
   * Store a Java object as a byte array containing the Java Serialized form of the object
   * @param aProp the property to store
   * @return the byte array containing stream data, or null if the Java object is not serializable
   */
  public static byte[] javaPropertyToByteArray(ClipboardProperty aProp) {
   // A property whose object value is null yields null without looking up the property definition.
   Object objectValue = aProp.getObjectValue();
   if (objectValue == null) {
    return null;
   }
   // serialize unless the property definition says otherwise
   boolean serializeObject = true;
   // The definition is looked up through the Dictionary. When none is found, serializeObject stays
   // true, so the value is serialized by default.
   ClipboardPage propDef = DictionaryImpl.getDictionary().getPropertyDefinition(aProp);
   byte[] returnedArray = null;

   // When a definition exists, pySerializeJavaObject alone decides, as interpreted by
   // StringUtils.interpretBoolean. A value it reads as false makes the method return null without
   // serializing.
   if (propDef != null) {
    String serializeJavaString = propDef.getString("pySerializeJavaObject");
    serializeObject = StringUtils.interpretBoolean(serializeJavaString);
   }

   if (serializeObject) {
    try {
     // The Serializable test is done here as well, so a non-serializable value is reported with
     // the property reference rather than by the generic warning in javaObjectToByteArray.
     if (objectValue instanceof Serializable) {
      returnedArray = javaObjectToByteArray(objectValue);
     }
     else {
      if (oLog.isWarnEnabled()) {
       oLog.warn("Property not serializable: \"" + aProp.getReference() + "\" Class: \"" + objectValue.getClass().getName() +"\"");
      }
     }
    }
    catch (NotSerializableException nse) {
     // NotSerializableException must be caught before IOException because it is a subclass of it.
     // Here it means some object inside the graph is not serializable; that is only logged, and
     // null is returned.
     if (oLog.isWarnEnabled()) {
      oLog.warn("Property not serializable: \"" + aProp.getReference() + "\" Class: \"" + objectValue.getClass().getName() + "\" Problem class: \"" + nse.getMessage()+"\"");
     }
    }
    catch (IOException e) {
     // Any other IOException during serialization is logged as an error and rethrown unchecked as
     // PRRuntimeException, so callers of this method never see a checked exception.
     String className = objectValue.getClass().getName();
     String message = "IOException caught during serialization of Java Object value of property " + aProp.getReference() + " of class " + className + ".  Message: " + e.getMessage();
     oLog.error(message,e);
     throw new PRRuntimeException(message, e);
    }
   }

   return returnedArray;
  }

//============================================================================
  static Object inputStreamToJavaObject(InputStream aInputStream)
            throws IOException, ClassNotFoundException {

   // The caller must have marked the stream at the start of the serialized data: InputStream.reset
   // returns to that mark, and it throws IOException if the stream does not support marking or was
   // never marked.
   aInputStream.reset();

   // PRObjectInputStream does the deserialization; readObject may throw ClassNotFoundException if
   // the object's class cannot be found.
   ObjectInputStream objectStream = new PRObjectInputStream(aInputStream);
   Object value = objectStream.readObject();
   // Rewinding to the mark again after reading leaves the stream at the start of the data for the
   // caller, whatever readObject consumed.
   aInputStream.reset();
   
   return value;
  }

  /**
   * Create a StorageStream wrapper for the given raw byte array
   * Possibly decompressing the stream if it is compressed.
   * @param bSource The byte array
   * @param aIncrementCounters Increment database reads and bytes in counters.
   *          Set to false only if the calling code takes care of that,
   *          for example because the databases reads are timed separately.
   * @param aThread the current PRThread.  Useuful if available.  If null, the
   *          current thread is taken from the current context.
   * @exception InvalidParameterException
   * @exception InvalidStreamError Thrown if specified byte array does not contain a stream which is in a supported format.
   *
   * @return the new StorageStream
   */
  public static StorageStream create(byte[] bSource, boolean aIncrementCounters, PRThreadImpl aThread)
                                                              throws InvalidParameterException,
                                                              InvalidStreamError
  {
   // Always shares the stream. Use the four-argument form with false when reading the stream will
   // immediately update that same stream.
   return create(bSource, aIncrementCounters, aThread,   true);
  }

  
  /**
   * Create a StorageStream wrapper for the given raw byte array
   * Possibly decompressing the stream if it is compressed.
   * @param bSource The byte array
   * @param aIncrementCounters Increment database reads and bytes in counters.
   *          Set to false only if the calling code takes care of that,
   *          for example because the databases reads are timed separately.
   * @param aThread the current PRThread.  Useuful if available.  If null, the
   *          current thread is taken from the current context.
   * @param aShareStream whether to share the stream, should always be true, except if reading 
   * the given stream will immediately cause an update to the same stream. 
   * @exception InvalidParameterException
   * @exception InvalidStreamError Thrown if specified byte array does not contain a stream which is in a supported format.
   *
   * @return the new StorageStream
   */
  public static StorageStream create(byte[] bSource, boolean aIncrementCounters, PRThreadImpl aThread, boolean aShareStream)
                                                              throws InvalidParameterException,
                                                              InvalidStreamError
  {
   // Only null is rejected here. An empty or too-short array passes and later fails the signature
   // check with InvalidStreamError.
   if (bSource == null) {
    throw new InvalidParameterException("bSource", "StorageStreamCommon", "create(byte [])", "Invalid stream; Supplied byte stream was null");
   }

   // Inflation must happen before the version check, because the signature is looked for in the
   // decompressed bytes.
   bSource = inflateStream(bSource, aIncrementCounters, aThread);

   // Format 3 signatures also come back as VERSION4 here, so they are read by the V4 reader.
   char version = getStreamVersion(bSource);

   if (version == VERSION4) {
    // Readers for formats 4 and 5 skip the four signature bytes by starting at SIGNATURE_LENGTH.
    return PropertyStreamDecoder.V4Reader.create(bSource, SIGNATURE_LENGTH, true);
   }
   else if (version == VERSION5) {
    return PropertyStreamDecoder.V5Reader.create(bSource, SIGNATURE_LENGTH, true);
   }
   else if (version == VERSION6) {
    // For format 6, the global gUseStreamPageAsDefault flag chooses between a stream acquired from
    // UpdateableDirectStreamFactory, which respects aShareStream, and a new DirectStream over the
    // same array, which does not use that flag.
    if (ClipboardPageFactory.gUseStreamPageAsDefault) {
     return new DirectStreamContainer(UpdateableDirectStreamFactory.acquire(bSource, bSource.length, aShareStream));
    } else {
     return new DirectStreamContainer(new DirectStream(bSource, bSource.length));
    }
   }
   else {
    // Reached for VERSION_BOGUS, meaning no known signature matched the first four bytes.
    throw new InvalidStreamError("StorageStreamCommon", "create(byte [])", "Invalid signature found in stream.");
   }
  }

//============================================================================
  /**
   * Decompress the given stream if it is compressed.
   */
  public static byte[] inflateStream(byte[] aStream, boolean aIncrementCounters, PRThreadImpl aThread) {
   // Compressed input goes to Compress.inflate with the counter flag, so the byte counters are not
   // incremented here for it.
   if (Compress.isCompressed(aStream)) {

    aStream = Compress.inflate(aStream, aIncrementCounters, aThread);
   }
   else if (aIncrementCounters) {
    // Uncompressed input is counted here by its full length, only when the caller asked for
    // counting.
    DatabaseImpl.incrementInputByteCounters(aStream.length, aThread);
   }

   return aStream;
  } // inflateStream

//============================================================================
  /**
   * Returns the version of the given stream
   */
  public static char getStreamVersion(byte[] aStream) throws InvalidStreamError {
   // Signatures are tried in order 4, 3, 5, 6. A null array, or one shorter than four bytes,
   // matches none of them and returns VERSION_BOGUS.
   if (compareBytes(aStream, Version4.SIGNATURE_BYTES, SIGNATURE_LENGTH) ||
       compareBytes(aStream, Version3.SIGNATURE_BYTES, SIGNATURE_LENGTH))
   {
    return VERSION4;
   }
   else if (compareBytes(aStream, Version5.SIGNATURE_BYTES, SIGNATURE_LENGTH)) {
    return VERSION5;
   }
   else if (compareBytes(aStream, Version6.SIGNATURE_BYTES, SIGNATURE_LENGTH)) {
    return VERSION6;
   }
   else {
    return VERSION_BOGUS;
   }
  }
//============================================================================
  private static boolean compareBytes(byte[] first, byte[] second, int length) {
   // Two null arrays count as equal; exactly one null never does.
   if (first == null) {
    if (second == null) {
     return true;
    }
    else {
     return false;
    }
   }
   else if (second == null) {
    return false;
   }

   // Both arrays must hold at least length bytes. Otherwise the result is false, even if the
   // shorter array is a prefix of the other.
   if (first.length >= length && second.length >= length) {
    for(int idx = 0; idx < length; ++idx) {
     if(first[idx] != second[idx]) {
      return false;
     }
    }
    return true;
   }

   return false;
  } // compareBytes

//============================================================================
// Stream Encoding

  /**
   * Generate a byte array representing a clipboard page in Database Stream Format
   * using the default storage version.
   * @param cpSource the clipboard page to generate a stream for
   * @return byte array
   */
  public static byte[] encode(ClipboardPage cpSource) {
   // Uses DEFAULT and SORT_DEFAULT, so the version comes from getDefaultStorageVersion and
   // properties are not sorted.
   return encode(cpSource, DEFAULT, SORT_DEFAULT);
  }
  
  /**
   * Generate a byte array representing a clipboard page in Database Stream Format
   * using the default storage version.
   * @param cpSource the clipboard page to generate a stream for
   * @param aSortProperties sort Properties in the encoding.
   *   Use false when writing to stream where you want to reduce effort, as long as the recipient of the 
   *   stream can handle the unsorted properties.     
   * @return byte array
   */
  public static byte[] encode(ClipboardPage cpSource, boolean aSortProperties) {
   return encode(cpSource, DEFAULT, aSortProperties);
  }  
  /**
   * Generate a byte array representing a clipboard page in Database Stream Format
   * using the specified storage version.
   * @param cpSource the clipboard page to generate a stream for
   * @param cVersion the stream encoding to use
   *   If the version is {@link #DEFAULT} then the current default version is used
   * @param aSortProperties sort Properties in the encoding.
   *   Use false when writing to stream where you want to reduce effort, as long as the recipient of the 
   *   stream can handle the unsorted properties.   
   * @return byte array
   */
  public static byte[] encode(ClipboardPage cpSource, char cVersion, boolean aSortProperties) {
   // After this, cVersion is '4', '5' or '6', because getDefaultStorageVersion never returns
   // DEFAULT. So the default branch below is reached only when a caller passes an unknown
   // character.
   if (cVersion == DEFAULT) {
    cVersion = getDefaultStorageVersion();
   }
   switch (cVersion) {
   case StorageStreamCommon.VERSION4: {
    // V4Writer is an inner class, so it is created through the shared
    // PropertyStreamEncoder.pseBase instance. The call order writePage, finalizeStream, getStream,
    // cleanup matters, because the result is taken before cleanup runs.
    PropertyStreamEncoder.V4Writer v4 = PropertyStreamEncoder.pseBase.new V4Writer(aSortProperties);
    v4.writePage(cpSource);
    v4.finalizeStream();
    byte[] result = v4.getStream();
    v4.cleanup();
    return result;
   }
   case StorageStreamCommon.VERSION5: {
    // Same sequence as the version 4 case, using the version 5 writer.
    PropertyStreamEncoder.V5Writer v5 = PropertyStreamEncoder.pseBase.new V5Writer(aSortProperties);
    
    v5.writePage(cpSource);
    v5.finalizeStream();
    byte[] result = v5.getStream();
    v5.cleanup();
    return result;
   }
   case StorageStreamCommon.VERSION6: {
    // Version 6 needs a ClipboardPageAPI; any other ClipboardPage implementation would fail this
    // cast with ClassCastException.
    DirectStream v6 = DirectStreamEncoder.encode((ClipboardPageAPI) cpSource, aSortProperties);
    return v6.getByteArray();
   }
   default:
    // Any version other than '4', '5', '6' or DEFAULT throws InvalidParameterException.
    throw new InvalidParameterException("cVersion", "PropertyStreamEncoder", "encode(ClipboardPage, char)", "Unknown or Unsupported Stream Version");
   }
  }

  
// =========================================================================
// loads a class by name, rethrowing a missing class as NoClassDefFoundError
// =========================================================================
  static Class classForName(String className) {
   // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
   // same message, so this method can be used in a static field initializer.
   try {
    return Class.forName(className);
   }
   catch (ClassNotFoundException notFound) {
    throw new NoClassDefFoundError(notFound.getMessage());
   }
  }

// ======================================================================
/*
Since the various database formats have changed over time, it is
worth having a central .. commented set of constants that refer
to the resp. definitions

*/
  static class Version6 {
    /**
     * The SIGNATURE string and SIGNATURE_BYTES list the same four characters. getStreamVersion
     * compares only the byte array, so the two must be changed together.
     */
    static final String SIGNATURE          = "PR6d";
    static final byte[] SIGNATURE_BYTES =
    {
      (byte) 'P',
      (byte) 'R',
      (byte) '6',
      (byte) 'd'
    };
  }

  /**
   * Version 5 signature; a stream starting with these four bytes is read by the V5 reader.
   */
  static class Version5 {
    static final String SIGNATURE          = "Pr5d";
    static final byte[] SIGNATURE_BYTES =
    {
      (byte) 'P',
      (byte) 'r',
      (byte) '5',
      (byte) 'd'
    };

   /**
    * Single-character codes for the kind of value stored for each property in a version 5 stream;
    * isStringMode and isNoValueMode test against '?' and 's'.
    */
   static final char STREAM_MODE_NOVALUE = '?';
   static final char STREAM_MODE_STRING  = 's'; // string
   static final char STREAM_MODE_STRING_LIST  = 'l'; // string list
   static final char STREAM_MODE_STRING_GROUP  = 'g'; // string group
   static final char STREAM_MODE_PAGE     = 'S'; // page
   static final char STREAM_MODE_PAGE_LIST = 'L'; // page list
   static final char STREAM_MODE_PAGE_GROUP = 'G'; // page group
   static final char STREAM_MODE_JAVAOBJECT = 'J'; // java object
   static final char STREAM_MODE_JAVAOBJECT_LIST = 'o'; // java object list
   static final char STREAM_MODE_JAVAOBJECT_GROUP = 'O'; // java object group

   static final char STREAM_MODE_UNKNOWN_LIST = 'u'; // unknown list

   static final char STREAM_MODE_UNKNOWN_GROUP = 'U'; // unknown group

   /**
    * Page status codes share the character space with the mode codes; 'U' here has a different
    * role from STREAM_MODE_UNKNOWN_GROUP.
    */
   static final char STREAM_PAGE_STATUS_VALID = 'Y';
   static final char STREAM_PAGE_STATUS_INVALID = 'N';
   static final char STREAM_PAGE_STATUS_UNKNOWN = 'U'; // If we encounter a stream that doesn't tell us page status

  
   /** Converts the given stream mode into the property mode
    * (these are the same; any unrecognised mode becomes '?') */
   static char streamMode2PropertyMode(char aStreamMode) {
    // Each known stream mode maps to the same character. The no-value mode '?' reaches the default
    // branch, which also returns '?', so in practice only unrecognised codes are changed.
    switch (aStreamMode) {
      case STREAM_MODE_STRING_LIST:
        return 'l';
      case STREAM_MODE_UNKNOWN_LIST:
          return 'u';
      case STREAM_MODE_PAGE:
        return 'S';
      case STREAM_MODE_PAGE_LIST:
        return 'L';
      case STREAM_MODE_STRING_GROUP:
        return 'g';
      case STREAM_MODE_UNKNOWN_GROUP:
        return 'U';
      case STREAM_MODE_PAGE_GROUP:
        return 'G';
      case STREAM_MODE_JAVAOBJECT:
        return 'J';
      case STREAM_MODE_JAVAOBJECT_LIST:
        return 'o';
      case STREAM_MODE_JAVAOBJECT_GROUP:
        return 'O';
      case STREAM_MODE_STRING:
        return 's';
      default:
        return '?';
    }
   }
  }

  /**
   * Version 4 uses its own single-character codes. Format 3 streams are sent to the V4 reader too,
   * so those streams are read using these codes as well.
   */
  static class Version4 {
    static final String SIGNATURE          = "pR4d";
    static final byte[] SIGNATURE_BYTES =
    {
      (byte) 'p',
      (byte) 'R',
      (byte) '4',
      (byte) 'd'
    };

   /**
    * In version 4 a property with no value is marked by a space character.
    */
   static final char STREAM_MODE_NOVALUE = ' ';
   static final char STREAM_MODE_STRING  = 'S';
   static final char STREAM_MODE_PAGE    = 'P';
   static final char STREAM_MODE_LIST    = 'L';
  }

  /**
   * Only the signature is kept for format 3. getStreamVersion reports a match as VERSION4.
   */
  static class Version3 {
    static final String SIGNATURE          = "Td3C";
    static final byte[] SIGNATURE_BYTES =
    {
      (byte) 'T',
      (byte) 'd',
      (byte) '3',
      (byte) 'C'
    };
  }
}
