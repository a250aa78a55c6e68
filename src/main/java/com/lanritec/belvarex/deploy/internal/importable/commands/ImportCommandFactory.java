/*
 * Builds the name-to-command maps in which ImportCommandParser looks names up. Each command is a
 * lambda that takes the options object and the raw argument string, which is null when the name
 * came alone. Flag commands pass the argument through flag(); text commands store it as given.
 * Every generate call returns a new map, so a caller may add to or change its map without touching
 * another caller's.
 */
package com.lanritec.belvarex.deploy.internal.importable.commands;

import com.lanritec.belvarex.deploy.external.importable.commands.ImportOptionCommand;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;

import java.util.Map;
import java.util.TreeMap;

/**
 * The import options that can be given by name (command line or service), as commands that set
 * them: those of code archives, of rule archives, and of application bundles (which take the rule
 * options and what to skip). A flag without an argument is set; "false" clears it.
 */
public final class ImportCommandFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ImportCommandFactory()
    {
    }

    /**
     * Decides a flag's value: a missing or empty argument sets it, and otherwise
     * Boolean.parseBoolean rules, so "TRUE" sets it while "no", "0" or "false" all clear it.
     */
    private static boolean flag(String aArgument)
    {
        return aArgument == null || aArgument.isEmpty() || Boolean.parseBoolean(aArgument);
    }

    private static Map<String, ImportOptionCommand> newMap()
    {
        // Names are matched ignoring case, so "--LOADALL" finds "loadAll"; two names that differ
        // only in case would share one entry.
        return new TreeMap<String, ImportOptionCommand>(String.CASE_INSENSITIVE_ORDER);
    }

    public static Map<String, ImportOptionCommand> generateCodeCommandMap()
    {
        Map<String, ImportOptionCommand> map = newMap();
        // The code archive options live on a nested object, so each command writes through
        // getCodeOptions() rather than on the import options themselves.
        map.put("codeset", (o, a) -> o.getCodeOptions().setCodeset(a));
        map.put("codesetVersion", (o, a) -> o.getCodeOptions().setCodesetVersion(a));
        map.put("patchDate", (o, a) -> o.getCodeOptions().setPatchDate(a));
        map.put("load", (o, a) -> o.getCodeOptions().setLoad(flag(a)));
        map.put("loadAll", (o, a) -> o.getCodeOptions().setLoadAll(flag(a)));
        map.put("patch", (o, a) -> o.getCodeOptions().setPatch(flag(a)));
        map.put("remove", (o, a) -> o.getCodeOptions().setRemove(flag(a)));
        map.put("list", (o, a) -> o.getCodeOptions().setList(flag(a)));
        map.put("store", (o, a) -> o.getCodeOptions().setStore(flag(a)));
        map.put("shaOnly", (o, a) -> o.getCodeOptions().setShaOnly(flag(a)));
        map.put("install", (o, a) -> o.getCodeOptions().setInstall(flag(a)));
        map.put("analyze", (o, a) -> o.getCodeOptions().setAnalyze(flag(a)));
        map.put("analyzeAll", (o, a) -> o.getCodeOptions().setAnalyzeAll(flag(a)));
        map.put("bestCompression", (o, a) -> o.getCodeOptions().setBestCompression(flag(a)));
        map.put("force", (o, a) -> o.getCodeOptions().setForce(flag(a)));
        map.put("failOnError", (o, a) -> o.getCodeOptions().setFailOnError(flag(a)));
        map.put("outputDirectory", (o, a) -> o.getCodeOptions().setOutputDirectory(a));
        return map;
    }

    public static Map<String, ImportOptionCommand> generateRuleCommandMap()
    {
        Map<String, ImportOptionCommand> map = newMap();
        // The argument goes to ImportMode.getModeFromString as given, and that method decides what
        // an unknown or missing mode yields.
        map.put("mode", (o, a) -> o.setMode(ImportMode.getModeFromString(a)));
        map.put("skip", (o, a) -> o.setSkip(flag(a)));
        map.put("override", (o, a) -> o.setOverride(flag(a)));
        map.put("remap", (o, a) -> o.setShouldRemap(flag(a)));
        map.put("force", (o, a) -> o.setForce(flag(a)));
        map.put("verifyInstances", (o, a) -> o.setVerifyInstancesAreNotCorruptInDatabase(flag(a)));
        map.put("failOnError", (o, a) -> o.setFailOnError(flag(a)));
        // Spaces around the number are trimmed, so "--commitCount 500 " sets 500; text that is not
        // an integer throws NumberFormatException from the parse.
        map.put("commitCount", (o, a) -> o.setCommitAfterCount(Integer.parseInt(a.trim())));
        map.put("migrateInstances", (o, a) -> o.setMigrateInstances(flag(a)));
        map.put("initDefaultContext", (o, a) -> o.setInitDefaultExecutionContext(flag(a)));
        map.put("insertMode", (o, a) -> o.setInsertMode(flag(a)));
        map.put("compileLibraries", (o, a) -> o.setCompileLibraries(flag(a)));
        map.put("skipRestorePoint", (o, a) -> o.setSkipRestorePointAndHistorySaving(flag(a)));
        map.put("secureOOTBOperators", (o, a) -> o.setSecureOOTBOperators(flag(a)));
        map.put("allowMissingDependencies", (o, a) -> o.setAllowImportWithMissingDependencies(flag(a)));
        map.put("disableInference", (o, a) -> o.setInferenceEngineDisabled(flag(a)));
        map.put("reportMode", (o, a) -> o.setReportMode(flag(a)));
        map.put("username", (o, a) -> o.setUsername(a));
        map.put("password", (o, a) -> o.setPassword(a));
        return map;
    }

    public static Map<String, ImportOptionCommand> generateAppBundleCommandMap()
    {
        // Starts from a fresh rule map, so a bundle accepts every rule option, and the three skip
        // flags are added only to this copy.
        Map<String, ImportOptionCommand> map = generateRuleCommandMap();
        map.put("skipRules", (o, a) -> o.setSkipRules(flag(a)));
        map.put("skipCode", (o, a) -> o.setSkipCode(flag(a)));
        map.put("skipSchema", (o, a) -> o.setSkipSchema(flag(a)));
        return map;
    }
}
