/*
 * Renders a flow action's stream on a context page that is already on the clipboard, queues that
 * stream as an offline item and then asks the package runtime to package the flow action rule
 * itself. packageComponent resolves the rule against the class of the context page and sets
 * Perform harness parameters before the stream is produced. processDuplicate acts only when a
 * parameter hash was supplied: it reopens the flow action rule and packages the section it
 * references under the same hash.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Will package the flow action, by generating its stream on the context page.
 */
public class FlowActionPackager
   extends StreamPackager
{
	private static final String VERSION = ModuleVersion.register("$Id: FlowActionPackager.java 189300 2016-04-26 08:52:57Z mjones $");

	public static final String FLOWACTION_PXOBJCLASS  	   = "Rule-Obj-FlowAction";
    public static final String FLOWACTION   		 	   = "flowaction";
    /**
     * Optional parameter hash. When null, pyParamHash is not set and processDuplicate does
     * nothing.
     */
    private String hash;

    public FlowActionPackager(String aStreamName, String aContextPageRef, String className) {
        super(aStreamName, FLOWACTION_PXOBJCLASS, aContextPageRef, className, FLOWACTION);
    }

    public FlowActionPackager(String aStreamName, String aContextPageRef, String className, String hash)
    {
      this(aStreamName, aContextPageRef, className);
      this.hash = hash;
    }

    /**
     * Generates the stream of the flow action on the context page with a harness type of 'Perform', adds it to the
     * offline items and then packages the flow action rule.
     */
    @Override
    public void packageComponent() {
       PublicAPI tools = getTools();
       ClipboardPage contextPage = tools.findPage( contextPageRef );
       // The context page must already be on the clipboard; without it the error is logged and an
       // unchecked exception aborts packaging of this component.
       if(contextPage == null)
       {
          oLog.error("ENGINE API:Context page to render the FA on not found on the clipboard - " + contextPageRef);
          throw new RuntimeException();
       }
       // pyClassName is taken from the context page's class rather than the className field, so
       // the rule is looked up for the page it renders on.
       String pxObjClass = contextPage.getString("pxObjClass");
       // keys of the flow action rule
       StringMap keys = new HashStringMap();
       keys.putString("pyActionName", streamName);
       keys.putString("pxObjClass", streamObjClass);
       keys.putString("pyClassName", pxObjClass);
       /* always invoke with an action of perform */
       tools.putParamValue("HarnessType", "Perform");
       tools.putParamValue("HarnessMode", "Action");
       tools.putParamValue("Action", "Perform");
       tools.putParamValue("Purpose", "formName");
       if(hash != null)
       {
         tools.putParamValue("pyParamHash", hash);
       }
       String stream = getStream(keys,false,false);
       String pzInsKey = getInsKey(keys);
       // An offline item is added only when both a stream and an instance key were obtained from
       // the same key map.
       if(stream != null & pzInsKey != null){
    	   populateOfflineItems(stream, pzInsKey, pxObjClass);
       }
       // The rule is packaged even when no stream was produced, again using the context page's
       // class.
       getPackageRuntime().packageFlowActionRule(streamName,pxObjClass);
    }

	@Override
	public void processDuplicate() {
		if (null != this.hash) {
			ClipboardPage flowActionPage = null;
			StringMap keyMap = new HashStringMap();
			keyMap.putString("pxObjClass", FLOWACTION_PXOBJCLASS);
			keyMap.putString("pyClassName", className);
			keyMap.putString("pyActionName", streamName);
			try {
				flowActionPage = this.getTools().getDatabase().open(keyMap, false);
				String sectionRef = flowActionPage.getString("pySectionReference");
				// A section is packaged only when the flow action names a non-empty
				// pySectionReference; the hash is passed on with it.
				if (!StringUtils.isEmpty(sectionRef)) {
					this.getPackageRuntime().packageSection(sectionRef, this.contextPageRef, this.className, true, this.hash);
				}
			} catch (DatabaseException e) {
				oLog.error("flow action not found : " + streamName + " " + className);
			}
		}
	}
}
