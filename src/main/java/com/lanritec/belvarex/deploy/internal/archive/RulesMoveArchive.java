/*
 * Lists the pages of a RulesMove archive from its extracted staging directory. Every regular file
 * under that directory, except the descriptor and the META-INF content, is added to a new
 * inventory in sorted path order.
 */
package com.lanritec.belvarex.deploy.internal.archive;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A RulesMove file: a jar whose own entries are the pages, with the PegaMOVE.xml descriptor and
 * the META-INF entries left out. Its inventory takes the order given (Inventory.MAPORDER_*,
 * rules-move order for the import).
 */
public class RulesMoveArchive extends PegaArchiveImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    static final String DESCRIPTOR = "PegaMOVE.xml";

    public RulesMoveArchive(IFileHolder aFile, Properties aPropSubs, int aSortOrder) throws PegaArchiveException
    {
        super(aFile, aPropSubs, aSortOrder);
    }

    @Override
    protected ParInventory buildInventoryFromEntries() throws IOException, InvalidStreamError
    {
        ParInventory inventory = newInventory();
        Path root = getStagingDir();
        List<Path> entries;
        // The walk stream holds open directory handles, so try-with-resources closes it before any
        // entry is added.
        try (Stream<Path> walk = Files.walk(root))
        {
            entries = walk.filter(Files::isRegularFile)
                .filter(p -> {
                    // Relative names use forward slashes so the filter works with either
                    // separator. Any path that begins with META-INF is dropped, but the descriptor
                    // is dropped only at the root, so a nested PegaMOVE.xml stays an entry.
                    String name = root.relativize(p).toString().replace('\\', '/');
                    return !name.startsWith("META-INF") && !name.equals(DESCRIPTOR);
                })
                .sorted().collect(Collectors.toList());
        }
        for (Path entry : entries)
            addEntry(inventory, entry, false);
        return inventory;
    }
}
