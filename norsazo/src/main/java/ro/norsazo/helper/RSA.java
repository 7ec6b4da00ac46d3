package ro.norsazo.helper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * Gen1 certificate chain and signature checks: the European root public key (EC_PK.bin, a
 * resource beside this class) opens the member state certificate, whose key opens the card or VU
 * certificate; that last key checks the SHA-1 RSA signature of each data block.
 */
public class RSA {

	/**
	 * Set only by a successful checkCertificates; checkSignature returns false while it is null.
	 */
	private PublicKey key;

	/** Opens both certificates; keeps the key of the equipment certificate when the chain holds. */
	public boolean checkCertificates(byte[] memberStateCert, byte[] equipmentCert) throws IOException, GeneralSecurityException {
		// Key id 8, modulus 128, exponent 8. readFully throws if the resource is shorter than 144
		// bytes.
		byte[] root = new byte[144];
		try (InputStream in = RSA.class.getResourceAsStream("EC_PK.bin")) {
			new DataInputStream(in).readFully(root);
		}
		byte[] memberState = openCertificate(memberStateCert, root);
		// The equipment certificate can only be opened with the key recovered from the member
		// state certificate.
		byte[] equipment = memberState == null ? null : openCertificate(equipmentCert, memberState);
		if (equipment == null) {
			return false;
		}
		key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Arrays.copyOfRange(equipment, 8, 136)), new BigInteger(1, Arrays.copyOfRange(equipment, 136, 144))));
		return true;
	}

	/** A 128-byte SHA-1 RSA PKCS#1 v1.5 signature of data, with the key of the last certificate. */
	public boolean checkSignature(byte[] data, byte[] signature) throws GeneralSecurityException {
		if (key == null || data == null) {
			return false;
		}
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(key);
		verifier.update(data);
		try {
			// A signature of the wrong length or form counts as a mismatch.
			return verifier.verify(signature);
		} catch (java.security.SignatureException ex) {
			return false;
		}
	}

	/**
	 * Opens a 194-byte certificate (signature 128, Cn' 58, CAR 8) with the authority key (key id 8,
	 * modulus 128, exponent 8). Returns the holder's key in the same layout; null when the
	 * certificate does not check out.
	 */
	private static byte[] openCertificate(byte[] cert, byte[] authority) throws GeneralSecurityException {
		// The CAR in the last 8 bytes must match the authority key id.
		if (cert == null || cert.length != 194 || !Arrays.equals(Arrays.copyOfRange(cert, 186, 194), Arrays.copyOfRange(authority, 0, 8))) {
			return null;
		}
		BigInteger n = new BigInteger(1, Arrays.copyOfRange(authority, 8, 136));
		BigInteger e = new BigInteger(1, Arrays.copyOfRange(authority, 136, 144));
		BigInteger s = new BigInteger(1, Arrays.copyOfRange(cert, 0, 128));
		// A zero modulus would make modPow throw, and s at or above n is no valid signature.
		if (n.signum() == 0 || s.compareTo(n) >= 0) {
			return null;
		}
		// Left-padding to 128 bytes keeps the fixed offsets below valid when the result has
		// leading zero bytes.
		byte[] sr = toBytes(s.modPow(e, n), 128);
		// Recovered block: header 0x6A, 106 bytes of Cr', 20-byte SHA-1 hash, trailer 0xBC.
		if (sr[0] != 0x6A || sr[127] != (byte) 0xBC) {
			return null;
		}
		// 106 recovered bytes plus 58 of Cn' make 164. Offset 20 starts at CHR, so the returned
		// key id is the CHR the next certificate's CAR must match.
		byte[] content = new byte[164];
		System.arraycopy(sr, 1, content, 0, 106);
		System.arraycopy(cert, 128, content, 106, 58);
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(content);
		if (!Arrays.equals(hash, Arrays.copyOfRange(sr, 107, 127))) {
			return null;
		}
		// content: CPI 1, CAR 8, CHA 7, EOV 4, CHR 8, modulus 128, exponent 8
		return Arrays.copyOfRange(content, 20, 164);
	}

	private static byte[] toBytes(BigInteger value, int size) {
		// toByteArray may prepend a sign byte, giving 129 bytes. Copying only the last bytes drops
		// it.
		byte[] raw = value.toByteArray();
		byte[] out = new byte[size];
		int len = Math.min(raw.length, size);
		System.arraycopy(raw, raw.length - len, out, size - len, len);
		return out;
	}
}
