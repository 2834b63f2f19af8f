package de.velnerex.crm.module.session.biometricAuthentication;

/**
 * Four credential options, each tied to a string key.
 */
public enum CredentialOptionsType {
    AVOID ("smartphoneCredential.option.avoid"),
    WITHOUT ("smartphoneCredential.option.withoutBiometric"),
    WITH ("smartphoneCredential.option.whitBiometric"),
    FORCE ("smartphoneCredential.option.forceBiometric");

    private String credentialOptionType = "";
    CredentialOptionsType(String credentialOptionType) {
        this.credentialOptionType = credentialOptionType;
    }

    /**
     * Finds the option whose key matches regardless of case; an unknown or null name returns null,
     * so callers must check.
     */
    public static CredentialOptionsType fromString(String name) {
        for (CredentialOptionsType option : CredentialOptionsType.values()) {
            if (option.credentialOptionType.equalsIgnoreCase(name)) {
                return option;
            }
        }
        return null;
    }
}
