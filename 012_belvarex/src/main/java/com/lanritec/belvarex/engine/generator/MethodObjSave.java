package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * MethodObjSave.java is the class that generates the code for the Obj-Save
 * step method. This method writes the step page out to the database.
 * The "WriteNow" parameter indicates whether the save updates the database
 * immediately or is deferred, the "WithErrors" parameter indicates whether
 * the page may be saved even if it has errors, and the "OnlyIfNew" parameter
 * is passed on to the save call.
 */
public class MethodObjSave implements ExecuteStepMethod {

    public static final String COPYRIGHT = 
            "Copyright (c) 2003  Example Software Corp.";

    public static final String VERSION = 
            ModuleVersion.register("$Id: MethodObjSave.java,v 1.11 2006/04/26 21:10:26 devuser2 Exp $");

    public MethodObjSave() {
            super();
    }

    /**
     * Implement the method.
     * @param aContext ActivityAssemblerContext
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        FirstUseAssembler  aFUA = aContext.mFUA;
        // The generated myPageName is declared in the consolidated block, so two Obj-Save steps in
        // the same block would declare it twice.
        aFUA.addCode("String myPageName = myStepPage.getName();\n");

        // Whether the save is written immediately or deferred.
        ClipboardProperty cpWriteNowRef = aContext.mCurrentStepContext.mStepNamedParm
            .getProperty( "WriteNow");
        String writenow = cpWriteNowRef.getStringValue();
        // Each flag becomes the literal "true" or "false" so it can be spliced directly into the
        // generated call.
        writenow = (new Boolean(StringUtils
            .interpretBoolean(writenow))).toString();

        ClipboardProperty cpOWERef = aContext.mCurrentStepContext.mStepNamedParm
            .getProperty( "WithErrors");
        String witherrors = cpOWERef.getStringValue();
        witherrors = (new Boolean(StringUtils
            .interpretBoolean(witherrors))).toString();

        ClipboardProperty cpOWSRef = aContext.mCurrentStepContext.mStepNamedParm
            .getProperty( "OnlyIfNew");
        // The OnlyIfNew value is passed as the second argument of save and saveDeferred.
        String overwrite = cpOWSRef.getStringValue();
        overwrite = (new Boolean(StringUtils
            .interpretBoolean(overwrite))).toString();

        // Construct the generated statement.
        aFUA.addCode("try {\n");
        // A WriteNow value of true writes at once; any other value defers the write.
        if ("true".equalsIgnoreCase(writenow)) {
            aFUA.addCode("tools.getDatabase().save(" + (new StringBuffer()).
                                                    append("myStepPage, ").append(overwrite) +
                         ", true, " + witherrors + ");\n");
        } else {
            aFUA.addCode("tools.getDatabase().saveDeferred(" +
                         (new StringBuffer()).append("myStepPage, ").append(
                                 overwrite) + ", true, " + witherrors +
                         ");\n");
        }
        // An invalid page is logged only at debug level, while other PRExceptions are logged as
        // errors; neither stops the activity. BadInputException must be caught first so it is not
        // handled by the general PRException catch.
        aFUA.addCode("} catch (BadInputException bie) {\n");
        aFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"obj-save failed due to an invalid page.\", bie);\n");
        aFUA.addCode("} catch (PRException pre) {\n");
        aFUA.addCode("oLog.error(\"obj-save failed.\", pre);\n");
        aFUA.addCode("}\n");
    }

}
