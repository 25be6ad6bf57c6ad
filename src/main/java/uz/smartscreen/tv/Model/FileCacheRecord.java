/*
 * Holds eleven values for one file record, all set together through the full constructor and read
 * back only through getters. There are no setters, so nothing in this class changes a record after
 * construction.
 */
package uz.smartscreen.tv.Model;

public class FileCacheRecord {

    private String id;
    private String contentType;
    private long sizeBytes;
    private String hash;
    private String localPath;
    private String fileName;
    private String lastSeenDesignId;
    private long lastVerifiedAt;
    private boolean referenced;
    private long lastUsedAt;
    private long createdAt;

    /**
     * Leaves every field at its Java default: strings null, longs 0 and referenced false.
     */
    public FileCacheRecord() {
    }

    /**
     * Copies each argument into the field of the same name without any checks, so nulls, blank
     * paths and negative sizes or times are stored as given.
     */
    public FileCacheRecord(String id, String contentType, long sizeBytes, String hash, String localPath,
                           String fileName, String lastSeenDesignId, long lastVerifiedAt, boolean referenced,
                           long lastUsedAt, long createdAt) {
        this.id = id;
        this.contentType = contentType;
        this.sizeBytes = sizeBytes;
        this.hash = hash;
        this.localPath = localPath;
        this.fileName = fileName;
        this.lastSeenDesignId = lastSeenDesignId;
        this.lastVerifiedAt = lastVerifiedAt;
        this.referenced = referenced;
        this.lastUsedAt = lastUsedAt;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getHash() {
        return hash;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getLastSeenDesignId() {
        return lastSeenDesignId;
    }

    public long getLastVerifiedAt() {
        return lastVerifiedAt;
    }

    public boolean isReferenced() {
        return referenced;
    }

    public long getLastUsedAt() {
        return lastUsedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
