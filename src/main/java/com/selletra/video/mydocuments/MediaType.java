package com.selletra.video.mydocuments;

/**
 * Media kinds handled by the storage helpers, each with a wildcard MIME type.
 */
public enum MediaType {
    
    VIDEO("video/*"),
    AUDIO("audio/*"),
    IMAGE("image/*");
    
    private final String mimeType;
    
    MediaType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    public final String getMimeType() {
        return mimeType;
    }
}
