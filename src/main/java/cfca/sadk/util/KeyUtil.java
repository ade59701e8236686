package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

/**
 * Private keys from key files.
 * <p>
 * An .sm2 key file is, in this library, one PEM file holding the certificate ("CERTIFICATE") and its private key
 * as a password-encrypted PKCS#8 block ("ENCRYPTED PRIVATE KEY"), as io.soft.algorithm.api.Certificate.store
 * writes them.
 */
public final class KeyUtil {

	/**
	 * One provider instance is passed to each builder explicitly, so none has to be registered
	 * globally.
	 */
	private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

	private KeyUtil() {
	}

	public static PrivateKey getPrivateKeyFromSM2(String path, String password) throws PKIException {
		try {
			// Only the first encrypted key block in the file is used.
			PKCS8EncryptedPrivateKeyInfo info = readSM2(path, PKCS8EncryptedPrivateKeyInfo.class);
			// A wrong or null password fails during decryption and is reported as a PKIException
			// carrying the cause.
			return new JcaPEMKeyConverter().setProvider(PROVIDER).getPrivateKey(info.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray())));
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException("getPrivateKeyFromSM2 Failure: " + path, e);
		}
	}

	/**
	 * The first object of the given type in the .sm2 file.
	 */
	static <T> T readSM2(String path, Class<T> type) throws IOException, PKIException {
		// Read as ASCII, as PEM text is. Objects of other types, such as the certificate when a
		// key is sought, are skipped.
		try (PEMParser parser = new PEMParser(new FileReader(path, StandardCharsets.US_ASCII))) {
			for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
				if (type.isInstance(object)) {
					return type.cast(object);
				}
			}
		}
		throw new PKIException("The .sm2 file " + path + " holds no " + type.getSimpleName());
	}
}
