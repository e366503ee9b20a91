package kr.co.ixvato.att.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) of request values, as Base64 text. getInstance() prepares the key
 * and must run before aesEncode; the IV is the key's first 16 bytes.
 */
public class AES256Util {

	private static final String KEY = "attendanceKioskSharedKey32Bytes!";

	private static AES256Util instance = null;
	private static SecretKeySpec keySpec;
	private static IvParameterSpec ivSpec;

	private AES256Util() {
		byte[] keyBytes = KEY.getBytes(StandardCharsets.UTF_8);
		keySpec = new SecretKeySpec(keyBytes, "AES");
		ivSpec = new IvParameterSpec(keyBytes, 0, 16);
	}

	public static synchronized AES256Util getInstance() {
		if (instance == null) {
			instance = new AES256Util();
		}
		return instance;
	}

	/**
	 * Returns "" when the key is not prepared or the cipher fails.
	 */
	public static String aesEncode(String str) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			return Base64.encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return "";
		}
	}
}
