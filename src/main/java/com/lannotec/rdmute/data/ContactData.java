package com.lannotec.rdmute.data;

/**
 * The picked contact behind an exception, stored as JSON in its data column: the contact id and
 * lookup key build the badge's contact link, the thumbnail URI its photo.
 */
public class ContactData {
    private String contactId;
    private String lookupKey;
    private String photoThumbnailUri;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public void setPhotoThumbnailUri(String photoThumbnailUri) {
        this.photoThumbnailUri = photoThumbnailUri;
    }
}
