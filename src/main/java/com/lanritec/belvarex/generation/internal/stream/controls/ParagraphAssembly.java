/*
 * Emits Java source that places a paragraph rule inside a section. When templating is on and the
 * offline-template check passes, the emitted code opens the paragraph record by its keys and scans
 * its source. If the source holds tags or scriptlets, the paragraph is appended as a stream;
 * otherwise a pxParagraph component is recorded with tracked metadata. When either check fails,
 * the stream is appended directly. The constructor takes the emit target from the generation
 * page's pyFUAInstance object, and doAssembly writes through it.
 */
package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.generation.internal.stream.IUIComponentAssembly;
import com.lanritec.belvarex.generation.internal.stream.TemplateGenerationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;

public class ParagraphAssembly implements IUIComponentAssembly {

    private static final String VERSION = ModuleVersion.register("$Id: ParagraphAssembly.java 185336 2016-04-04 09:05:12Z SamLee $");
    private static final String PX_PARAGRAPH = "pxParagraph";
    private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

    /**
     * Set once by the constructor; assembly stays null when no generation page is given.
     */
    private ClipboardPage cellPage, pyGenJava;
    private IAssemblyStreamSupport assembly;


    public ParagraphAssembly(ClipboardPage cellPage, ClipboardPage pyGenJava) {
        oStreamAssemblyLog.debug(getClass().getSimpleName()+": "+cellPage.getReference());
        this.cellPage = cellPage;
        this.pyGenJava = pyGenJava;
        if (pyGenJava != null)
            this.assembly = (IAssemblyStreamSupport) pyGenJava.getObject("pyFUAInstance");
    }
    /**
     * Returns an empty string, since all output goes through the assembly's emitln calls.
     */
    @Override
    public String doAssembly() {

        // Both values are trimmed. streamName is written straight into emitted string literals,
        // while streamClass appears only in the emitted error message.
        String streamName = cellPage.getString("pyValue").trim();
        String streamClass= cellPage.getString("pySmartPromptClass").trim();

        // keys is declared before the branch so that the templated path and both appendStream
        // paths fill and reuse the same map.
        assembly.emitln("StringMap keys = new HashStringMap();");

        assembly.emitln("if( pzAuto.getUIComponentRuntime().getTemplatingUIStatus() == 'Y' && pega_uiengine_offlinesupport.pzIsForOfflineTemplate()){").increaseIndent();
        assembly.emitln("IUIComponentMetadata metadataPage = pzAuto.getUIComponentRuntime().createMetadata(); ");
        assembly.emitln("keys.putString(\"pyClassName\", tools.getStepPage().getString(\"pxObjClass\"));");
        assembly.emitln("keys.putString(\"pyStreamName\",\"" + streamName + "\" );");
        assembly.emitln("keys.putString(\"pxObjClass\",\"RULE-HTML-PARAGRAPH\" );");
        assembly.emitln("try{").increaseIndent();
        assembly.emitln("ClipboardPage paragraphPage = tools.getDatabase().open(keys,false);");
        assembly.emitln("String sourceStream = paragraphPage.getString(\"pySourceStream\");");
        assembly.emitln("String className = paragraphPage.getString(\"pyClassName\");");
        // The emitted pattern matches a long-prefix tag other than reference, a p: tag not
        // followed by r, a <% scriptlet, or a reference tag that sets format=. Any match sends the
        // paragraph down the stream path instead of the metadata path.
        assembly.emitln("String pattern = \"<pega:(?!reference)|<p:(?!r)|<(?=%)|<pega:reference.*(?=format=)\";");
        assembly.emitln("java.util.regex.Pattern r = java.util.regex.Pattern.compile(pattern);");
        assembly.emitln("java.util.regex.Matcher m = r.matcher(sourceStream);");
        assembly.emitln("if(m.find()){").increaseIndent();
        this.appendStream(streamName);
        assembly.emitln("}else{").increaseIndent();
        // A plain paragraph becomes a pxParagraph component. Its metadata carries the section
        // context and instance name, the instance name is recorded with the paragraph recorder,
        // and both fields are marked as tracked.
        assembly.emitln("metadataPage.putString(\"pzSectionContext\", tools.getStepPage().getReference());");
        assembly.emitln("metadataPage.putString(\"pxInsName\", paragraphPage.getString(\"pxInsName\"));");
        assembly.emitln("Map<String, String> paraRecord = new HashMap<String, String>();");
        assembly.emitln("paraRecord.put(\"pxInsName\", paragraphPage.getString(\"pxInsName\"));");
        assembly.emitln("pzPackageRuntime.getRecordManager().getParagraphRecorder().record(paraRecord);");
        assembly.emitln("IUIComponent ctrlComponent = pzAuto.getUIComponent();");
        assembly.emitln("ctrlComponent.beginComponent(\""+PX_PARAGRAPH + "\",metadataPage);");
        assembly.emitln("ctrlComponent.setTrackedProperties(new String[]{\"pxInsName\",\"pzSectionContext\"});");
        assembly.emitln("ctrlComponent.endComponent();");

        assembly.decreaseIndent().emitln("}");

        assembly.decreaseIndent().emitln("}");
        // In the emitted code, a DatabaseException from opening the rule is logged with the class
        // and stream name, and nothing is rendered for the paragraph.
        assembly.emitln("catch(DatabaseException e){oLog.error(\"ENGIN API:Could not found Paragraph rule - " + streamClass+"!"+streamName + " \", e);}");

        assembly.decreaseIndent().emitln("}else{").increaseIndent();
        this.appendStream(streamName);
        assembly.emitln("}");
        return "";
    }


    /**
     * Emits code that writes a hidden span carrying the cell's automation ID, then appends the
     * paragraph stream under the Rule-HTML-Paragraph class. keys is overwritten in place, so the
     * emitted code needs the map declared in doAssembly.
     */
    private void appendStream(String streamName) {

        String automationID = (String)TemplateGenerationUtils.invokeRUF("pega_uiengine_harness", "pzGenerateAutomationID", new Object[] {cellPage,""});
        assembly.emitln("tools.appendString(\"<span style=display:none; "+ automationID + "></span>\");");

        assembly.emitln("keys.putString(\"pxObjClass\", \"Rule-HTML-Paragraph\");");
        assembly.emitln("keys.putString(\"pyStreamName\",\"" + streamName + "\" );");
        assembly.emitln("tools.appendStream(keys);");
    }




}
