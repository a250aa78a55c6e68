/*
 * Checks that a directory's files were signed by a trusted certificate, using the directory's
 * signature file. The container is parsed from JSON and its certificates decoded in order. The
 * chain is PKIX-validated against a trust anchor taken from the JVM default trust store, and the
 * subject common name of the first certificate is checked against a fixed value. Only after that
 * is the first certificate's public key used to verify every file's signature, and every signed
 * path must exist on disk. Revocation checking is on unless a dynamic system setting says false,
 * and it may set JVM-wide properties. Any failure reaches the caller as a PRException.
 */
package com.lanritec.belvarex.updatemanager.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.util.CheckedExceptionInStreamHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class HotfixSignatureVerifier extends AbstractSignatureManager {
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(HotfixSignatureVerifier.class);

    /**
     * The subject CN that the signing certificate must carry; the comparison is exact and
     * case-sensitive.
     */
    public static final String COMMON_NAME = "Pegasystems Inc.";
    private static final String OCSP_ENABLE = "ocsp.enable";
    private static final String CRL_DP_ENABLE = "com.sun.security.enableCRLDP";
    /**
     * Read only for the dynamic setting that switches revocation checking.
     */
    private final SystemSettings systemSettings;

    public HotfixSignatureVerifier(ProviderFactory providerFactory) {
        this.systemSettings = providerFactory.getExecProvider().getSystemSettings();
    }

    public void verifySignatures(final IFileHolder dir) throws PRException {
        final IFileHolder sigFile = dir.resolve(SIGNATURE_FILE_NAME);
        if (!sigFile.exists()) {
            throw new PRException("Signature file missing from " + dir.getName());
        }

        // The steps run in this order so that the public key of the first certificate is trusted
        // before any file signature relies on it. Every exception, including a PRException from a
        // later step and an IndexOutOfBoundsException for an empty certificate list, is rewrapped
        // with a "Failed to verify signatures" prefix.
        try {

            final SignatureContainer container = getSignatureContainer(sigFile);
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final List<X509Certificate> pegaCertChain = getX509Certificates(container, factory);
            final X509Certificate pegaCert = pegaCertChain.get(0);

            verifyCertificatePath(factory, pegaCertChain);
            verifyCertificateCommonName(pegaCert);
            verifySignaturesWithTrustedCert(dir, container, pegaCert);

            return;

        } catch (Exception e) {
            throw new PRException("Failed to verify signatures: " + e.getMessage(), e);
        }
    }

    private void verifySignaturesWithTrustedCert(final IFileHolder dir, final SignatureContainer container, final X509Certificate pegaCert) throws Exception {
        final PublicKey key = pegaCert.getPublicKey();
        final List<FileSignature> signatures = Arrays.asList(container.getSignatures());
        // Each file on disk must have a signature, or verifyFileSignature throws, and each
        // signature must have a file, as checked below, so the two path sets must match. For
        // example, files a.jar and lib/b.jar with signatures for a.jar, lib/b.jar and c.jar leave
        // c.jar missing, and the check fails.
        try (Stream<FileToSign> pathsToVerifyStream = collectFilesToSign("", dir)) {
            Set<String> verifiedPaths = CheckedExceptionInStreamHelper.returnResultUnwrappingException(() -> pathsToVerifyStream
                .map(CheckedExceptionInStreamHelper.wrapFunctionException(fileToSign -> verifyFileSignature(fileToSign, key, signatures), Exception.class))
                .collect(Collectors.toSet()), Exception.class);
            Set<String> expectedPaths = signatures.stream().map(FileSignature::getPath).collect(Collectors.toSet());
            Set<String> missingPaths = expectedPaths.stream().filter(path -> !verifiedPaths.contains(path)).collect(Collectors.toSet());
            if (!missingPaths.isEmpty()) {
                throw new PRException("Found signatures for the following files, but not the files themselves: " + missingPaths);
            }
        }
    }

    private X509TrustManager getSystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException
    {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the JVM default trust store. If no
        // X509TrustManager exists, a bare RuntimeException is thrown.
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        return Arrays.stream(trustManagers)
                .filter(trustManager -> trustManager instanceof X509TrustManager)
                .map(trustManager -> (X509TrustManager) trustManager)
                .findFirst()
                .orElseThrow(RuntimeException::new);
    }

    @VisibleForTesting
    X509Certificate findMatchingRootCert(List<X509Certificate> pegaCertChain) throws Exception
    {
        // Assumes the chain is ordered from the signing certificate upward without the root, so
        // the issuer of the last entry names the root, which must appear among the trust store's
        // accepted issuers.
        final Principal highestCertPrincipal = pegaCertChain.get(pegaCertChain.size() - 1).getIssuerDN();
        final X509Certificate[] acceptedIssuers = getAcceptedIssuers();
        return Arrays.stream(acceptedIssuers)
            .filter(cert -> highestCertPrincipal.equals(cert.getSubjectDN()))
            .findFirst()
            .orElseThrow(() -> new PRException(
                "Could not find the root CA for the certificate chain. Expected to find this root certificate: '" +
                highestCertPrincipal.getName() + "'. Most likely, this root CA is missing from the JVM trust store, and must be added."));
    }

    /**
     * Package-visible so a test can supply its own issuers in place of the JVM trust store.
     */
    @VisibleForTesting
    X509Certificate [] getAcceptedIssuers() throws NoSuchAlgorithmException, KeyStoreException
    {
        return getSystemTrustManager().getAcceptedIssuers();
    }

    private void verifyCertificatePath(final CertificateFactory factory, final List<X509Certificate> pegaCertChain) throws Exception {

        final X509Certificate rootCertificate = findMatchingRootCert(pegaCertChain);;
        // The trust anchor has no name constraints (null), and it is the only anchor the validator
        // may chain to.
        final TrustAnchor anchor = new TrustAnchor(rootCertificate, null);
        final PKIXParameters params = new PKIXParameters(Collections.singleton(anchor));
        // Revocation is checked when the setting is absent or has any value other than "false"
        // (compared without regard to case).
        if (!"false".equalsIgnoreCase(systemSettings.getDynamic("Pega-UpdateManager", "hotfixmanager/enableRevocation"))) {
            try {
                // In order to use OCSP and/or CRLs, the following two properties need to be set to true in the JVM.
                String crlDpEnable = System.getProperty(CRL_DP_ENABLE);
                if (crlDpEnable == null) {
                    System.setProperty(CRL_DP_ENABLE, "true");
                }
                String ocspEnable = Security.getProperty(OCSP_ENABLE);
                if (ocspEnable == null) {
                    Security.setProperty(OCSP_ENABLE, "true");
                } else {
                    if ("false".equalsIgnoreCase(ocspEnable)) {
                        oLog.warn("Will not be able to use OCSP to check for certificate revocation, as it is disabled");
                    }
                }
            } catch (SecurityException ex) {
                oLog.warn("Failed to set OCSP to Enabled");
            }

            final List<X509CRL> crlList = new ArrayList<>();
            int i = 0;

            InputStream in;
            // Loads CRL0.crl, CRL1.crl and so on from this class's package on the classpath,
            // stopping at the first missing index. For example, if CRL0 and CRL2 exist, only CRL0
            // is read.
            while (true) {
                in = this.getClass().getResourceAsStream("CRL" + i + ".crl");

                try {
                    if (in == null) {
                        break;
                    }
                    // Add it to the list
                    crlList.add((X509CRL) factory.generateCRL(in));
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }

                ++i;
            }

            // With no bundled CRLs, revocation stays enabled and relies on OCSP or CRL
            // distribution points from the certificates.
            if (!crlList.isEmpty()) {
                final CertStore crlStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(crlList));
                params.addCertStore(crlStore);
            }
        } else {
            params.setRevocationEnabled(false);
        }

        // The CertPath keeps the list order; validate throws if the chain does not lead to the
        // anchor, or if revocation fails.
        final CertPath certificatePath = factory.generateCertPath(pegaCertChain);
        final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        validator.validate(certificatePath, params);
    }

    private void verifyCertificateCommonName(final X509Certificate pegaCert) throws CertificateEncodingException, PRException {
        // BouncyCastle's holder exposes the subject's RDNs of type CN; only the first value of the
        // first CN is compared.
        final RDN [] subjectCNs = new JcaX509CertificateHolder(pegaCert).getSubject().getRDNs(BCStyle.CN);
        if (subjectCNs.length == 0) {
            throw new PRException("Invalid certificate: subject contains no common names");
        }

        final String commonName = subjectCNs[0].getFirst().getValue().toString();
        if (!commonName.equals(COMMON_NAME)) {
            throw new PRException("Invalid certificate: expected common name to be for " + COMMON_NAME + " but was instead for " + commonName);
        }
    }
    private List<X509Certificate> getX509Certificates(final SignatureContainer container, final CertificateFactory factory) throws CertificateException {

        // Each byte array is parsed as one X.509 certificate, and the container order is kept
        // because the verifier depends on index 0 and the last index.
        final X509Certificate [] certs = CheckedExceptionInStreamHelper.returnResultUnwrappingException(() -> Arrays.stream(container.getCertificates())
            .map(ByteArrayInputStream::new)
            .map(CheckedExceptionInStreamHelper.wrapFunctionException(inStream -> (X509Certificate)factory.generateCertificate(inStream), CertificateException.class))
            .toArray(X509Certificate[]::new), CertificateException.class);

        return Arrays.asList(certs);
    }

    private SignatureContainer getSignatureContainer(final IFileHolder sigFile) throws IOException {
        try (InputStream in = sigFile.getFileAsStream()) {
            // Jackson builds the container through its @JsonCreator constructor; the try block
            // closes the stream.
            final ObjectMapper jsonMapper = new ObjectMapper();
            return jsonMapper.readValue(in, SignatureContainer.class);
        }
    }

    private String verifyFileSignature(final FileToSign file, final PublicKey key, final List<FileSignature> signatures) throws GeneralSecurityException, IOException, PRException {

        // Looks for the first signature whose path equals the file's path exactly, so for
        // duplicate entries only the first is used.
        byte [] sigBytes = signatures.stream().filter(signature -> file.getPath().equals(signature.path))
            .map(FileSignature::getSignature)
            .findFirst()
            .orElseThrow(() -> new PRException("No signature found for " + file.getPath()));

        // A fresh Signature for each file, since a verify call resets the object's state.
        final Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
        sig.initVerify(key);
        loadFileContentsIntoSignature(file, sig);
        // verify returns false on a mismatch but can also throw SignatureException for malformed
        // signature bytes.
        if (!sig.verify(sigBytes)) {
            throw new PRException("Signature does not match for " + file.getPath());
        }

        // The path is returned so that the caller can collect the set of verified paths.
        return file.getPath();
    }
}
