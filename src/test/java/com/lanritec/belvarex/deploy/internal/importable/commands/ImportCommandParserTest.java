package com.lanritec.belvarex.deploy.internal.importable.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;

import java.util.Arrays;

import org.junit.Test;

public class ImportCommandParserTest {

    @Test
    public void bundleOptionsAreSetByNameInEachArgumentForm() {
        ImportOptionsImpl options = new ImportOptionsImpl();
        new ImportCommandParser().parseCommands(ImportCommandFactory.generateAppBundleCommandMap(),
                Arrays.asList("--mode", "hotfix", "-commitCount=50", "--skipCode", "--compileLibraries=false"), options);

        assertEquals(ImportMode.HOTFIX, options.getRuleOptions().getMode());
        assertEquals(50, options.getRuleOptions().getCommitAfterCount());
        assertTrue(options.isSkipCode());
        assertEquals(false, options.getRuleOptions().compileLibraries());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anOptionOfAnotherKindOfImportIsRefused() {
        new ImportCommandParser().parseCommands(ImportCommandFactory.generateRuleCommandMap(),
                Arrays.asList("--codeset", "Customer"), new ImportOptionsImpl());
    }
}
