package de.velnerex.crm.core.command.rest;

/**
 * Response codes the REST commands act on. The first four are HTTP codes the CRM server sends; the
 * others are client codes that CommandRestTask sets when no response could be read. Client codes
 * stay at 3 or below: CreateNewDocumentCommand restarts an upload for a code of 1 or less (a time
 * out or no code at all) and gives up for any higher code.
 */
public enum RestStatus {
    RESPONSE_OK(200),
    AUTH_FAILED(401),
    /**
     * A search the server finds too costly; it runs when the query sets ignoreUseCost.
     */
    COST_INTENSIVE(420),
    /**
     * The entry was not saved; the body holds the entry with its status messages.
     */
    INVALID_WORKSPACE(422),
    TIMED_OUT(1),
    CERTIFICATE_FAILURE(2),
    INVALID_CONNECTION_SETTINGS(3);

    private final int mStatusCode;

    RestStatus(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
