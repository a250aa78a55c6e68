/*
 * Builds the inventory of an older-form rule archive, whose pages sit inside jars embedded in it.
 * It does so by overriding the entry scan that PegaArchiveImpl.load falls back to when no map
 * entry could be read. Page jars are processed in the order BasePages, RulePages, GeneralPages,
 * and template jars follow only when substitutions were given. Each embedded jar is inflated into
 * a directory beside it, and every file under that directory becomes one inventory entry, read as
 * a page.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.deploy.internal.util.NioFileHolder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A rule archive of the older forms (v4.2 BasePages.jar; v5.1-5.4 BasePages_NNNNN.jar with
 * RulePages, GeneralPages and the template jars): the pages are entries of jars embedded in the
 * archive. Each embedded jar is inflated next to it in the staging directory and its pages listed
 * in the inventory under "jar-name/entry". Templates are read only when substitutions are given,
 * and are substituted when read.
 */
public class ParFile extends PegaArchiveImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    private static final String[] PAGE_JARS = { "BasePages", "RulePages", "GeneralPages" };
    private static final String[] TEMPLATE_JARS = { "BaseTemplates", "GeneralTemplates" };

    public ParFile(IFileHolder aFile, Properties aPropSubs) throws PegaArchiveException
    {
        super(aFile, aPropSubs);
    }

    @Override
    protected ParInventory buildInventoryFromEntries() throws IOException, InvalidStreamError
    {
        ParInventory inventory = newInventory();
        for (String prefix : PAGE_JARS)
            addEmbeddedJars(inventory, prefix, false);
        // mTemplateSubstitutions is already set when this runs from the superclass constructor,
        // because that constructor assigns it before calling load.
        if (mTemplateSubstitutions != null)
            for (String prefix : TEMPLATE_JARS)
                addEmbeddedJars(inventory, prefix, true);
        return inventory;
    }

    private void addEmbeddedJars(ParInventory aInventory, String aPrefix, boolean aIsTemplate) throws IOException, InvalidStreamError
    {
        List<Path> jars = new ArrayList<Path>();
        // The glob BasePages*.jar matches both BasePages.jar and numbered jars such as
        // BasePages_00001.jar.
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(getStagingDir(), aPrefix + "*.jar"))
        {
            for (Path jar : dir)
                jars.add(jar);
        }
        // Sorting the paths makes the inventory order independent of the directory listing order.
        Collections.sort(jars);
        for (Path jar : jars)
        {
            String name = jar.getFileName().toString();
            // Cutting the last four characters drops ".jar": BasePages_00001.jar inflates into the
            // directory BasePages_00001, which becomes the first part of each entry name.
            Path inflated = getStagingDir().resolve(name.substring(0, name.length() - 4));
            ParUtilsImpl.getInstance().inflate(new NioFileHolder(jar), inflated);
            List<Path> entries;
            try (Stream<Path> walk = Files.walk(inflated))
            {
                entries = walk.filter(Files::isRegularFile)
                    .filter(p -> !inflated.relativize(p).toString().startsWith("META-INF"))
                    .sorted().collect(Collectors.toList());
            }
            for (Path entry : entries)
                addEntry(aInventory, entry, aIsTemplate);
        }
    }
}
