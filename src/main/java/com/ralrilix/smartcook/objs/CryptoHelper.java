/*
 * Decrypts Base64 text with AES/CBC/PKCS5Padding, using CertHashHelper's static hash pieces as IV
 * and key, each encoded with the charset named by the strCode resource. The constructor builds a
 * CertHashHelper, which fills those statics, and then sets the static charset. An instance must
 * therefore exist before the static decrypt methods can succeed. Until then decrypt fails inside
 * its try block and returns its input unchanged.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.util.Base64;

import com.ralrilix.smartcook.R;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    private Context context;
    /**
     * Static, so it is replaced by each new CryptoHelper.
     */
    public static CertHashHelper signatureHelper;
    public static String charset;

    /**
     * @param context App的上下文对象
     */
    public CryptoHelper(Context context) {
        this.context = context;
        signatureHelper = new CertHashHelper(context);
        init();
    }

    /**
     * @param iv iv byte数组
     * @param key key byte数组
     * @param original 密文字节
     * @return 解密后的byte数组
     */
    public static byte[] decryptAes(byte[] iv, byte[] key, byte[] original) {
        try {
            IvParameterSpec iv_spec = new IvParameterSpec(iv);
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, iv_spec);
            return cipher.doFinal(original);
        } catch (Exception e) {
            // Any failure, such as a wrong key length, bad padding or altered ciphertext, yields
            // null instead of an exception.
            return null;
        }
    }

    /**
     * 解密 Base64 编码的密文，失败时返回原文
     * @param original Base64 编码的密文
     * @return String 解密结果
     */
    public static String decrypt(String original) {
        String decrypted = original;
        try {
            // A null shortHashA or charset, or a null result from decryptAes, throws inside this
            // try block, so the caller gets the Base64 input back.
            byte[] byteArray = decryptAes(CertHashHelper.shortHashA.getBytes(charset), CertHashHelper.shortHashB.getBytes(charset), Base64.decode(original.getBytes(charset), Base64.DEFAULT));
            decrypted = new String(byteArray, charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * 同 decrypt
     */
    public static String decryptString(String original) {
        return decrypt(original);
    }

    private void init(){
        // This is the same resource CertHashHelper reads into appCode, so one string serves both
        // as the charset name and as the length that sets the hash cut points.
        charset = context.getString(R.string.strCode);
    }
}
