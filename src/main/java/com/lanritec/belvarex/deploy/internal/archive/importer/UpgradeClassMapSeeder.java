/*
 * Puts the class definitions found in an archive's inventory into the engine's class map as
 * replacements, and removes them again with clear. seed and clear are meant as a pair around one
 * import, as Upgrader.importStep uses them in a try/finally. The replacements live in the shared
 * class map, so a missing clear leaves them active for later work.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Seeds the class map, before an upgrade archive is imported, with the class definitions the
 * archive brings (Rule-Obj-Class), so that the import already maps their instances to the tables
 * of the new version.
 */
public class UpgradeClassMapSeeder
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(UpgradeClassMapSeeder.class);

    static final String CLASS_DEFINITION = "Rule-Obj-Class";

    /** @return the number of class definitions seeded */
    public int seed(PegaArchive aArchive) throws PegaArchiveException
    {
        // Keyed by the definition's pyClassName; when two definitions share a name, only the later
        // one in inventory order is kept.
        Map<String, ClipboardPage> replacements = new HashMap<String, ClipboardPage>();
        Iterator iter = aArchive.getInventory().iterator();
        while (iter.hasNext())
        {
            Inventory.InventoryInstance instance = (Inventory.InventoryInstance) iter.next();
            // The match ignores case, so an inventory entry of class "rule-obj-class" is also
            // seeded.
            if (!CLASS_DEFINITION.equalsIgnoreCase(instance.getClassName()))
                continue;
            ClipboardPage classDef = aArchive.getPage(instance);
            if (classDef != null)
                replacements.put(classDef.getString("pyClassName"), classDef);
        }
        // The class map is touched only when at least one definition was found; the count is
        // logged and returned either way.
        if (!replacements.isEmpty())
            PREngineProvider.getData().getClassMap().addReplacements(replacements);
        oLog.infoForced("Seeded the class map with " + replacements.size() + " class definitions of " + aArchive.getFileName());
        return replacements.size();
    }

    /** Ends the seeding once the archive's class definitions are in the database. */
    public void clear()
    {
        PREngineProvider.getData().getClassMap().clearReplacements();
    }
}
