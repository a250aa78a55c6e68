/*
 * Registers a JSR-94 rule execution set by packing each of its rules as a UTF-8 entry in a zip
 * file. The zip is named after the set and placed in the node's service export path. A stateless
 * rule session is then run with the zip name, the set's database key, the bind URI, the default
 * object filter and the version. Deregistration only passes the bind URI and an optional
 * package.class.method property to a session. The values in each input list are positional and
 * must match what the session's rules read. Failures surface as the JSR-94 register or
 * deregistration exceptions.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.common.PREngineProvider;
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

/**
 * Registers and deregisters Rule Execution Sets.
 *
 * <p>Both operations hand their arguments to a StatelessRuleSession,
 * whose rules carry out the actual registration or deregistration.
 */

public class PRAdministratorImpl
{

    /**
     * Define the Revision String...
     */
    public static final String COPYRIGHT =
            "Copyright (c) 2005  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRAdministratorImpl.java,v 1.5 2007/05/03 16:40:02 bjones Exp $");

    // Instantiate our logger messages
    private static final LogHelper oLog =
            new LogHelper( PRAdministratorImpl.class );

    /**
     * Registers a Rule Execution Set.  Callers will register the
     * Rule Execution Set with a "bindUri" that will be used to
     * identify the location to which the Rule Execution Set is
     * registered.  The rules are written to a zip file in the service
     * export path before the session is invoked.
     *
     * @param bindUri the URI to which the RuleExecutionSet will be registered.
     * @param ruleExecutionSet the Rule Execution Set to register
     * @param properties the properties to apply to the registration.
     * @param aRuleSession the stateless rule session for executing the internal rules
     * which handle the registration
     *
     * @exception RemoteException method call failed
     * @exception RuleExecutionSetRegisterException some other error occurred
     */

    public void registerRuleExecutionSet( String bindUri,
                                          RuleExecutionSet ruleExecutionSet,
                                          Map properties,
                                          StatelessRuleSession aRuleSession)
            throws RuleExecutionSetRegisterException, RemoteException
    {
        int i;
        boolean seenRS = false;
        // The cast happens outside any try, so a set that is not a PRuleExecutionSet fails with
        // ClassCastException instead of RuleExecutionSetRegisterException.
        String version =
                (( com.lanritec.belvarex.priv.services.jsr94.PRuleExecutionSet) ruleExecutionSet).
                getVersion();
        String sExp = null;

        try
        {
            // The export path is read from the pxProcess page of the current session's node; any
            // failure here stops registration before a file is created.
            PRNode node = PREngineProvider.getSession().getNodeContainer();
            sExp =
                    node.getPage("pxProcess").getProperty("pxServiceExportPath").
                    getStringValue();
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "ServiceExport path is "+sExp );
            }
        }
        catch (Exception ee)
        {
            throw new RuleExecutionSetRegisterException(ee.getMessage());
        }

        PROutputStream fileOutStream = null;
        ZipOutputStream zipOutStream = null;

        try
        {

            // The set name is appended directly to sExp, so the export path needs a trailing
            // separator for the zip to land inside it; e.g. sExp "/exp/" and name "RS1" give
            // /exp/RS1.zip.
            fileOutStream =
                    new PROutputStream(sExp + ruleExecutionSet.getName() + ".zip");
            zipOutStream = new ZipOutputStream(fileOutStream);
        }
        catch (IOException ie)
        {
            throw new RuleExecutionSetRegisterException( "Unexpected exception encountered.", ie );
        }

        // getRules must return a LinkedList. The loop takes rules off it with removeFirst, so that
        // list is empty once every entry has been written.
        LinkedList lList = (LinkedList) ruleExecutionSet.getRules();
        int size = lList.size();

        try
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug( "Processing "+size+" rules" );
            }
            for (i = 0; i < size; i++)
            {
                com.lanritec.belvarex.priv.services.jsr94.PRule aRule =
                        (com.lanritec.belvarex.priv.services.jsr94.PRule)lList.removeFirst();
                ZipEntry zipe = null;
                // A rule with an empty path is stored at the zip root under its file name; any
                // other path becomes a directory prefix, e.g. path Rule-Obj-When and file a.xml
                // give Rule-Obj-When/a.xml.
                if ( aRule.getPath() != null &&
                     aRule.getPath().length()  == 0 )
                {
                    zipe = new ZipEntry(aRule.getFileName());
                }
                else
                {
                    zipe = new ZipEntry(aRule.getPath()+"/" + aRule.getFileName());
                }

                // The rule-set-name rule must be the first or second entry: if it was not first,
                // the second must be it, or the set is rejected as corrupt. Paths Rule-Obj-When
                // then Rule-RuleSet-Name pass, while two other paths throw at i == 1. A set with a
                // single rule never reaches that check.
                if (i == 0 && aRule.getPath().equals("Rule-RuleSet-Name"))
                {
                    seenRS = true;
                }
                if (!seenRS && i == 1 && !aRule.getPath().equals("Rule-RuleSet-Name"))
                {
                    throw new RuleExecutionSetRegisterException("Corrupt XML file; cannot register rule set");
                }
                String contents = aRule.getContent();
                // Size and CRC are taken from the same UTF-8 bytes that are written, so the values
                // ZipOutputStream checks when the entry is closed always agree.
                byte[] crcArray = contents.getBytes("UTF-8");
                zipe.setSize(crcArray.length);

                CRC32 crc = new CRC32();
                crc.update( crcArray, 0, crcArray.length);
                zipe.setCrc(crc.getValue());
                zipOutStream.putNextEntry(zipe);
                zipOutStream.write(crcArray, 0, crcArray.length);
                zipOutStream.closeEntry();
            }
            zipOutStream.close();
            fileOutStream.close();
        }
        catch (Exception e)
        {
            throw new RuleExecutionSetRegisterException( "Unexpected exception encountered.", e );
        }

        try
        {
            // Invoke the engine

            // prepare the input
            String[]    k            = (( com.lanritec.belvarex.priv.services.jsr94.PRuleExecutionSet) ruleExecutionSet).getDbKey();
            // Positions are fixed: 0 is the zip file name without the export path, 1 to 3 are the
            // first three elements of the database key, 4 is the bind URI, 5 is the default object
            // filter and 6 is the version. k needs at least three elements.
            List input = new ArrayList(7);
            input.add(0, ruleExecutionSet.getName()+".zip");
            input.add(1, k[0]);
            input.add(2, k[1]);
            input.add(3, k[2]);
            input.add(4, bindUri);
            input.add(5, ruleExecutionSet.getDefaultObjectFilter());
            input.add(6, version);

            aRuleSession.executeRules(input);
        }
        catch (Exception ee)
        {
            throw new RuleExecutionSetRegisterException( "Unexpected exception registering rule execution set.", ee );
        }
    }

    /**
     * Removes the Rule Execution Set bound to this uri.
     *
     * @param bindURI The URI to uniquely identify the rule set.
     * @param properties the properties to apply to the deregistration,
     *        for example, package.class.method.
     * @param aRuleSession the stateless rule session for executing the internal rules
     * which handle the deregistration
     *
     * @exception RemoteException method call failed
     * @exception RuleExecutionSetDeregistrationException the Rule
     *            Execution Set could not be cleared
     */
    public void deregisterRuleExecutionSet( String bindURI,
                                            Map properties,
                                            StatelessRuleSession aRuleSession )
            throws RuleExecutionSetDeregistrationException, RemoteException
    {
        // Defaults to an empty string when properties is null or lacks the key, so the session
        // always receives two arguments.
        String pc = "";
        if (properties != null && properties.containsKey("package.class.method"))
        {
            pc = (String) properties.get("package.class.method");
        }

        try
        {
            // Invoke the engine

            // prepare list with arguments
            List input = new ArrayList();
            // Index 0 is the bind URI and index 1 the package.class.method value; the session's
            // rules read them by position.
            input.add(0, bindURI);
            input.add(1, pc);

            aRuleSession.executeRules(input);
        }
        catch (Exception ee)
        {
            throw new RuleExecutionSetDeregistrationException( "Unexpected exception encountered.", ee );
        }
    }

}
