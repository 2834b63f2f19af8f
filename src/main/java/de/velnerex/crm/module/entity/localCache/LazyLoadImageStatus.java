package de.velnerex.crm.module.entity.localCache;

/**
 * Sent for every object that a database strategy writes, so that the images of a written entry
 * can be fetched in the background (see LazyLoadImageObserverHelper).
 */
public class LazyLoadImageStatus {

    private final Object mObject;

    public LazyLoadImageStatus(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }
}
