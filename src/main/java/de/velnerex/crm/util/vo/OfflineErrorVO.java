package de.velnerex.crm.util.vo;

/**
 * Error of a command handled offline. When set, AbstractRestCommand shows this title and message
 * instead of an HTTP error.
 */
public class OfflineErrorVO {

    public String mOffineErrorTitle;
    public String mOfflinErrorMessage;
}
