/*
 * Assembles a generated perform() method for an extract rule. At assembly time it parses the
 * definition's extract tree against the database into a map of output data and wraps that map,
 * with the database name, in an ExtractInfo. The ExtractInfo is then serialized with Java object
 * streams, Base64-encoded and written into the generated class as a string literal. A generated
 * static initializer decodes it once when that class loads, and perform() passes it with the step
 * page to pega.extractWorkObject. methodHeader opens perform, methodBody writes the support
 * members and the single body line, and methodFinish closes perform and adds the imports the
 * generated code needs.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.extract.OutputData;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class RuleAdminExtractAssembler extends AnnotatedAssemblerSkeleton
{
  public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register
    ("$Id: RuleAdminExtractAssembler.java 0 2019-10-10 14:59:01Z - $");

  /* ******************************************************************

  RuleAdminExtractAssembler
  Entry: aFUA: the enclosing assembler
  ********************************************************************/
  public RuleAdminExtractAssembler ( FirstUseAssembler aFUA )
  {
    // The cast assumes the enclosing assembler is also an Assembler; anything else fails here with
    // a ClassCastException.
    super( ( Assembler )aFUA );
  } // Constructor

  @Override
  public String getInterfaceName()
  {
    return "Activity, FUASupport";
  } // getInterfaceName

  @Override
  public String getPagesAndClassesName()
  {
    return null;
  } // getPagesAndClassesName

  @Override
  public String getConstructorBody()
  {
    return null;
  } // getConstructorBody

  @Override
  public String getLocalParametersName()
  {
    return null;
  } // getLocalParametersName

  @Override
  public String getParametersName()
  {
    // Unlike the other name getters, which return null, this one names a parameters property.
    return ".pyParameters";
  } // getParametersName

  @Override
  public void methodHeader()
  {
    // The brace opened here is closed by methodFinish.
    emitln( "public void perform() {" );
  } // methodHeader

  @Override
  public void methodBody( int aNumberOfCircumstances )
  {
    // Build the extract information from the definition and serialize it into the generated class
    ClipboardPage extractPage = getDefinition();
    String databaseName = extractPage.getString( "pyDatabaseName" );
    // The database is cast to EngineDatabase for parsing, so a database of another type fails with
    // a ClassCastException.
    Map<String, OutputData> outputMap = PREngineProvider.getData().parseExtractTree( extractPage,
      ( EngineDatabase )getDatabase() );
    ExtractInfo extractInfo = new ExtractInfo( databaseName, outputMap );
    String encodedObject = null;
    try
    {
      encodedObject = encode( extractInfo );
    }
    catch ( IOException ioe )
    {
      // A serialization failure is rethrown as an unchecked exception, which stops assembly of
      // this rule.
      throw new PRRuntimeException( "Cannot encode the ExtractInfo object", ioe );
    }

    // The lines up to restoreFocus declare a static field, a static method and a static block,
    // which Java does not allow inside a method body. They therefore go to the support section
    // instead of perform.
    focusOnSupport();
    emitln( "private static ExtractInfo extractInfo = null;\n" );

    // A helper method to decode the String to the ExtractInfo object
    emitln( "private static Object decode(String encodedString) throws IOException, ClassNotFoundException {" );
    // This reverses encode: Base64 text to bytes, then bytes to an object through an
    // ObjectInputStream.
    emitln( "    byte[] data = Base64Util.decodeToByteArray(encodedString);" );
    emitln( "    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));" );
    emitln( "    Object obj = (ExtractInfo) ois.readObject();" );
    emitln( "    ois.close();" );
    emitln( "    return obj;" );
    emitln( "}\n" );

    // A static block to deserialize the encoded String into ExtractInfo
    emitln( "static {" );
    // The encoded ExtractInfo is embedded as a literal, so it is decoded once per class load
    // rather than on each perform call.
    emitln( "    String encodedString = \"" + encodedObject + "\";" );
    emitln( "    try {" );
    emitln( "        extractInfo = (ExtractInfo) decode(encodedString);" );
    emitln( "    }" );
    emitln( "    catch(Exception e) {" );
    // An unchecked exception thrown from a static initializer reaches callers as an
    // ExceptionInInitializerError when the class loads.
    emitln( "        throw new PRRuntimeException(\"Cannot decode to ExtractInfo object\", e);" );
    emitln( "    }" );
    emitln( "}\n" );

    restoreFocus();

    // This is the only statement of perform; it relies on the static field that the initializer
    // has filled.
    emitln( "    pega.extractWorkObject(tools.getStepPage(), extractInfo);" );

  } // methodBody

  @Override
  public void methodFinish()
  {
    emitln( "}" ); // end perform

    // Init and destroy are generated only after perform has been closed.
    generateInit();
    generateDestroy();

    // The generated decode helper uses ByteArrayInputStream, IOException and ObjectInputStream, so
    // these must be imported.
    addImport( "java.io.ByteArrayInputStream" );
    addImport( "java.io.IOException" );
    addImport( "java.io.ObjectInputStream" );
    addImport( "java.util.Map" );
    addImport( "java.util.Set" );
    addImport( "java.util.HashMap" );
    addImport( "java.util.HashSet" );

    addImport( "com.lanritec.belvarex.priv.extract.ExtractInfo" );

  } // methodFinish

  @Override
  public String getDefinedPrimaryPageClass()
  {
    String primaryClass = getDefinition().getStringIfPresent( "pyClassName" );
    // When pyClassName is absent, the primary page class falls back to "@baseclass".
    return ( primaryClass == null ? "@baseclass" : primaryClass );
  } // getDefinedPrimaryPageClass

  /* ******************************************************************
   * Encodes the passed Serializable object as a String
   * ******************************************************************/
  private String encode( Serializable obj ) throws IOException
  {
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream( boas );
    oos.writeObject( obj );
    // Closing the stream flushes its buffered data, which must happen before toByteArray or the
    // encoded bytes would be incomplete.
    oos.close();
    return Base64Util.encodeToString( boas.toByteArray(), false ); // use non-urlsafe
  } // encode

} // RuleAdminExtractAssembler
