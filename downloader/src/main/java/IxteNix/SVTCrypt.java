package IxteNix;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Password-based encryption with PBEWithMD5AndDES, exchanged as Base64 text. Settings.Load
 * decrypts the stored passwords with Decrypt.
 */
public class SVTCrypt {

	private PBEKeySpec pbeKeySpec;
	private PBEParameterSpec pbeParamSpec;
	private SecretKeyFactory keyFac;
	private Cipher pbeCipher;
	private SecretKey pbeKey;

	// Salt
	private byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// Password
	private char[] pwd = { 'p', 'a', 's', 's', 'w', 'o', 'r', 'd' };

	// Iteration count
	private int count = 20;
	
	/**
	 * Builds a new key and Cipher on every call, so Encrypt and Decrypt share no cipher state.
	 * False means the provider lacks the algorithm, and the caller then returns null.
	 */
	private boolean InitCrypt(){
		// Create PBE parameter set
		pbeParamSpec = new PBEParameterSpec(salt, count);

		// Prepare password for encryption/decryption
		pbeKeySpec = new PBEKeySpec(pwd);

		// Create PBE key factory
		try {
			keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		} catch (NoSuchAlgorithmException e1) {
			System.err.println("No suchalorithm exception! e1");
			return false;
		}

		// Create PBE SecretKey instance from key specification
		try {
			pbeKey = keyFac.generateSecret(pbeKeySpec);
		} catch (InvalidKeySpecException e2) {
			System.err.println("Invalid key exception! e2");
			return false;
		}

		// Create PBE Cipher
		try {
			pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
		} catch (NoSuchAlgorithmException e3) {
			System.err.println("No such alghorithm exception! e3");
			return false;
		} catch (NoSuchPaddingException e4) {
			System.err.println("No such padding exception! e4");
			return false;
		}
		return true;		
	}
	
	String Encrypt(String mystr){
		if (!InitCrypt()) return null;
		try {
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (InvalidAlgorithmParameterException e5) {
			System.err.println("Invalid algorithm parameter  exception! e5");
			return null;
		} catch (InvalidKeyException e6) {
			System.err.println("Invalid key exception! e6");
			return null;
		}

		byte[] ciphertext;
		// getBytes here and new String in Decrypt both use the platform default charset. Non-ASCII
		// text may decode differently under another default.
		byte[] cleartext = mystr.getBytes();
		try {
			ciphertext = pbeCipher.doFinal(cleartext);
		} catch (BadPaddingException e7) {
			System.err.println("Bad padding exception! e7");
			return null;
		} catch (IllegalBlockSizeException e8) {
			System.err.println("Illegal block size exception! e8");
			return null;
		}
		return Base64.encodeBase64String(ciphertext);
	}
	
	String Decrypt(String mystr){
		if (!InitCrypt()) return null;
		try {
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (InvalidAlgorithmParameterException e9) {
			System.err.println("Invalid algorithm parameter  exception! e9");
			return null;
		} catch (InvalidKeyException e10) {
			System.err.println("Invalid key exception! e10");
			return null;
		}

		// Decrypt the ciphertext using same ParamSpec
		byte[] cleartext1;
		// Every failure in this class is printed to standard error and surfaces only as a null
		// result.
		byte[] ciphertext1 = Base64.decodeBase64(mystr);
		try {
			cleartext1 = pbeCipher.doFinal(ciphertext1);
		} catch (BadPaddingException e11) {
			System.err.println("Bad padding exception! e11");
			return null;
		} catch (IllegalBlockSizeException e12) {
			System.err.println("Illegal block size exception! e12");
			return null;
		}
		
		return new String(cleartext1);
	}
}
