package com.lanritec.belvarex.resadap;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

/**
 * Description: 
 *              This class acts as a client to the PRAdapter which traverses
 *              the RA interface. This class connects to the RA using the JNDI name
 *              and executes the requested functions.
 *                   
 *
 */
public class RAClient
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: RAClient.java,v 1.3 2006/04/26 21:05:51 devuser Exp $");
    
    private static final LogHelper oLog = new LogHelper( RAClient.class );
    
    /**
     * The JNDI Name of the Connection Factory to the PRAdapter
     */
    final static String defaultCFJNDIName = "java:comp/env/eis/PRAdapterConnectionFactory";
    
    final static String connSpecImplClassName = 
    	"com.lanritec.belvarex.ra.cci.PRConnectionSpecImpl";
    
    final static String interSpecImplClassName = 
    	"com.lanritec.belvarex.ra.cci.PRInteractionSpecImpl";

    
    /**
     * The ID of this node, which the calls of its clients carry to the adapter; set only outside
     * the web tier, where the adapter serves several nodes.
     */
    private static String gNodeId = null;

    public static void setNodeId(String aNodeId)
    {
        gNodeId = aNodeId;
    }

    PRRAInteractionSpec mInterSpec = null;
    Interaction mInteraction = null; 
    MappedRecord mInRecord = null;
    MappedRecord mOutRecord = null; 
    Connection mConnection = null;
    
    /**
     * Constructor for RA Client which will establish the connection to the RA
     * using the default JNDI name
     */                  
    public RAClient() throws Exception
    {
       init(defaultCFJNDIName);
    }
    
    /**
     * Constructor for RA Client which will establish the connection to the RA
     * using the specified JNDI name of the connection factory
     * @param aConnectionFactoryJNDIName The connection factory JNDI name
     */                  
    public RAClient(String aConnectionFactoryJNDIName) throws Exception
    {
       init(aConnectionFactoryJNDIName);
    }
        
    /**
     * Private method for initializing the component
     * @param aConnectionFactoryJNDIName 
     */                  
    private void init(String aConnectionFactoryJNDIName) throws Exception
    {  
        Context context = null;
        ConnectionFactory connFactory = null;
        RecordFactory recordFactory = null;
        
        /**
         * Search for the connection factory in the
         * initial context using the JNDI name
         */         
        
        try
        {
            // The lookup runs in its own try so a naming failure, or a wrong type at that name,
            // surfaces with the JNDI name in the message; Throwable is caught so even a
            // ClassCastException is wrapped as a checked Exception.
            context = new InitialContext();
            connFactory = (ConnectionFactory)context.lookup(aConnectionFactoryJNDIName);
        }
        catch (Throwable e)
        {
            String msg = "Caught exception while looking up Connection Factory with JNDI Name: " + aConnectionFactoryJNDIName + ", " + e.toString();
        	oLog.error(msg);
        	e.printStackTrace();
        	throw new Exception(msg, e); 
        }
        
        try
        {
            // Record factory and connection come from the same factory, so the records created
            // below match the connection that executes them.
            recordFactory = connFactory.getRecordFactory();  
        }
        catch (Exception e)
        {
            String msg = "Caught exception while getting RecordFactory, " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }
        
        // Create connection
        try
        {
        	if ( oLog.isDebugEnabled()) oLog.debug("Creating Connection");        
            mConnection = connFactory.getConnection();  
        }
        catch (Exception e)
        {
            String msg = "Caught exception while creating Connection, " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }
        
        // Create the input record
        try
        {
            // The input and output records are created once here and reused by every execute call,
            // so one RAClient must not run two calls at the same time.
            mInRecord = recordFactory.createMappedRecord("inRecord");
        }
        catch (Exception e)
        {
            String msg = "Caught exception while creating input record inRecord, " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }
        
        // Create the output record
        Object interSpecObject = null;
        
        try 
        {
            mOutRecord = recordFactory.createMappedRecord("outRecord");
        }
        catch (Exception e)
        {
            String msg = "Caught exception while creating output record outRecord, " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }
        
        // Create an instance of the Interaction Spec Implementation class for PRRAInteractionSpec
        try
        {
            // The spec class is loaded by name at runtime, so this class compiles without the
            // adapter classes; if that class is absent or does not implement PRRAInteractionSpec,
            // construction fails here.
            interSpecObject  = Class.forName(interSpecImplClassName).newInstance();
            mInterSpec  = (PRRAInteractionSpec)interSpecObject ;       
        }
        catch (Exception e)
        {
            String msg = "Caught exception while creating instance of mInteractionSpec Implementation class for " + interSpecImplClassName + ", " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }

        // Create the Interaction that will be used to call the functions on the RA
        try
        {
            // The interaction is made last, after every other step has succeeded; if any earlier
            // step throws, the connection opened above is not closed by this method.
            mInteraction = mConnection.createInteraction();
        }
        catch (Exception e)
        {
            String msg = "Caught exception while creating mInteraction, " + e.toString();
            oLog.error(msg);
        	throw new Exception(msg, e); 
        }
    }
    
    /**
     * Execute the specified function on the resource specified.
     * @param aResourceName The resource name used by the PR adapter.
     * @param aFunction The function to execute on the specified resource.
     * @param aInputParameters The input parameters for the specified function.
     * @return The output from the function that was executed.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Map execute(String aResourceName, String aFunction, Map aInputParameters) throws Exception 
    {
        // Clear the input and output records such that data from previous transactions does not cause accidental errors.
        mInRecord.clear();
        // Both records are cleared because they live across calls; without this, keys from an
        // earlier call would be sent again with the new input.
        mOutRecord.clear();
        
        MappedRecord outRecord = null;
        
        // Set the resource name 
        mInterSpec.setResourceName(aResourceName);
        
        // Set the function name
        mInterSpec.setFunctionName(aFunction);
        
        // Set the input parameters
        mInRecord.putAll(aInputParameters);
        if (gNodeId != null && !mInRecord.containsKey(com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec.PRRA_SYSTEM_NODE_ID))
        {
            mInRecord.put(com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec.PRRA_SYSTEM_NODE_ID, gNodeId);
        }
    
        // Execute the function
        try 
        {
        	oLog.info("Excecuting function: " + aFunction + " for resource: " + aResourceName);
            // The returned record comes from the interaction, not mOutRecord, which this method
            // only clears; a caller keeping the result should copy it before the next execute
            // call, since the same interaction is reused.
            outRecord = (MappedRecord)mInteraction.execute(mInterSpec, mInRecord);
            return outRecord;
        }
        catch (Exception e)
        {
            String msg = "Caught exception while executing Interaction Function, " + e.toString();
            oLog.error(msg,e);
        	throw new Exception(msg, e); 
        }
    }
    
    /**
     * Closes only the connection; the interaction and records are left as they are, so this
     * instance should not be used for execute afterwards.
     */
    public void cleanup() throws Exception
    {
        if ( oLog.isDebugEnabled()) oLog.debug("Closing Connection");   
        if (mConnection != null)
        {
            try
            {
                mConnection.close();
            }
            catch (Exception e)
            {
                String msg = "Caught exception while closing connection, " + e.toString();
                oLog.error(msg, e);
            	throw new Exception(msg, e); 
            }
        }
    }    
    
}
