package de.velnerex.crm.core.command.rest;

/**
 * HTTP methods of the REST commands. The constant name is the method sent on the connection.
 */
public enum RestHttpRequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
