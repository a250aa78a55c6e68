/*
 * Packages one cache-manifest entry as an APP-RESOURCE offline item. packageComponent chooses how
 * to load the content from the file type: assembled files, binary or image files, and script or
 * style files. Bundled script or style files are concatenated; a single one is retried under its
 * full file name. If the content is still blank, it is loaded by relative path, and binary data is
 * base64-encoded. populateOfflineItems sets the transmission and storage formats by extension and
 * appends an "add" item, and no remove item is ever produced.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

public class StaticAssetsPackager extends BaseComponentPackager {
    private static final String VERSION = ModuleVersion.register("$Id: devuser4 $");

    private static final LogHelper oLog = new LogHelper(StaticAssetsPackager.class);

    private static final String CATEGORY = "APP-RESOURCE";
    private static final String HTML_EXTENSION = "html";
    private static final String HTM_EXTENSION = "htm";
    private static final String STYLE_EXTENSION = "css";
    private static final String SCRIPT_EXTENSION = "js";

    /**
     * The entry may be null; packageComponent checks for this and returns early.
     */
    private CacheManifestParser.ManifestEntryInfo entry;
    private StaticContentProvider staticContentProvider;

    StaticAssetsPackager(CacheManifestParser.ManifestEntryInfo entry) {
        this.entry = entry;
        staticContentProvider = new StaticContentProvider();
    }

    public void packageComponent() {
        // With no entry there is nothing to load, so it logs and appends no item.
        if (entry == null){
          oLog.info("Cannot package APP-RESOURCE with null entry");
          return;
        }
        StringBuilder data = new StringBuilder();
        String appName = entry.getAppName();
        String fileName = entry.getFileName();
        String fileExtension = entry.getFileExtension();
        // The assembled-file check tests the raw manifest entry, and it is tried before any of the
        // extension-based branches.
        if(staticContentProvider.isAssembledFile(entry.getEntry())){
            data.append(staticContentProvider.getAssembledFile(appName, entry.getFullFileName(), fileExtension));
        } else if(staticContentProvider.isBinaryFile(fileExtension) || staticContentProvider.isImageFile(fileExtension)){
            data.append(staticContentProvider.getBinaryFileContent(appName, fileName, fileExtension));
        } else if (SCRIPT_EXTENSION.equals(fileExtension) || STYLE_EXTENSION.equals(fileExtension)) {
            // In a bundle, each file's data is followed by "\n", so files "a" and "b" give
            // "a\nb\n".
            if (entry.isBundle()) {
                List<String> fileNames = entry.getFileNames();
                for (String name : fileNames) {
                    data.append(staticContentProvider.getFileData(entry.getAppName(), name, fileExtension)).append("\n");
                }
            } else {
                data.append(staticContentProvider.getFileData(appName, fileName, fileExtension));
                // If the short file name yields blank content, the full file name is tried as
                // well.
                if(StringUtils.isBlank(data.toString())){
                    data.append(staticContentProvider.getFileData(appName, entry.getFullFileName(), fileExtension));
                }
            }
        }

        // Fall back to loading the content by its relative path
        if (StringUtils.isBlank(data.toString())) {
            if(staticContentProvider.isBinaryFile(fileExtension) || staticContentProvider.isImageFile(fileExtension)){
                ByteArrayOutputStream bos = staticContentProvider.getBinaryDataForRelativePath(entry.getRelativePath());
                // Binary data read by relative path is base64-encoded here to match the "base64"
                // transmission format set for these extensions.
                data.append(Base64.getEncoder().encodeToString(bos.toByteArray()));
            } else {
                data.append(staticContentProvider.getFileDataForRelativePath(entry.getRelativePath()));
            }
        }
        populateOfflineItems(entry.getEntry(), fileExtension, data.toString());
    }

    /**
     * The item key is the raw manifest entry, not the value returned by getKey.
     */
    private void populateOfflineItems(String key, String fileExtension, String stream) {
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", CATEGORY);
        offlineItemPage.putString("pyKey", key);
        offlineItemPage.putString("pyFileExtension", fileExtension);
        // Binary and image files go out as base64 and text files as text, both stored as
        // binaryFile; any other extension gets neither format property.
        if (staticContentProvider.isBinaryFile(fileExtension) || staticContentProvider.isImageFile(fileExtension)) {
            offlineItemPage.putString("pyTransmissionFormat", "base64");
            offlineItemPage.putString("pyDataStorageFormat", "binaryFile");
        }
        else if (SCRIPT_EXTENSION.equals(fileExtension) || STYLE_EXTENSION.equals(fileExtension)
                 || HTML_EXTENSION.equals(fileExtension) || HTM_EXTENSION.equals(fileExtension)) {
            offlineItemPage.putString("pyTransmissionFormat", "text");
            offlineItemPage.putString("pyDataStorageFormat", "binaryFile");
        }
        offlineItemPage.putString("pyData", stream);
        offlineItemPage.putString("pyOperation", "add");
        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
    }

    @Override
    public String getKey() {
        // For example, full file name "app" and extension "js" give "app.js".
        return entry.getFullFileName() + "." + entry.getFileExtension();
    }

    @Override
    public String getKeyWithCategory() {
        // Unlike the other packagers, this key carries no category prefix.
        return getKey();
    }

    @Override
    public boolean canProcess() {
        // Every entry is accepted, including a null one, which packageComponent then skips.
        return true;
    }

}
