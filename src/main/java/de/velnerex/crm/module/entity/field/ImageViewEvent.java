package de.velnerex.crm.module.entity.field;

/**
 * Request to open an image field in the image viewer, or in the signature pad when the field is a
 * signature field.
 */
public class ImageViewEvent {

    private final FieldImageView mField;
    private final boolean mIsSignatureField;
    private final boolean mIncludeTimestamp;
    private final String mFragmentTag;

    public ImageViewEvent(FieldImageView field, boolean isSignatureField, boolean includeTimestamp, String fragmentTag) {
        mField = field;
        mIsSignatureField = isSignatureField;
        mIncludeTimestamp = includeTimestamp;
        mFragmentTag = fragmentTag;
    }

    public FieldImageView getField() {
        return mField;
    }

    public boolean isSignatureField() {
        return mIsSignatureField;
    }

    public boolean isIncludeTimestamp() {
        return mIncludeTimestamp;
    }

    public String getFragmentTag() {
        return mFragmentTag;
    }
}
