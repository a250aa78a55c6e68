package com.lanritec.belvarex.util.anttasks;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This task prints a stack trace associated with a
 * Throwable instance to either the log or the specified property.
 *
 * Examples:
 * <pre>
 *   &lt;printstacktrace refid="ANAPERROR" /&gt;
 *   &lt;printstacktrace refid="ANAPERROR" property="stacktrace"/&gt;
 * </pre>
 * 
 * @enterprise
 */
public class PrintStackTrace extends Task {

    private static final String VERSION = "$Id:$";

    private String referenceId;
    private String property;

    @Override
    public void execute() throws BuildException {
        // refid is required; the reference must also exist and be a Throwable, otherwise the build
        // fails.
        Objects.requireNonNull(referenceId, "refid must be defined");
        Object possibleThrowable = getProject().getReference(referenceId);
        Objects.requireNonNull(possibleThrowable, "refid does not point to a valid reference");
        if (possibleThrowable instanceof Throwable) {
            Throwable throwable = (Throwable) possibleThrowable;
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            // With a property set, the trace goes into that property instead of the log;
            // setProperty replaces any earlier value.
            if (property != null) {
                getProject().setProperty(property, stackTrace.toString());
            }
            else {
                log(stackTrace.toString());
            }
        }
        else {
            throw new BuildException("refid must point to an instance of Throwable");
        }
    }

    /**
     * @param referenceId reference to the Throwable 
     */
    public void setRefId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * @param property property to store the result in
     */
    public void setProperty(String property) {
        this.property = property;
    }

}
