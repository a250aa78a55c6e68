/*
 * Emits Java source text for a data set operation step into the assembler held in fua, one
 * fragment per method, appended in call order. The fragments share variable names: op, keysBuilder
 * and resultProperty are declared here, while tools, dataSet and results must already be in scope
 * where the code lands. Fragments must therefore be added with declarations before their uses, and
 * each only once per scope, since a second call would declare the same variable again. Every name
 * embedded in the generated code goes through literal, and every key value through valueCode.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.dsm.dnode.api.dataset.operation.ActivityMethodGenerationParameters;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Writes the Java of an activity step that runs a data set operation (DataSet-Execute) into the
 * activity's assembler. The generated code runs in the step's code, where tools is the activity's
 * PublicAPI and dataSet the data set the step runs on. The step's operation page holds the keys to
 * read by (pyKeys: each property or element is a key; a value in double quotes is taken as
 * written, Param.X is the parameter X and any other value is a property of the step page) and the
 * property that receives the records read (pyResultProperty, a page or a page list of the step
 * page).
 */
public class MethodGenerationUtils {

    /**
     * Names of the properties read from the step's operation page.
     */
    static final String KEYS = "pyKeys";
    static final String RESULT_PROPERTY = "pyResultProperty";

    /**
     * Every method appends to this assembler, so the generated code follows the order of the
     * calls.
     */
    private final Assembler fua;

    public MethodGenerationUtils(Assembler fua) {
        this.fua = fua;
    }

    /**
     * Declares op, the operation of the given class and name of the step's data set.
     */
    public void generateCodeForOperation(String operationClassName, String operationName) {
        // The generated guard fails the step at run time before getOperationByName is called, and
        // names the data set and the operation in the message.
        fua.addCode("if (!dataSet.isSupported(" + literal(operationName) + ")) {\n");
        fua.addCode("  throw new IllegalStateException(\"Data set \" + dataSet + \" does not support \" + "
                + literal(operationName) + ");\n");
        fua.addCode("}\n");
        // operationClassName is pasted in as raw source, not through literal, so it must be a
        // valid Java type name.
        fua.addCode(operationClassName + " op = dataSet.getOperationByName(" + literal(operationName) + ");\n");
    }

    /**
     * Declares keysBuilder with the keys of the step's operation page.
     */
    public void generateCodeForLookupKeysBuilder(ActivityMethodGenerationParameters params) {
        ClipboardPage operation = params.getOperation();
        StringBuffer code = new StringBuffer();
        // The builder is declared even when there are no keys, so later generated code can always
        // refer to keysBuilder.
        code.append("com.lanritec.dsm.dnode.api.data.LookupKeys.LookupKeysBuilder keysBuilder = com.lanritec.dsm.dnode.api.data.LookupKeys.newBuilder();\n");
        ClipboardProperty keys = operation.getIfPresent(KEYS);
        if (keys != null && !keys.isEmpty()) {
            // A page value gives one key per property of the page. Any other value is iterated as
            // a list, with one key per element, named by the element's name.
            if (keys.isPage()) {
                ClipboardPage keysPage = keys.getPageValue();
                for (Object key : keysPage.keySet()) {
                    String name = String.valueOf(key);
                    // Example: a key page with CustomerID = .ID yields
                    // keysBuilder.with("CustomerID", tools.getStepPage().getString("ID")). The
                    // keySet order decides the order of the with calls.
                    code.append("keysBuilder.with(").append(literal(name)).append(", ").append(valueCode(keysPage.getStringIfPresent(name))).append(");\n");
                }
            } else {
                for (ClipboardProperty element : keys) {
                    code.append("keysBuilder.with(").append(literal(element.getName())).append(", ").append(valueCode(element.getStringValue())).append(");\n");
                }
            }
        }
        fua.addCode(code.toString());
    }

    /**
     * Declares the named PublicAPI the operation runs on: the decision engine's clipboard API over
     * the activity's tools.
     */
    public void generateCodeForOptmizedTools(String variableName) {
        // The generated cast throws ClassCastException at run time if tools is not of the cast
        // type.
        fua.addCode("com.lanritec.belvarex.pub.runtime.PublicAPI " + variableName
                + " = new com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI((com.lanritec.belvarex.priv.PegaAPI) tools);\n");
    }

    /**
     * Puts the records read (results) into the step page's result property: the first record into
     * a page, all of them, in place of what it held, into a page list.
     */
    public void generateCodeForPutResultToProperty(ActivityMethodGenerationParameters params) {
        // A leading dot is stripped, so .Results and Results both name the step page property
        // Results.
        String property = params.getOperation().getStringIfPresent(RESULT_PROPERTY);
        fua.addCode("com.lanritec.belvarex.pub.clipboard.ClipboardProperty resultProperty = tools.getStepPage().getProperty("
                + literal(property.startsWith(".") ? property.substring(1) : property) + ");\n");
        fua.addCode("if (resultProperty.isPage()) {\n");
        // For a single page, only the first record is kept, and an empty result leaves the page
        // untouched. For a list, the old entries are cleared first, so an empty result leaves an
        // empty list.
        fua.addCode("  if (!results.isEmpty()) {\n    resultProperty.setValue(results.get(0));\n  }\n");
        fua.addCode("} else {\n");
        fua.addCode("  resultProperty.clearValue();\n");
        fua.addCode("  for (com.lanritec.belvarex.pub.clipboard.ClipboardPage result : results) {\n    resultProperty.add(result);\n  }\n");
        fua.addCode("}\n");
    }

    /**
     * The Java expression of a key's value: a literal in double quotes as written, Param.X the
     * parameter, anything else a property of the step page.
     */
    static String valueCode(String value) {
        // null counts as blank, and surrounding blanks are ignored in every form below.
        String trimmed = value == null ? "" : value.trim();
        // The length check keeps a lone double quote from counting as both the opening and the
        // closing quote. Example: "A" in quotes yields the literal "A".
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return literal(trimmed.substring(1, trimmed.length() - 1));
        }
        // The Param. prefix matches in any case, so param.Name and PARAM.Name both read the
        // parameter Name. 6 is the length of the prefix.
        if (trimmed.regionMatches(true, 0, "Param.", 0, 6)) {
            return "tools.getParameterPage().getString(" + literal(trimmed.substring(6)) + ")";
        }
        // Example: .Customer.Name and Customer.Name both become
        // tools.getStepPage().getString("Customer.Name").
        return "tools.getStepPage().getString(" + literal(trimmed.startsWith(".") ? trimmed.substring(1) : trimmed) + ")";
    }

    /**
     * Wraps the value in double quotes, escaping quote, backslash, newline and carriage return. A
     * null value becomes the bare token null, not a quoted string.
     */
    static String literal(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder literal = new StringBuilder("\"");
        // Example: a"b\c becomes "a\"b\\c" in the generated source. Other characters, such as tab,
        // are copied as they are.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': literal.append("\\\""); break;
                case '\\': literal.append("\\\\"); break;
                case '\n': literal.append("\\n"); break;
                case '\r': literal.append("\\r"); break;
                default: literal.append(c);
            }
        }
        return literal.append('"').toString();
    }
}
