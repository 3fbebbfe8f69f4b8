/*
 * Groups the fixed values that signed app self-updates are checked against: an on/off switch, the
 * base address for APK downloads, the expected signing key identifier and package name, and an RSA
 * public key given as Base64 text of X.509 DER bytes. Because every field is a static final
 * primitive or String literal, Java inlines them as compile-time constants into the classes that
 * read them.
 */
package com.calrinix.mobile;

/**
 * Konstanten fuer die Pruefung signierter App-Selbstupdates.
 */
final class OldSchoolSelfUpdateContract {

    /** Schaltet den Selbstupdate-Mechanismus ein. */
    static final boolean ENABLED = true;

    /** Basis-URL fuer APK-Downloads. */
    static final String BASE_URL = "https://cdn.updates.example/mobile/apk/aura2/";

    /** Erwartete Schluessel-ID der Signatur. */
    static final String EXPECTED_KEY_ID = "oldschool-apk-20260921";

    /** Erwarteter Paketname der App. */
    static final String EXPECTED_PACKAGE = "com.obgames.aura2";

    /**
     * Oeffentlicher RSA-Schluessel (X.509/DER, Base64-kodiert).
     */
    static final String RSA_PUBLIC_KEY_DER_BASE64 =
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEArucJW534f1uHbedf" +
            "IHyZBiL5g5BnTNenDGWIRpPxfsPtqpSlh6I++8rkjMj7eLwQPrSTs7KfftgS" +
            "ny8xmKzdEQ1CMgRVmUS/o00tRlD+Q+PGy0e+l2tkA9Nupxr+LC/TEdQQJPC" +
            "aSwhty6kAqtjYq+O0uFyIhkMWB3f2TkAxBpxJVo6ah1BcwMoCPGIW3njXaT4" +
            "rMp1HYvezxfDzH9lhaW2ED1WI3wfUVO5kMGQM/UV08R424SA6drfH7gyHdDr" +
            "t22PikOaS7P8WsUIcethdDd1Z3VenYlA1cexNgstqpZ+G1Azo17Cvx/TxteW" +
            "pXZcqTEIxVKUp9XRHfVEClfVNycSUzDrr8fO9roKIWjZz40zssqkuK/+mKAW" +
            "qCm5vS2eP2Q5p+0cJ+PgHEn8cGe8nRfpf/NkHj8P5cBFkEuWJILHEO9hpjrn" +
            "kF2/+RVROLBEMolv1kQqMF+BhMct5wuaEDh7BBmc6584aevyrZqaqdwmhjcu" +
            "AN35g3//e6j0Qg1/QGApw+M1bG3eVKGZe1IIvXetyyAOSaGdv+YrzD14pMhM" +
            "NwMatw6dWeqahBHjwrOvgmQASfNnKEttmkOUv2i6R4/EO03LW9lJ9AseDgxZ" +
            "mVuFm7575yLYcUQOdMVKaspkp7LfV1AtBv96W/xxnDsuM8LBkfRaTKuB7YBm" +
            "p8GlpOCMCAwEAAQ==";

    /**
     * The private constructor, together with final, keeps the class from being instantiated or
     * subclassed, so it serves only as a holder for these constants.
     */
    private OldSchoolSelfUpdateContract() {}
}
