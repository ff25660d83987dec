/*
 * Stand-in for Firebase Storage's StorageMetadata: the metadata given with an upload. Only the
 * content type is kept; it is stored with the object's bytes.
 */
package com.google.firebase.storage;

public class StorageMetadata {

    final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    /** Builds the metadata passed to StorageReference.putBytes. */
    public static class Builder {
        private String contentType;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
