/*
 * Reads the app's first signing certificate through PackageManager, hashes its DER encoding with
 * SHA-1 and turns the 20-byte digest into colon-separated uppercase hex. From that hex, with the
 * colons removed, it cuts two substrings whose bounds depend on the length of the strCode resource
 * string. It stores them in the static fields shortHashA and shortHashB, which CryptoHelper reads
 * as its AES IV and key. The constructor runs the computation at once, so the static fields are
 * filled as soon as an instance exists, and each new instance overwrites them.
 */
package com.ralrilix.smartcook.objs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.ralrilix.smartcook.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 计算应用签名证书的 SHA1 哈希，并从中截取解密用的两段字符串。
 */
public class CertHashHelper {

    /**
     * Only the length of this string is used, as the offset for both substring cut points.
     */
    private String appCode;
    private Context context;
    /**
     * Static and shared by every instance; stays null until computeCertHash gets through the
     * digest step.
     */
    public static String shortHashA;
    public static String shortHashB;

    public CertHashHelper(Context context) {
        // Both fields must be set before computeCertHash runs, because it uses context to reach
        // the package manager and appCode's length for the cut points.
        this.appCode = context.getString(R.string.strCode);
        this.context = context;
        computeCertHash();
    }

    /**
     * 将字节数组转为以冒号分隔的大写十六进制字符串
     * @param data 字节数组
     * @return 十六进制字符串
     */
    private String toHex(byte[] data) {
        StringBuilder result = new StringBuilder(data.length*2);
        for(int i=0; i<data.length; i++) {
            // 可以保证每个字节都转换为2个字符以字符串输出：
            String hex = Integer.toHexString(data[i]);
            int length = hex.length();
            if(length==1) {
                hex = "0"+hex;
            }
            if(length>2) {
                hex = hex.substring(length-2, length);
            }
            result.append(hex.toUpperCase());
            // The colon goes only between bytes, so a 20-byte digest becomes 20 pairs with 19
            // colons, 59 characters in all.
            if(i<data.length-1) {
                result.append(':');
            }
        }
        return result.toString();
    }

    /**
     *
     * @return String the certificate hash
     */
    public String computeCertHash() {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        // With this flag, packageInfo.signatures is filled in; only index 0 is used.
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();

        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            // The signature bytes are parsed back into an X.509 certificate so that getEncoded
            // below yields its DER form for hashing.
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = toHex(publicKey);
            // Without colons the hex is 40 characters. For a code of length L, A is characters [L,
            // 21) and B is [0, 37-L), which is 21-L and 37-L characters. With L = 5 that gives 16
            // and 32, and AES/CBC needs a 16-byte IV and a 16-, 24- or 32-byte key.
            shortHashA = hexString.replace(":", "").substring(appCode.length(), 21);
            shortHashB = hexString.replace(":", "").substring(0, 37-appCode.length());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // Returns null when the digest or encoding step fails; the static fields then keep their
        // earlier values.
        return hexString;
    }

}
