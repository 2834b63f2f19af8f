/*
 * Maps two offline option constants to their string keys and resolves a key back to its constant
 * by scanning all values without regard to case.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

public enum OfflineOptionsType {

    NONE("smartphoneOffline.option.none"),
    EDGE("smartphoneOffline.option.edge");

    private String offlineOptionType;

    OfflineOptionsType(String offlineOptionType) {

        this.offlineOptionType = offlineOptionType;
    }

    public static OfflineOptionsType fromString(String text) {

        for (OfflineOptionsType offlineType : OfflineOptionsType.values()) {
            if (offlineType.offlineOptionType.equalsIgnoreCase(text)) {
                return offlineType;
            }
        }
        // Reached for any unmatched text, null included, because equalsIgnoreCase(null) is false,
        // so callers must handle a null result.
        return null;
    }
}
