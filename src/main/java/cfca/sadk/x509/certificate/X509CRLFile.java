package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A certificate revocation list read whole from a file. The flag is kept for callers; the file is always read
 * and parsed at once.
 */
public class X509CRLFile extends X509CRL {

	public X509CRLFile(String path, boolean flag) throws PKIException {
		super(read(path));
	}

	private static byte[] read(String path) throws PKIException {
		try {
			// The whole file is held in memory before parsing.
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException | RuntimeException e) {
			// A malformed path string raises InvalidPathException, a RuntimeException, and is
			// reported like an unreadable file.
			throw new PKIException("X509CRLFile Failure: can not read " + path, e);
		}
	}
}
