/*
 * Builds a fixed list of importable entries from an application bundle's steps in the constructor;
 * iteration, stream, size and emptiness all read that list. A step marked as a car directory is
 * walked recursively under the bundle's staging directory, and each .jar found becomes a
 * CodeArchive entry named by its path from the directory's parent, with "/" between elements.
 * Every other step becomes one entry whose type, set name and version come from the step's flags
 * and the bundle info.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.archive.ApplicationStep;
import com.lanritec.belvarex.deploy.internal.archive.info.BundleInfo;
import com.lanritec.belvarex.deploy.internal.util.NioFileHolder;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * This ApplicationInventory implements an ImportableInventory to be consumed
 * by an ImportAgent by traversing the contents of an ApplicationBundle and
 * exposing components as ImportableInventoryInstances to the Import process.
 *
 */
public class ApplicationInventory implements ImportableInventory, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String VERSION = ModuleVersion.register("$Id: ApplicationInventory.java 157674 2015-10-08 18:44:47Z UserAlpha $");

    protected static final LogHelper oLog = new LogHelper(ApplicationInventory.class);

    private List<ApplicationInventoryInstance> mInventory = new ArrayList<>();

    public ApplicationInventory(ApplicationBundle aApplicationBundle)
    {
        ApplicationStep[] aSteps = aApplicationBundle.getApplicationSteps();

        for (ApplicationStep aStep : aSteps)
        {

            // Fetched again on each step; the car directory branch looks up the code set name and
            // version by directory name, and the other branch hands the info to the entry.
            BundleInfo aBundleInfo = aApplicationBundle.getImportableInfo();

            if (aStep.isCarDir())
            {
                //We need to decompose the car directory into it's subcomponents
                //for import

                String carDir = aStep.getName();

                //Perform directory traversal security check
                SystemManagementUtils.checkForPathTraversal(carDir);

                // The step name is resolved against the staging directory, and every jar found
                // below it shares the code set name and version looked up for that directory name.
                addCarDir(
                        /*codeDir*/aApplicationBundle.getStagingDir().resolve(carDir),
                        /*codeSetName*/aBundleInfo.getCodeSetName(carDir),
                        /*codeSetVersion*/aBundleInfo.getCodeSetVersion(carDir)
                        );

            }
            else
            {
                // The entry's file comes from the bundle by step name, so it refers to the
                // bundle's inner file rather than a path under the staging directory.
                mInventory.add(new ApplicationInventoryInstance(
                        /*applicationStep*/aStep,
                        /*bundleInfo*/aBundleInfo,
                        aApplicationBundle.getInnerFile(aStep.getName())));
            }

        }

    }

    /**
     * Starts the walk with the root as both the code directory and the current path, so every
     * nested jar is named relative to the same root.
     */
    private void addCarDir(Path codeDir, String codeSet, String codeVersion)
    {
        addCarDir(codeDir, codeDir, codeSet, codeVersion);
    }

    /**
     * A path that is missing or not a directory adds nothing. Non-jar files are skipped, and the
     * jar test ignores case, so "LIB.JAR" matches. No sorting is applied, so entries follow the
     * order in which Files.list returns them. An IOException at any depth aborts the constructor
     * as a PRRuntimeException.
     */
    private void addCarDir(Path codeDir, Path currentPath, String codeSet, String codeVersion)
    {
        if (Files.isDirectory(currentPath) && Files.exists(currentPath))
        {
            // Try-with-resources closes each directory's stream; each recursive call opens and
            // closes its own stream for its level.
            try (Stream<Path> dirContents = Files.list(currentPath))
            {
                dirContents.forEach(innerPath ->
                    {
                        if (Files.isDirectory(innerPath) && Files.exists(innerPath))
                        {
                            addCarDir(codeDir, innerPath, codeSet, codeVersion);
                        }
                        else if (innerPath.getFileName().toString().toLowerCase().endsWith(".jar"))
                        {
                            mInventory.add(new ApplicationInventoryInstance(
                                    /*pathname*/getInnerCodeDirPath(codeDir,innerPath),
                                    /*setName*/codeSet,
                                    /*setVersion*/codeVersion,
                                    /*file*/new NioFileHolder(innerPath)));

                        }
                    });

            }
            catch (IOException e)
            {
                throw new PRRuntimeException(e);
            }


        }
    }

    /**
     * Relativizes against the parent so the name begins with the car directory itself. Example:
     * codeDir /stage/lib and innerPath /stage/lib/sub/a.jar give lib/sub/a.jar. The elements are
     * joined with "/" instead of Path.toString, which would use backslashes on Windows.
     */
    private String getInnerCodeDirPath(Path codeDir, Path innerPath)
    {
        return StreamSupport.stream(codeDir.getParent().relativize(innerPath).spliterator(), false)
                .map(Path::toString)
                //always join with "/" regardless of the platform separator
                .collect(Collectors.joining("/"));
    }

    @Override
    public Iterator<ApplicationInventoryInstance> iterator()
    {
        return mInventory.iterator();
    }

    @Override
    public Stream<ApplicationInventoryInstance> stream()
    {
        return mInventory.stream();
    }

    @Override
    public int size()
    {
        return mInventory.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mInventory.isEmpty();
    }

    @Override
    public boolean isLightweight()
    {
        return false;
    }

    /**
     * A non-static inner class, so each entry keeps a reference to its enclosing inventory, and
     * serializing an entry also serializes that inventory.
     */
    public class ApplicationInventoryInstance implements BundleInventoryInstance, Serializable
    {
        private static final long serialVersionUID = 1L;

        private String instanceName;
        private String setName;
        private String setVersion;
        /**
         * Stays null when a step is flagged as none of car, par or sar.
         */
        private String instanceType;
        private boolean isDBConfig = false;

        private final IFileHolder file;

        /**
         * The car and par checks exclude each other, but the sar check comes after them. A step
         * flagged as both par and sar therefore ends up as SchemaArchive while keeping its ruleset
         * name and version. Name and version stay empty strings unless a car or par branch fills
         * them.
         */
        public ApplicationInventoryInstance(final ApplicationStep aStep,
                                            final BundleInfo aInfo,
                                            final IFileHolder file)
        {
            this.file = file;

            setInstanceName(aStep.getName());
            String name = "";
            String version = "";

            if (aStep.isCarFile())
            {
                instanceType = "CodeArchive";
                name = aInfo.getCodeSetName();
                version = aInfo.getCodeSetVersion();

            }
            else if (aStep.isParFile())
            {
                instanceType = "PegaArchive";
                RuleSetSpecification aSpec = aStep.getRuleSetSpec();

                // A par step with no ruleset specification leaves name and version as empty
                // strings, not null.
                if (aSpec != null)
                {
                    name = aSpec.getName();
                    version = aSpec.getVersionString();
                }
            }

            if (aStep.isSarFile())
            {
                instanceType = "SchemaArchive";
            }

            setSetName(name);
            setSetVersion(version);

            // Only this constructor can mark an entry as DB configuration; jar entries from car
            // directories always report false.
            if (aStep.isDBConfig())
            {
                isDBConfig = true;
            }
        }

        /**
         * Used for jars found inside car directories; the pathname is the "/"-joined relative name
         * built by getInnerCodeDirPath.
         */
        public ApplicationInventoryInstance(String pathname,
                                            String setName,
                                            String setVersion,
                                            IFileHolder file)
        {
            this.instanceType = "CodeArchive";
            setInstanceName(pathname);
            setSetName(setName);
            setSetVersion(setVersion);
            this.file = file;
        }

        @Override
        public String getInstanceType()
        {
            return instanceType;
        }

        @Override
        public String getInstanceName()
        {
            return instanceName;
        }

        @Override
        public String getSetName()
        {
            return setName;
        }

        @Override
        public String getSetVersion()
        {
            return setVersion;
        }

        /**
         * The setters are public, so the name, set name and version can change after the inventory
         * is built.
         */
        public void setInstanceName(String aInstanceName)
        {
            instanceName = aInstanceName;
        }

        public void setSetName(String aSetName)
        {
            setName = aSetName;
        }

        public void setSetVersion(String aSetVersion)
        {
            setVersion = aSetVersion;
        }


        @Override
        public boolean isDBConfigArchive()
        {
            return isDBConfig;
        }

        @Override
        public IFileHolder getFile()
        {
            return this.file;
        }

    }


}
