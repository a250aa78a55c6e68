/*
 * Wraps one NewApplicationUtils and two clipboard pages captured in the constructor. Each typed
 * view is built on its first call by passing those same pages to utils, so every later call in the
 * run returns the same instance. Generation runs through GenerateApplicationTransaction objects
 * created from this transaction, which read its pages, queues and utils. Whether preparation
 * succeeded is judged only from messages on the configuration page.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.newappapi.internal.config.AdvancedSettings;
import com.lanritec.platform.newappapi.internal.config.BasicDefaults;
import com.lanritec.platform.newappapi.internal.config.Configuration;
import com.lanritec.platform.newappapi.internal.config.Queues;
import com.lanritec.platform.newappapi.internal.generate.GenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.generate.IGenerateApplicationTransaction;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSetFactory;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObjectFactory;
import com.lanritec.platform.newappapi.prepare.objects.IPrepareObject;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;

/**
 * One new-application run, begun by NewApplicationUtils.acquireNewTransaction on the current step
 * page: the configuration page and the generation page are taken from it once, and the typed views
 * and factories over them are made on first use and kept for the run. Preparing single objects
 * (shouldPrepareObject, prepareObject, lengthAndUnicodeCheck, trackMilestone) was not shipped in
 * any part, as no prepare object was; those throw UnsupportedOperationException.
 */
public class NewApplicationTransaction implements INewApplicationTransaction {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final NewApplicationUtils utils;
    private final ClipboardPage configurationPage;
    private final ClipboardPage generationPage;

    /**
     * These stay null until their getter first runs; each getter fills only its own field, once.
     */
    private Configuration configuration;
    private Queues queues;
    private BasicDefaults basicDefaults;
    private AdvancedSettings advancedSettings;
    private PrepareObjectFactory factory;
    private ConfigurationSetFactory configurationSetFactory;

    public NewApplicationTransaction(NewApplicationUtils utils) {
        this.utils = utils;
        // Both pages are fetched once here, configuration page first, before any getter runs, so
        // every view built later reads these same pages.
        this.configurationPage = utils.setConfigurationPage();
        this.generationPage = utils.setGenerationPage();
    }

    @Override
    public IRecordManagementUtils getRecordMgmtUtils() {
        return utils.getRecordMgmtUtils();
    }

    @Override
    public NewApplicationUtils getUtils() {
        return utils;
    }

    @Override
    public Configuration getConfiguration() {
        if (configuration == null) {
            // Built from both pages on the first call; later calls return the cached object even
            // if the pages have changed since.
            configuration = utils.getConfiguration(configurationPage, generationPage);
        }
        return configuration;
    }

    @Override
    public Queues getQueues() {
        // One Queues per run, so the generation and its utilities share the same queues.
        if (queues == null) {
            queues = utils.getQueues(generationPage);
        }
        return queues;
    }

    @Override
    public BasicDefaults getBasicDefaults() {
        if (basicDefaults == null) {
            // BasicDefaults here and AdvancedSettings below read only the configuration page.
            basicDefaults = utils.getBasicDefaults(configurationPage);
        }
        return basicDefaults;
    }

    @Override
    public AdvancedSettings getAdvancedSettings() {
        if (advancedSettings == null) {
            advancedSettings = utils.getAdvancedSettings(configurationPage);
        }
        return advancedSettings;
    }

    @Override
    public PrepareObjectFactory getFactory() {
        if (factory == null) {
            // Passes this transaction itself to utils; the result is cached like the other views.
            factory = utils.getFactory(this);
        }
        return factory;
    }

    @Override
    public ConfigurationSetFactory getConfigurationSetFactory() {
        if (configurationSetFactory == null) {
            configurationSetFactory = utils.getConfigurationSetFactory();
        }
        return configurationSetFactory;
    }

    @Override
    public PegaAPI getPegaAPI() {
        // Not cached: each call asks the record management utils for its tools again.
        return utils.getRecordMgmtUtils().getTools();
    }

    @Override
    public boolean shouldPrepareObject(IPrepareObject prepareObj) {
        throw new UnsupportedOperationException("NewApplicationTransaction.shouldPrepareObject: not shipped");
    }

    @Override
    public void prepareObject(IPrepareObject prepareObj) {
        throw new UnsupportedOperationException("NewApplicationTransaction.prepareObject: not shipped");
    }

    @Override
    public boolean lengthAndUnicodeCheck(IPrepareObject prepareObj) {
        throw new UnsupportedOperationException("NewApplicationTransaction.lengthAndUnicodeCheck: not shipped");
    }

    @Override
    public IGenerateApplicationTransaction getNewGenerationTransaction() {
        // Each call makes a new GenerateApplicationTransaction with its own success flag, but the
        // queues it reads come from this transaction's cached getQueues, so all generations made
        // from one run share those queues.
        return new GenerateApplicationTransaction(this);
    }

    @Override
    public ClipboardPage getConfigurationPage() {
        return configurationPage;
    }

    @Override
    public ClipboardPage getGenerationPage() {
        return generationPage;
    }

    /**
     * A failed preparation leaves its messages on the configuration page, as the build checks after
     * the setup and defaults; so preparation succeeded while that page has none.
     */
    @Override
    public boolean didPreparationSucceed() {
        // Reads the page state on every call rather than caching it, so a message added after an
        // earlier check, such as the one rollBackIfErrors can add, turns the result to false.
        return !configurationPage.hasMessages();
    }

    @Override
    public void trackMilestone(IPrepareObject prepareObj) {
        throw new UnsupportedOperationException("NewApplicationTransaction.trackMilestone: not shipped");
    }
}
