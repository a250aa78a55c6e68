/*
 * Provides shared helpers and JSON data types for signing and verifying a directory of files.
 * collectFilesToSign walks a directory tree into a stream of FileToSign entries, each keyed by a
 * slash-separated relative path, and leaves out the signature file. loadFileContentsIntoSignature
 * feeds one entry's bytes into a java.security.Signature. SignatureContainer and FileSignature
 * mirror the JSON signature file: a certificate chain plus one signature per relative path, which
 * HotfixSignatureVerifier matches against the paths from collectFilesToSign.
 */
package com.lanritec.belvarex.updatemanager.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.util.stream.Stream;

public abstract class AbstractSignatureManager
{
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    /**
     * The filter in collectFilesToSign runs again at every level of the walk, so an entry with
     * exactly this name is skipped in subdirectories too and is never itself signed or verified.
     */
    public static final String SIGNATURE_FILE_NAME = "SIGFILE.JSON";
    /**
     * The verifier creates each per-file Signature with this name: RSA over a SHA-256 digest.
     */
    protected static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * basePath must be empty or end with '/', because names are appended to it directly. For
     * example, with basePath "" a child directory lib holding a.jar yields the path lib/a.jar.
     */
    protected static Stream<FileToSign> collectFilesToSign(String basePath, IFileHolder dir) throws IOException {
        return dir.children()
            .filter(file -> !SIGNATURE_FILE_NAME.equals(file.getName()))
            .flatMap(file -> {

                if (file.isDirectory()) {
                    try {
                        // A stream lambda cannot throw the checked IOException of the nested walk,
                        // so it is rethrown as the unchecked PRRuntimeException.
                        return collectFilesToSign(basePath + file.getName() + '/', file);
                    } catch (IOException e) {
                        throw new PRRuntimeException("Failed to enumerate files");
                    }
                }

                return Stream.of(new FileToSign() {
                    public String getPath() {
                        return basePath + file.getName();
                    }

                    // Opens the file only when asked, so walking the tree opens no files; the
                    // caller closes the stream, as loadFileContentsIntoSignature does.
                    public InputStream getInputStream() throws IOException {
                        return file.getFileAsStream();
                    }
                });
            });
    }

    protected static void loadFileContentsIntoSignature(FileToSign file, Signature sig) throws IOException, SignatureException {
        try (InputStream in = file.getInputStream()) {
            try (BufferedInputStream bufIn = new BufferedInputStream(in)) {
                byte [] buf = new byte[4096];
                int len;
                // read returns -1 only at end of stream, and only the len bytes actually read are
                // passed to update, so a short final chunk does not add stale buffer bytes.
                while ((len = bufIn.read(buf)) >= 0) {
                    sig.update(buf, 0, len);
                }
            }
        }
    }


    protected static class SignatureContainer {

        /**
         * Encoded X.509 certificates. The verifier uses entry 0 as the signing certificate and
         * looks up the issuer of the last entry in the JVM trust store.
         */
        private final byte[][] certificates;
        private final FileSignature[] signatures;

        @JsonCreator
        public SignatureContainer(@JsonProperty("certificates") byte[][] certificates, @JsonProperty("signatures") FileSignature[] signatures) {
            this.certificates = certificates;
            this.signatures = signatures;
        }

        public byte[][] getCertificates() {
            return certificates;
        }

        public FileSignature [] getSignatures() {
            return signatures;
        }
    }

    protected static class FileSignature {

        /**
         * The relative path, in the form produced by collectFilesToSign. It is protected so the
         * verifier can compare it without the getter.
         */
        protected final String path;
        private final byte[] signature;

        @JsonCreator
        public FileSignature(
            @JsonProperty("path") String path,
            @JsonProperty("signature") byte [] signature
        ) {
            this.path = path;
            this.signature = signature;
        }

        public String getPath() {
            return path;
        }

        public byte [] getSignature() {
            return signature;
        }
    }

    public interface FileToSign {

        String getPath();

        InputStream getInputStream() throws IOException;
    }


}
