package com.lanritec.belvarex.data.external.access.artifact.repository;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.integrationengine.repository.RepositoryType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a Data-Repository instance into the storage settings the file storage manager registers
 * and deregisters it with: the repository's name is its storage class, the type page it names
 * (pyType) gives the storage type, and the scalar values of its definition page (pyDefinition)
 * are the settings of that storage class.
 */
public class ArtifactRepositoryFactory {

    private static final String STORAGE_CLASS_PREFIX = "storage/class/";

    /**
     * @param aRepositoryPage a Data-Repository instance
     * @return the settings of the repository the page defines
     * @throws IllegalArgumentException if pyType names no supported repository type
     */
    public static RepositorySettings getRepositorySettings(ClipboardPage aRepositoryPage) {
        return new RepositorySettings(aRepositoryPage);
    }

    /**
     * The settings of one repository, as its registration and deregistration take them.
     */
    public static class RepositorySettings {

        private final String mRepositoryName;
        private final String mStorageType;
        private final ClipboardPage mDefinition;

        RepositorySettings(ClipboardPage aRepositoryPage) {
            mRepositoryName = aRepositoryPage.getString("pyRepositoryName");
            String implClass = aRepositoryPage.getString("pyType");
            String storageType = null;
            for (RepositoryType type : RepositoryType.values()) {
                if (type.getImplClass().equals(implClass)) {
                    storageType = type.getCode();
                }
            }
            if (storageType == null) {
                throw new IllegalArgumentException("Unsupported repository type " + implClass);
            }
            mStorageType = storageType;
            mDefinition = aRepositoryPage.getIfPresent("pyDefinition") == null ? null : aRepositoryPage.getPage("pyDefinition");
        }

        /**
         * @return the name the repository is deregistered under
         */
        public String getDeregisterConfiguration() {
            return mRepositoryName;
        }

        /**
         * @return the storage settings of the repository: "storage/class/&lt;name&gt;:/type" set to
         * the storage type, and "storage/class/&lt;name&gt;:/&lt;property&gt;" for each scalar value
         * of the definition page
         */
        public Map<String, String> getRegisterConfiguration() {
            String root = STORAGE_CLASS_PREFIX + mRepositoryName + ":/";
            Map<String, String> settings = new LinkedHashMap<String, String>();
            settings.put(root + "type", mStorageType);
            if (mDefinition != null) {
                for (Iterator it = mDefinition.keySet().iterator(); it.hasNext();) {
                    String name = String.valueOf(it.next());
                    ClipboardProperty property = mDefinition.getIfPresent(name);
                    if (property != null && property.isScalar() && !property.isEmpty()) {
                        settings.put(root + name, property.getStringValue());
                    }
                }
            }
            return settings;
        }
    }
}
