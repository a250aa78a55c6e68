/*
 * Builds ZIP and 7z archives entirely in memory and returns them as byte arrays. The
 * compressionHandler overloads dispatch on the compression type string to a private builder: the
 * map overloads make one entry per key, and the byte-array overloads make a single entry.
 * compressionHandlerToZip builds the same inner archive, then stores it as the only entry of an
 * outer ZIP and updates the caller's StringBuilder name with an extension. getInstance creates one
 * shared instance lazily, and the object holds no state, so each builder depends only on its
 * arguments.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * <p>
 * Utility class for compressing input files into archive files.
 * <p>
 *
 */
@SuppressWarnings("PMD.ExcessiveImports")
public class SystemOperationsCompressionUtils
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ClusterManagementUtils.class);

    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static SystemOperationsCompressionUtils INSTANCE = null;

    /**
     * The switch statements match these strings by exact, case-sensitive equality, so only the
     * values of LZMA and ZIP select a builder. Any other string is logged and rejected with
     * IllegalArgumentException, and a null type throws NullPointerException from the switch
     * itself.
     */
    static final String LZMA = "LZMA";
    static final String sevenZ = "LZMA";
    static final String zip = "ZIP";
    static final String ZIP = "ZIP";

    SystemOperationsCompressionUtils(){}

    public static SystemOperationsCompressionUtils getInstance(){
        if(INSTANCE == null){
            INSTANCE = new SystemOperationsCompressionUtils();
        }
        return INSTANCE;
    }

    /**
     * Each key becomes an archive entry name and its value becomes that entry's text: LZMA gives a
     * 7z archive and ZIP gives a ZIP archive. The result is null when either builder catches an
     * error, because both keep their initial null output in that case.
     */
    public byte[] compressionHandler(Map<String, String> contents, String targetName, String compressionType) {
        byte[] output = null;

        switch (compressionType) {
            case LZMA:
                output = create7Zip(contents, targetName);
                break;
            case ZIP:
                output = createZip(contents, targetName);
                break;
            default:
                oLog.error("Invalid compression type: \""+compressionType+"\" specified");
                throw new IllegalArgumentException("Invalid compression type: \""+compressionType+"\" specified");
        }
        return output;
    }

    /**
     * Uses the same dispatch as the map overload, but the whole array becomes one entry named
     * targetName.
     */
    public byte[] compressionHandler(byte[] contents, String targetName, String compressionType) {
        byte[] output = null;

        switch (compressionType) {
            case LZMA:
                output = create7Zip(contents, targetName);
                break;
            case ZIP:
                output = createZip(contents, targetName);
                break;
            default:
                oLog.error("Invalid compression type: \""+compressionType+"\" specified");
                throw new IllegalArgumentException("Invalid compression type: \""+compressionType+"\" specified");
        }
        return output;
    }

    /**
     * Builds the inner archive under the current targetName. It then appends .7z or .zip to the
     * builder unless the name already contains that text anywhere, and stores the inner archive as
     * the single entry of an outer ZIP under the extended name. For example, "logs" with ZIP gives
     * an inner ZIP, the builder becomes "logs.zip", and the outer entry is "logs.zip". Callers
     * read the new name back from the same StringBuilder.
     */
    public byte[] compressionHandlerToZip(Map<String, String> contents, StringBuilder targetName, String compressionType) {
        byte[] output = null;

        switch (compressionType) {
            case LZMA:
                output = create7Zip(contents, targetName.toString());
                if (!targetName.toString().contains(".7z")) {
                    targetName.append(".7z");
                }
                break;
            case ZIP:
                output = createZip(contents, targetName.toString());
                if (!targetName.toString().contains(".zip")) {
                    targetName.append(".zip");
                }
                break;
            default:
                oLog.error("Invalid compression type: \""+compressionType+"\" specified");
                throw new IllegalArgumentException("Invalid compression type: \""+compressionType+"\" specified");
        }
        // The name is read after the append, so the outer entry carries the extension.
        return createZip(output, targetName.toString());
    }

    /**
     * Byte-array counterpart: the inner single entry is named by targetName before the extension
     * is appended, and the outer ZIP entry uses the extended name.
     */
    public byte[] compressionHandlerToZip(byte[] contents, StringBuilder targetName, String compressionType) {
        byte[] output = null;

        switch (compressionType) {
            case LZMA:
                output = create7Zip(contents, targetName.toString());
                if(!targetName.toString().contains(".7z")) {
                    targetName.append(".7z");
                }
                break;
            case ZIP:
                output = createZip(contents, targetName.toString());
                if(!targetName.toString().contains(".zip")) {
                    targetName.append(".zip");
                }
                break;
            default:
                oLog.error("Invalid compression type: \""+compressionType+"\" specified");
                throw new IllegalArgumentException("Invalid compression type: \""+compressionType+"\" specified");
        }
        return createZip(output, targetName.toString());
    }

    /**
     * Creates a zip binary collection of contents. Entries with null or empty content are skipped.
     * @param contents -- Contents of the file to get compressed
     * @param compressedName  -- name of the zip file.
     */
    private byte[] createZip(Map<String,String> contents, String compressedName){
        // Stays null if writing fails, because the inner catch only logs the error.
        byte[] output = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipArchiveOutputStream zippedUp = new ZipArchiveOutputStream(baos);
        try {
            try {
                for(Map.Entry<String, String> content : contents.entrySet()){
                    // Null or empty values produce no entry, so a map whose values are all empty
                    // yields a ZIP with no entries.
                    if(content.getValue() != null && !content.getValue().isEmpty())
                    {
                        ZipArchiveEntry entry = new ZipArchiveEntry(content.getKey());
                        entry.setSize(content.getValue().length());
                        zippedUp.putArchiveEntry(entry);
                        zippedUp.write(content.getValue().getBytes());
                        zippedUp.closeArchiveEntry();
                    }
                }
                // Closing writes the ZIP central directory, so baos must be read only after close
                // or the archive would be incomplete.
                zippedUp.close();
                output = baos.toByteArray();
            } catch (Exception e) {
                oLog.error("Error adding content to zip file ", e);
            }
            return output;
        }
        catch (Exception e){
            throw new SystemOperationsException("IO exception encountered when trying to create ZIP archive: %s" + e.getMessage());
        }
    }

    /**
     * Wraps the whole array as one entry named compressedName. Failures are only logged, and
     * whatever bytes reached the buffer are returned, so this overload never returns null.
     */
    private byte[] createZip(byte[] contents, String compressedName){
        byte[] output = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipArchiveOutputStream zippedUp = new ZipArchiveOutputStream(baos);
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(compressedName);
        try {
            zippedUp.putArchiveEntry(zipEntry);
            zippedUp.write(contents);
            zippedUp.closeArchiveEntry();
            zippedUp.close();
           }
        catch (Exception e){
            oLog.error("Exception thrown while creating zip file for " + compressedName, e);
        }
        output = baos.toByteArray();
        return output;
    }

    /**
     * Create a 7z binary collection of contents. Entries with null or empty content are skipped.
     * @param contents -- Contents of the file to get compressed
     * @param compressedName  -- name of the 7z file.
     */
    @VisibleForTesting
    private byte[] create7Zip(Map<String,String> contents, String compressedName){
        byte[] output = null;
        // Try-with-resources closes both the channel and the 7z writer. The bytes are copied out
        // before the writer closes.
        try(SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel()){
            try(SevenZOutputFile outputFile = new SevenZOutputFile(channel)) {
                for(Map.Entry<String, String> content : contents.entrySet()){
                    if(content.getValue() != null && !content.getValue().isEmpty())
                    {
                        SevenZArchiveEntry theArchiveEntry = new SevenZArchiveEntry();
                        theArchiveEntry.setSize(content.getValue().length());
                        theArchiveEntry.setName(content.getKey());
                        outputFile.putArchiveEntry(theArchiveEntry);
                        outputFile.write(content.getValue().getBytes());
                        outputFile.closeArchiveEntry();
                    }
                }
                // The 7z headers are finalized only by finish(), so channel.array() must be read
                // after it.
                outputFile.finish();
                // array() returns the backing buffer, which can be larger than the data written,
                // so only the first size() bytes are copied.
                output=Arrays.copyOf(channel.array(), (int) channel.size());
            } catch (Exception e) {
                // On any failure output stays null, and the callers pass that null on unchanged.
                oLog.error("Error adding content to 7z file for " + compressedName, e);
            }
        }
        catch (Exception e){
            oLog.error("Error generating 7z file for " + compressedName, e);
        }
        return output;
    }

    @VisibleForTesting
    private byte[] create7Zip(byte[] contents, String compressedName){
        byte[] output = null;
        try(SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel()) {
            try(SevenZOutputFile outputFile = new SevenZOutputFile(channel);){
                SevenZArchiveEntry sevenZEntry = new SevenZArchiveEntry();
                sevenZEntry.setName(compressedName);
                sevenZEntry.setSize(contents.length);
                outputFile.putArchiveEntry(sevenZEntry);
                outputFile.write(contents);
                outputFile.closeArchiveEntry();
                // finish() writes the 7z headers that the copy below depends on.
                outputFile.finish();
                output = Arrays.copyOf(channel.array(), (int) channel.size());
            }
            catch (Exception e){
                oLog.error("Error adding content to 7z file for " + compressedName, e);
            }
        }
        catch (Exception e){
            oLog.error("Error generating 7z output file for " + compressedName, e);
        }
        return output;
    }
}
