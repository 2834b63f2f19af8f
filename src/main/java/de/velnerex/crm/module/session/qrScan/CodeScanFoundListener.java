/*
 * Receives scan results: each decoded raw value, or a signal that no code was found.
 */
package de.velnerex.crm.module.session.qrScan;

public interface CodeScanFoundListener {
    void codeNotFound();
    void onCodeFound(String code);
}
