/*
 * Holds one generated artifact: its fully qualified class name, the generated code text, and two
 * lists of declarative references. The lists are kept by reference rather than copied, so later
 * changes the caller makes to them show through the getters.
 */
package com.lanritec.platform.codegeneration.pipeline;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;

import java.util.List;

public class AssemblyResult {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private String fullyQualifiedClassName;
    private String code;
    private List<DeclarativeReference> willChanges;
    private List<DeclarativeReference> whenChanges;

    /**
     * The arguments are stored without null checks, and the singular parameter names feed the
     * plural fields.
     */
    public AssemblyResult(String fullyQualifiedClassName, String code, List<DeclarativeReference> willChange, List<DeclarativeReference> whenChange) {
        this.fullyQualifiedClassName = fullyQualifiedClassName;
        this.code = code;
        this.willChanges = willChange;
        this.whenChanges = whenChange;
    }

    public String getFullyQualifiedClassName() {
        return fullyQualifiedClassName;
    }

    public String getCode() {
        return code;
    }

    public List<DeclarativeReference> getWillChanges() {
        return willChanges;
    }

    public List<DeclarativeReference> getWhenChanges() {
        return whenChanges;
    }
}
