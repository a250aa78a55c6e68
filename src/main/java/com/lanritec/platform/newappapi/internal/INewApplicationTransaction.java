/*
 * Contract for one new-application run. It bundles the configuration and generation pages, the
 * config wrappers built over them, the PegaAPI tools and the factories. It also holds the
 * per-object preparation hooks and the preparation outcome that the build and generation steps
 * read.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.IGenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

public interface INewApplicationTransaction {
    public IRecordManagementUtils getRecordMgmtUtils();
    public NewApplicationUtils getUtils();   
    
    public Configuration getConfiguration();
    public Queues getQueues();
    public BasicDefaults getBasicDefaults();
    public AdvancedSettings getAdvancedSettings();
    /**
     * BuildApplicationManager calls prepareObject() on the objects this factory returns.
     */
    public PrepareObjectFactory getFactory();
    public ConfigurationSetFactory getConfigurationSetFactory();
    public PegaAPI getPegaAPI();
    
    public boolean shouldPrepareObject( IPrepareObject prepareObj );
    public void prepareObject( IPrepareObject prepareObj );
    public boolean lengthAndUnicodeCheck( IPrepareObject prepareObj );
    public IGenerateApplicationTransaction getNewGenerationTransaction();
    /**
     * The build checks this page for messages and adds failure messages to it.
     */
    public ClipboardPage getConfigurationPage();
    public ClipboardPage getGenerationPage();
    /**
     * Generation runs only when this returns true after the object preparation steps.
     */
    public boolean didPreparationSucceed();
    
    public void trackMilestone( IPrepareObject prepareObj );
}
