/*
 * Decrypts a Base64 string with AES in CBC mode with PKCS5 padding and returns the plaintext as
 * UTF-8 text. The UTF-8 bytes of one string resource serve as both the key and the IV. If any of
 * the caught crypto or encoding exceptions occurs, it returns an empty string instead.
 */
package com.ixmenex.common.utils;

import android.content.Context;
import android.util.Base64;

import com.ixmenex.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	/**
	 * The resource text must encode to exactly 16 UTF-8 bytes, because the same bytes must be a
	 * valid AES key and a 16-byte CBC IV; any other length makes init throw and the method returns
	 * "".
	 */
	static int mSpecKeyId = R.string.aes_encrypted_sqlite_password_key;

	public static String aesDecode(Context ctx, String queryStr) {
		try {
			String decoded="";
			byte[] pKey = ctx.getString(mSpecKeyId).getBytes("UTF-8");//key
			SecretKeySpec sklSpec = new SecretKeySpec(pKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sklSpec, new IvParameterSpec(pKey));
			
			// Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException and a
			// null queryStr throws NullPointerException; neither is caught here, so both reach the
			// caller.
			byte[] raw = Base64.decode(queryStr.getBytes(), 0);
			byte[] stringBytes = cipher.doFinal(raw);        
			
			decoded = new String(stringBytes, "UTF-8");
			
			return decoded;

		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (InvalidKeyException e) {
		}
		
		// Reached only after a caught exception, so callers cannot tell a failed decode from a
		// genuinely empty plaintext.
		return "";
	}

}
