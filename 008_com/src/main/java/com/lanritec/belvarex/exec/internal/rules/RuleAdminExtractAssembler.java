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

/**
 * Handles the generation of a Rule-Admin-Extract rule.
 *
 */
public class RuleAdminExtractAssembler extends AnnotatedAssemblerSkeleton {

    private static final String VERSION = ModuleVersion.register("$Id: RuleAdminExtractAssembler.java 49632 2013-03-21 18:26:59Z DevUserA $");

    /**
     * Constructor for an assembler.  
     * @param aFUA FirstUseAssembler for this context
     */
    public RuleAdminExtractAssembler(FirstUseAssembler aFUA) {
        super((Assembler) aFUA);
    }

    @Override
    public String getInterfaceName() {
        return "Activity, FUASupport";
    }

    @Override
    public String getPagesAndClassesName() {
        return null;
    }

    @Override
    public String getConstructorBody() {
        return null;   // no constructor body needed
    }

    @Override
    public String getLocalParametersName() {
        return null;
    }

    @Override
    public String getParametersName() {
        return ".pyParameters";
    }

    @Override
    public void methodHeader() {
        emitln("public void perform() {");

    }

    @Override
    public void methodBody(int circumstanceCount) {

        // the rule instance itself
        ClipboardPage extractPage = getDefinition();
        String databaseName = extractPage.getString("pyDatabaseName");

        // build a tree of destinations with a list of classes
        Map<String, OutputData> outputMap = PREngineProvider.getData().parseExtractTree(extractPage, (EngineDatabase) getDatabase());

        ExtractInfo extractInfo = new ExtractInfo(databaseName, outputMap);

        // create a base64 encoding of the extractInfo object
        String encodedObject = null;
        try {
            // The ExtractInfo built at assembly time is serialized into the generated source, so
            // the extract tree is parsed once here and not on every run of the rule.
            encodedObject = encode(extractInfo);
        }
        catch(IOException ioe) {
            // Encoding failure stops assembly with a runtime exception, so no class is generated
            // with a missing extractInfo literal.
            throw new PRRuntimeException("Cannot encode the ExtractInfo object", ioe);
        }

        // Fields, the decode helper and the static block go to the support section; focus is
        // restored before the perform() body so that line lands inside the method opened by
        // methodHeader.
        focusOnSupport();
        // private static ExtractInfo
        emitln("private static ExtractInfo extractInfo = null;\n");

        // The emitted decode helper reverses encode below: Base64 text back to bytes, then Java
        // deserialization; the generated class must see the imports added in methodFinish.
        emitln("private static Object decode(String encodedString) throws IOException, ClassNotFoundException {");
        emitln("    byte[] data = Base64Util.decodeToByteArray(encodedString);");
        emitln("    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));");
        emitln("    Object obj = (ExtractInfo) ois.readObject();");
        emitln("    ois.close();");
        emitln("    return obj;");
        emitln("}\n");

        // The static initializer decodes once per class load; a decode failure makes the generated
        // class fail to initialize.
        emitln("static {");
        // The encoded text is pasted straight into a Java string literal, so encode must produce a
        // single line with no quotes or backslashes.
        emitln("    String encodedString = \"" + encodedObject + "\";");
        emitln("    try {");
        emitln("        extractInfo = (ExtractInfo) decode(encodedString);");
        emitln("    }");
        emitln("    catch(Exception e) {");
        emitln("        throw new PRRuntimeException(\"Cannot decode to ExtractInfo object\", e);");
        emitln("    }");
        emitln("}\n");
        restoreFocus();


        // this is the actual guts of the method that calls PegaAPI's extractWorkObject()
        emitln("    pega.extractWorkObject(tools.getStepPage(), extractInfo);");

    }

    @Override
    public void methodFinish() {
        emitln("}");

         generateInit();

         generateDestroy();

        // These imports serve the emitted decode helper and the deserialized ExtractInfo; dropping
        // one leaves the generated class uncompilable.
        addImport("java.io.ByteArrayInputStream");
        addImport("java.io.IOException");
        addImport("java.io.ObjectInputStream");
        addImport("java.util.Map");
        addImport("java.util.Set");
        addImport("java.util.HashMap");
        addImport("java.util.HashSet");
        addImport("com.lanritec.belvarex.priv.extract.ExtractInfo");
    }

    @Override
    public String getDefinedPrimaryPageClass() {
        
        String primaryClass = getDefinition().getStringIfPresent("pyClassName");

        // if the primary page class is not defined then return the base class name
        if(primaryClass == null) {
            // With no pyClassName on the rule, the primary page falls back to @baseclass.
            primaryClass = "@baseclass";
        }

        return primaryClass;
    }

    /**
     * Take a serializable object and return a string representing the object.
     * 
     * @param obj the actual object to be encoded
     * @return a string representing the given object
     * @throws IOException on IO exceptions
     */
    private String encode(Serializable obj) throws IOException {

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(boas);
        oos.writeObject(obj);
        oos.close();

        // The false argument to Base64Util.encodeToString is the option the emitted literal
        // depends on to stay on one line.
        return Base64Util.encodeToString(boas.toByteArray(), false);

    }
   
    

}
