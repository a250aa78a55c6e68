/*
 * Collects change notices for file rules and content images from pulse messages and hands them to
 * the database layer in one batch. preprocessMessage filters each message, formats the ones it
 * keeps as tab-separated records and appends them to llUpdates. execute later passes the whole
 * list to processChangesFromPulse and empties it afterwards, even if that call throws. Records
 * queued by preprocessMessage therefore wait until the next execute. Each message that is not
 * rejected earlier is reported to the static content utilities before the class, key and skip
 * checks.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.LinkedList;
import java.util.List;

/**
 * Processes RFDELs (RDELs) Pulse updates.
 *
 *
 */
public class PRPulseRFDELProcessor implements IPulseProcessor
{
    private final static String VERSION = ModuleVersion.register("$Id: PRPulseRFDELProcessor.java 152089 2015-09-03 16:10:35Z JaneRoe $");
    public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse"); 

    /**
     * Pending update records, one per accepted message, in arrival order. preprocessMessage
     * appends to this list and execute drains it.
     */
    private List<String> llUpdates = new LinkedList<String>();
    
    PRPulseRFDELProcessor()
    {}

    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools)
    {
        
        if (llUpdates.isEmpty())
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RFDEL Processor ] Execute called with no updates to process.");
            }
            return;
        }
        else
        {
            if (oSystemPulseLog.isDebugEnabled())
            {
                int n = llUpdates.size();
                oSystemPulseLog.debug("[ Pulse - RFDEL Processor ] Executing " + n + " message" +(n>1?"s":""));
            }
        }
        
        try
        {
            PegaDatabase pd = (PegaDatabase)tools.getDatabase();
            pd.processChangesFromPulse(llUpdates);
        	if (oSystemPulseLog.isDebugEnabled())
            {
                oSystemPulseLog.debug("[ Pulse - RFDEL Processor ] Processing complete");
            }
        }
        finally
        {
            // Because the list is cleared in finally, a batch that fails is dropped rather than
            // retried on the next execute.
            llUpdates.clear();
        }
        
    }

    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        // The second record string is built in a newly acquired builder rather than in this one,
        // which exchangeForString has already turned into the skip tag.
        StringBuilder tempBuilder = StringBuilderFactory.acquire(3120);
        ClipboardPage pProcess = tools.findPage("pxProcess");

        String sThisNodeID = pProcess.getString("pxSystemNodeID");

        String insKey = null; 
        String tenantID = null;
        String className = null;
        String sParameters = null;
        String sSeperator = "\t";

        insKey = aPulseMessage.getPzInsKey();

        // The tenant is read only in a multi-tenant environment. Elsewhere tenantID stays null, so
        // the note below ends with "&TN=null".
        if (((PegaNode) tools.getRequestor().getNode()).isMultiTenantEnvironment())
        {
        	tenantID = aPulseMessage.getTenantID();
        }

        className = aPulseMessage.getClassName();

        sParameters = aPulseMessage.getParameters();
		// The note is sent before the class and key checks, so messages rejected below are still
		// recorded.
		tools.getStaticContentUtils().notePulseMessage(className, insKey,sParameters + "&TN=" + tenantID);
        if (className == null || className.length() == 0)
        {
            if (oSystemPulseLog.isWarnEnabled())
            {
                oSystemPulseLog.warn("[ Pulse - RFDEL Processor ] Bad data encountered in updates list (RFDEL clear type: misssing className). Contact your BelvaRex administrator to file a possible bug report.");
            }
            return;
        }
        else if (insKey == null || insKey.length() == 0)
        {
            // A message that has a class but no key is dropped without a warning.
            return;
        }


        tempBuilder.append("&skipNodeID=")
                .append(sThisNodeID);
        // For a node ID N7, the tag is "&skipNodeID=N7". Any message whose parameters contain it
        // is ignored on this node.
        String skipThisNodeTag = StringBuilderFactory.exchangeForString(tempBuilder);

        // Ignore pulses marked to be skipped by this node
        if (sParameters.indexOf( skipThisNodeTag ) != -1)
        {
            return;
        }
        
        // Only add Rule-File-* and Data-Content-Image
        if (!typeGetsAddedToUpdates(className))
        {
            return;
        }

        tempBuilder = StringBuilderFactory.acquire(3120);
        // Records have the form class, key and parameters joined by tabs, for example
        // "Rule-File-Text\tKEY\tp=1". In multi-tenant mode a fourth tab-separated field holds the
        // tenant.
        tempBuilder.append(className)
                .append(sSeperator)
                .append(insKey)
                .append(sSeperator)
                .append(sParameters);

        if (((PegaNode) tools.getRequestor().getNode()).isMultiTenantEnvironment())
        {
        	if (tenantID == null)
        	{
        		// A message without a tenant is recorded under "shared", so in this mode every
        		// record has four fields.
        		tenantID = "shared";
        	}
        	
        	tempBuilder.append(sSeperator).append(tenantID);
        }

        llUpdates.add(StringBuilderFactory.exchangeForString(tempBuilder));	
        tempBuilder = null;
    }
    
    /**
     * Return true if updates for the given class should be added to the updates list.
     */
    protected static boolean typeGetsAddedToUpdates(String aClassName)
    {
        // A null name returns false. Otherwise the result is true for any class starting with
        // "Rule-File-" or exactly equal to "Data-Content-Image".
        return  null != aClassName && 
               (aClassName.startsWith("Rule-File-") ||
                "Data-Content-Image".equals(aClassName));
    }

	/**
	 * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
	 */
	@Override
	public String getPulseType()
	{
		return "RFDEL";
	}
}
