/*
 * Lists the code scan choices: ALL, or one of three specific code formats.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

public enum CodeScanType {
	ALL, BARCODE, QR, DATA_MATRIX;

}
