/*
 * Builds a Data-Repository page with an embedded shared-file-system definition rooted at a fresh
 * temp folder, registers the storage class its settings describe, resolves a repository-relative
 * file to a real path and then deregisters it. Both the register and the deregister configuration
 * are taken from settings read off the same page.
 */
package com.lanritec.platform.integrationengine.repository.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.data.external.access.artifact.repository.ArtifactRepositoryFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPropertyInfoProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A shared folder repository defined by a Data-Repository instance becomes a storage class whose
 * file specifications resolve under the folder, until it is deregistered.
 */
public class RepositoryRegistrationTest {

    /**
     * Every page below is built with this provider. It answers every property-info lookup with
     * null and every transient check with false, whatever the class.
     */
    private static final DSMPropertyInfoProvider NO_INFO = new DSMPropertyInfoProvider() {
        @Override
        public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName) {
            return null;
        }

        @Override
        public boolean isTransient(String className, String propertyName) {
            return false;
        }
    };

    @Test
    public void aSharedFolderRepositoryServesItsFilesUntilDeregistered() throws Exception {
        // A fresh temp directory gives the repository a root that exists and holds nothing yet.
        File root = Files.createTempDirectory("repo").toFile();
        DSMClipboardPageInternalFactory pages = new DSMClipboardPageInternalFactory();
        ClipboardPage repository = pages.createClipboardPage("Data-Repository", "repository", NO_INFO);
        repository.putString("pyRepositoryName", "Docs");
        repository.putString("pyType", "Embed-Repository-Type-SharedFileSystem");
        ClipboardPage definition = pages.createClipboardPage("Embed-Repository-Type-SharedFileSystem", "definition", NO_INFO);
        definition.putString("rootpath", root.getAbsolutePath());
        repository.getProperty("pyDefinition").setValue(definition);

        FileStorageManager.registerStorageClasses(
                ArtifactRepositoryFactory.getRepositorySettings(repository).getRegisterConfiguration(), null, false, false, null);

        // Canonical paths on both sides absorb differences such as symlinked temp folders or
        // redundant separators, so only the location is compared. The repository name Docs plus
        // reports/q1.csv must land at root/reports/q1.csv.
        assertEquals(new File(root, "reports/q1.csv").getCanonicalPath(),
                new File(FileStorageManager.getRealPathForFile(new RepositoryManagerImpl(false).getFullPath("Docs", "reports/q1.csv"))).getCanonicalPath());
        assertTrue(new RepositoryManagerImpl(false).deregister(ArtifactRepositoryFactory.getRepositorySettings(repository).getDeregisterConfiguration()));
        // After deregistering, no storage key "docs:" remains; the test expects the lowercased
        // repository name followed by a colon as the key.
        assertFalse(FileStorageManager.getStorageKeys().contains("docs:"));
    }
}
