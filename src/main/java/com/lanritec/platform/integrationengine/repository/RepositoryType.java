package com.lanritec.platform.integrationengine.repository;

/**
 * Supported repository types, each pairing the code used in configuration with the key of its
 * facade implementation.
 */
public enum RepositoryType {

    /**
     * Jfrog Artifactory Repository Type
     */
    JFROG_ARTIFACTORY("artifactory", "Embed-Repository-Type-Jfrog"),

    /**
     * Amazon S3 Repository Type
     */
    AMAZON_S3("aws-s3", "Embed-Repository-Type-S3"),
    
    /**
     * Azure Blob Repository Type
     */
    AZURE("azureblob", "Embed-Repository-Type-Azure"),

    /**
     * Shared Folder Repository Type
     */
    SHARED_FOLDER("filesystem", "Embed-Repository-Type-SharedFileSystem");

    private final String code;
    private final String implClass;

    RepositoryType(String code, String implClass) {
        this.code = code;
        this.implClass = implClass;
    }

    public String getCode() {
        return code;
    }

    public String getImplClass() {
        return implClass;
    }

    /**
     * Returns the RepositoryType for the provided code.
     * When comparing codes, this method will use case insensitive comparison
     *
     * @param code - String value of the type
     * @return Type enum value
     * @throws IllegalArgumentException, if no type matches a the code
     */
    public static RepositoryType getRepositoryByCode(String code) {
        // The null check sits inside the loop, so it runs only because values() is never empty; it
        // throws before any comparison.
        for (RepositoryType repositoryType : RepositoryType.values()) {
            if (code == null) {
                throw new IllegalArgumentException("Null value specified, not an accepted value for this enum.");
            }

            // Codes match case-insensitively, so "AWS-S3" resolves to AMAZON_S3.
            if (code.equalsIgnoreCase(repositoryType.getCode())) {
                return repositoryType;
            }
        }
        throw new IllegalArgumentException("Specified value '" + code + "' did not match any enum entry.");
    }

    /**
     * @return the key of the repository facade implementation
     */
    @Override
    public String toString() {
        // Returns the implementation key rather than the enum name, so string concatenation or
        // logging shows that key.
        return implClass;
    }

}
