package de.velnerex.crm.module.entity.localCache;

/**
 * Loading state of the image of one field, sent through DefaultObservable so that the field view
 * and the image level can show or hide their progress indicator.
 */
public class ImageStatus {

    public enum ProgressVisibility {
        VISIBLE,
        INVISIBLE
    }

    private final String mFieldName;
    private final ProgressVisibility mProgressVisibility;

    public ImageStatus(String fieldName, ProgressVisibility progressVisibility) {
        mFieldName = fieldName;
        mProgressVisibility = progressVisibility;
    }

    public String getFieldName() {
        return mFieldName;
    }

    /**
     * An image counts as loading while its progress is visible.
     */
    public boolean isLoading() {
        return mProgressVisibility == ProgressVisibility.VISIBLE;
    }
}
