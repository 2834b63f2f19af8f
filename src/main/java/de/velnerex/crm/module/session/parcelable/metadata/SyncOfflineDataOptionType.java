/*
 * Maps the disabled and enabled offline-data sync options to string keys and looks up a constant
 * by its key, ignoring case.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

public enum SyncOfflineDataOptionType {

    DISABLED("smartphoneSyncOfflineData.option.disabled"),
    ENABLED("smartphoneSyncOfflineData.option.enabled");

    private String syncOfflineDataOptionsType;

    SyncOfflineDataOptionType(String offlineOptionType) {

        this.syncOfflineDataOptionsType = offlineOptionType;
    }

    public static SyncOfflineDataOptionType fromString(String text) {

        for (SyncOfflineDataOptionType syncOfflineDataOptionType : SyncOfflineDataOptionType.values()) {
            if (syncOfflineDataOptionType.syncOfflineDataOptionsType.equalsIgnoreCase(text)) {
                return syncOfflineDataOptionType;
            }
        }
        // Returned when no key matches, null text included. For example,
        // "SMARTPHONESYNCOFFLINEDATA.OPTION.ENABLED" still yields ENABLED.
        return null;
    }
}
