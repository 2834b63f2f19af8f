/*
 * Names eight field kinds: default, mail, phone, URL, location, signature, signature timestamp and
 * code.
 */
package de.velnerex.crm.module.session.parcelable.metadata;

public enum FieldType {
    DEFAULT,
    MAIL_FIELD,
    PHONE_FIELD,
    URL_FIELD,
    LOCATION_FIELD,
    SIGNATURE_FIELD,
    SIGNATURE_TIMESTAMP_FIELD,
    CODE_FIELD;
}
