/*
 * Registers and deregisters JSR 94 rule execution sets through a StatelessRuleSession.
 * Registration first reads the service export path from the node's pxProcess page. It then writes
 * each rule of the set as a zip entry named path/fileName into <exportPath><setName>.zip. Last, it
 * passes the zip name, the set's three database keys, the binding name, the default object filter
 * and the version to executeRules. Deregistration sends only the URI and an optional
 * package.class.method value. All failures are rethrown as the matching JSR 94 admin exception.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.engine.context.EngineImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.util.PROutputStream;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.rules.StatelessRuleSession;
import javax.rules.admin.RuleExecutionSet;
import javax.rules.admin.RuleExecutionSetDeregistrationException;
import javax.rules.admin.RuleExecutionSetRegisterException;

/** The implementation of the implementation specific administrator interface.
 */
public class PRAdministratorImpl
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: PRAdministratorImpl.java,v 1.4 2006/05/01 20:46:35 bkent Exp $");
    private static final LogHelper oLog = new LogHelper(PRAdministratorImpl.class);

    /**
     * Writes the rules of the set as a zip archive into the service export path
     * and then registers the set by calling executeRules(List) on the session.
     */
	public void registerRuleExecutionSet(String aName, RuleExecutionSet aDef, Map aProperties, StatelessRuleSession aSession)
    	throws
        RuleExecutionSetRegisterException,
        RemoteException
    {
		boolean seenName=false;
		// The set must be the priv PRuleExecutionSet class. Any other class fails here with a
		// ClassCastException that is not wrapped.
		String version = ((com.lanritec.belvarex.priv.services.jsr94.PRuleExecutionSet) aDef).getVersion();
    	String sExp=null;
		try
		{
			PRNode node = EngineImpl.getInstance().getNode();
			// A failure anywhere in this lookup chain becomes a RuleExecutionSetRegisterException
			// that carries only the original message.
			sExp = node.getPage("pxProcess").getProperty("pxServiceExportPath").getStringValue();
			if (oLog.isDebugEnabled())
			{
				oLog.debug("ServiceExport path is "+sExp);
			}
		}
		catch(Exception e)
		{
			throw new RuleExecutionSetRegisterException(e.getMessage());
		}
		
    	PROutputStream fileOutStream = null;
    	ZipOutputStream zipOutStream = null;
    	try
    	{
    		// The export path is joined directly with the name, with no separator added: "/exp/"
    		// and set "S1" give "/exp/S1.zip".
    		fileOutStream = new PROutputStream(sExp + aDef.getName() + ".zip");
    		zipOutStream = new ZipOutputStream(fileOutStream);
    	}
    	catch (IOException e)
    	{
    		throw new RuleExecutionSetRegisterException("Unexpected exception encountered." , e);
    	}
        // Each rule is taken with removeFirst, so after the loop the list returned by getRules is
        // empty.
        java.util.LinkedList rules = (LinkedList)aDef.getRules();
    	int size = rules.size();
    	try
    	{
    		if (oLog.isDebugEnabled())
    		{
    			oLog.debug("Processing "+size+ " rules");
    		}
	    	for(int i=0 ; i< size ; i++)
	    	{
	    		com.lanritec.belvarex.priv.services.jsr94.PRule aRule = (com.lanritec.belvarex.priv.services.jsr94.PRule)rules.removeFirst();
	    		ZipEntry zipe = new ZipEntry(aRule.getPath() + "/" + aRule.getFileName());
	    		// The "Rule-RuleSet-Name" entry must be the first or the second rule. If neither
	    		// of the first two has that path, the check on i==1 rejects the set.
	    		if (i==0 && aRule.getPath().equals("Rule-RuleSet-Name")) seenName=true;
	    		// This exception is thrown inside the try, so the catch below rewraps it as
	    		// "Unexpected exception encountered." with this one as its cause.
	    		if (!seenName && i==1 && !aRule.getPath().equals("Rule-RuleSet-Name")) throw new RuleExecutionSetRegisterException("Corrupt XML file; cannot register rule set");
	    		String contents = aRule.getContent();
	    		// The size and the CRC both come from the same UTF-8 bytes that are written, so
	    		// the entry header matches the data; "abc" gives a size of 3.
	    		byte buf[] = contents.getBytes("UTF-8");
	    		zipe.setSize(buf.length);
	    		CRC32 crc = new CRC32();
	    		crc.update(buf,0,buf.length);
	    		zipe.setCrc(crc.getValue());
	    		zipOutStream.putNextEntry(zipe);
	    		zipOutStream.write(buf,0,buf.length);
	    		zipOutStream.closeEntry();
	    	}
	    	// The zip stream is closed before the file stream because closing it writes the
	    	// archive's central directory.
	    	zipOutStream.close();
	    	fileOutStream.close();
	    }
    	catch (Exception e)
    	{
    		throw new RuleExecutionSetRegisterException("Unexpected exception encountered." , e);
    	}

    	try
    	{
        	// The seven items must stay in this order: zip name, keys 0 to 2, binding name,
        	// default filter, version. Fewer than three keys causes an index exception, which is
        	// wrapped below.
        	String[] keys = ((com.lanritec.belvarex.priv.services.jsr94.PRuleExecutionSet) aDef).getDbKey();
        	List objList = new ArrayList(7);
        	objList.add(aDef.getName() + ".zip");
        	objList.add(keys[0]);
        	objList.add(keys[1]);
        	objList.add(keys[2]);
        	objList.add(aName);
        	objList.add(aDef.getDefaultObjectFilter());
        	objList.add(version);
        	// Here the session registers the set; deregistration calls the same method with a
        	// two-item list.
        	aSession.executeRules(objList);
        	return;
        }
        catch(Exception e)
        {
        	throw new RuleExecutionSetRegisterException("Unexpected exception registering rule execution set." , e);
        }
	}

    /**
     * Deregisters the set bound to the given URI by calling executeRules(List)
     * on the session with the URI and the optional "package.class.method" property.
     */
    public void deregisterRuleExecutionSet(String aName, Map aProperties, StatelessRuleSession aSession)
    	throws
    	RuleExecutionSetDeregistrationException,
        RemoteException
    {
    	String pc = "";
        // Without properties or without the key, pc stays the empty string. A key that maps to
        // null yields null.
        if (aProperties != null && aProperties.containsKey("package.class.method"))
        {
            pc = (String)aProperties.get("package.class.method");
        }
    	try
    	{
        	List objList = new ArrayList();
        	objList.add(aName);
        	objList.add(pc);
        	aSession.executeRules(objList);
			return;
	    }
	    catch(Exception e)
	    {
	    	throw new RuleExecutionSetDeregistrationException("Unexpected exception encountered." , e);
	    }
    }

}
