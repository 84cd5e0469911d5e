// Stand-in for the ADB client library's key pair (package adb.lib.core): a thin adapter over
// com.tananaev.adblib.AdbCrypto, which makes, signs with and stores the RSA key pair.
package adb.lib.core;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class AdbCrypto {
    final com.tananaev.adblib.AdbCrypto crypto;

    private AdbCrypto(com.tananaev.adblib.AdbCrypto crypto) {
        this.crypto = crypto;
    }

    public static AdbCrypto load(AdbBase64 base64, File privateKey, File publicKey) throws IOException, GeneralSecurityException {
        return new AdbCrypto(com.tananaev.adblib.AdbCrypto.loadAdbKeyPair(base64::encodeToString, privateKey, publicKey));
    }

    public static AdbCrypto generate(AdbBase64 base64) throws GeneralSecurityException {
        return new AdbCrypto(com.tananaev.adblib.AdbCrypto.generateAdbKeyPair(base64::encodeToString));
    }

    public void save(File privateKey, File publicKey) throws IOException {
        crypto.saveAdbKeyPair(privateKey, publicKey);
    }
}
