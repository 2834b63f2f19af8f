package de.velnerex.crm.module.session;

/**
 * Sign-in states sent through DefaultObservable.handleLogin. The login screen shows the credentials
 * again on LOGIN_FAILED and picks its view anew on LOGIN_UPDATED (the connection settings were
 * edited).
 */
public enum LoginStatus {
    LOGIN_IN_PROGRESS,
    LOGIN_OK,
    LOGIN_FAILED,
    LOGIN_UPDATED
}
