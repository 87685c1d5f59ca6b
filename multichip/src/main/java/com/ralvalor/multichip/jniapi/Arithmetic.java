/*
 * Collects helpers for a chip's file layout and its certificates. The FID builders turn a
 * container number and a data type into a two-byte file id, with seven consecutive ids for each
 * container. The X.509 helpers parse raw certificate bytes and sort them into SM2, RSA-1024 or
 * RSA-2048 using the CERT_TYPE constants. The data-type constants are the offsets passed to
 * convertToFid.
 */
package com.ralvalor.multichip.jniapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;

/**
 *         功能描述: 零散的逻辑算法
 */
public class Arithmetic {
    /**
     * Data-type offsets 1 to 7 used by convertToFid; for container 0 they give low bytes 0x28
     * through 0x2E, one slot per item of the container.
     */
    public final static int CONTAINER_NAME = 1;                                      // 容器名称
    public final static int EXC_CERT = 2;                                            // 加密证书
    public final static int EXC_PUBKEY = 3;                                          // 加密公钥
    public final static int EXC_PRIKEY = 4;                                          // 加密私钥
    public final static int SIGN_CERT = 5;                                           // 签名证书
    public final static int SIGN_PUBKEY = 6;                                         // 签名公钥
    public final static int SIGN_PRIKEY = 7;                                         // 签名私钥

    /**
     * Values returned by getCertType.
     */
    public static final int CERT_TYPE_RSA1024 = 0;
    public static final int CERT_TYPE_RSA2048 = 1;
    public static final int CERT_TYPE_SM2 = 2;
    /**
     * 生成指定字节长度的随机数
     */
    public static byte[] genrateRandomByteArray(int len){
        // A negative len throws NegativeArraySizeException; zero gives an empty array.
        byte[] result = new byte[len];
        SecureRandom r = new SecureRandom();
        r.nextBytes(result);
        return result;
    }

    public static X509Certificate getX509Certificate(byte[] certContent,int certLen){
        // Only the first certLen bytes are parsed, so a larger buffer with unused bytes at the end
        // is accepted.
        ByteArrayInputStream in = new ByteArrayInputStream(certContent, 0, certLen);
        CertificateFactory certFactory = null;
        X509Certificate x509Cert = null;
        try {
            certFactory = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) certFactory.generateCertificate(in);
        } catch (CertificateException e) {
            // On a parse failure the error is printed and the method returns null, so callers must
            // check for null.
            e.printStackTrace();
        }finally {
            try {
                if(in!=null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return x509Cert;
    }

    public static byte[] convertToFid(int containNo,int dataType){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        // The first byte is always 0x00 and the cast keeps the low 8 bits. Example: container 1
        // with EXC_CERT gives 0x27 + 2 + 7 = 0x30, the same id that getExchangeCertFid(1) builds
        // as 0x28 + 7 + 0x01.
        fid[1] = (byte) (0x27 + dataType + containNo*7 );
        return fid;
    }


    public static int getCertType(X509Certificate x509) {
        int certType = 0;
        String oid = x509.getSigAlgOID();
        // Either of these two signature OID strings counts as SM2; every other certificate is
        // treated as RSA.
        if(oid.equals("1.2.156.197.1.501") || oid.equals("1.2.156.10197.1.501")){
            certType = CERT_TYPE_SM2;
        }else{
            // A public key that is not RSA throws ClassCastException here.
            RSAKey publicKey = (RSAKey) x509.getPublicKey();
            int bits = publicKey.getModulus().bitLength();
            if(1024 == bits){
                certType = CERT_TYPE_RSA1024;
            }else{
                certType = CERT_TYPE_RSA2048;
            }
        }
        return certType;
    }

    public static byte[] getExchangeCertFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        // Each getter below hard-codes one convertToFid offset: 0x28 + 7n + k equals 0x27 + (k +
        // 1) + 7n, so k = 1 matches EXC_CERT and k = 6 matches SIGN_PRIKEY.
        fid[1] = (byte) (0x28+(containerNo*7)+0x01);
        return fid;
    }

    public static byte[] getExchangePubKeyFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = (byte) (0x28+(containerNo*7)+0x02);
        return fid;
    }

    public static byte[] getExchangePriKeyFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = (byte) (0x28+(containerNo*7)+0x03);
        return fid;
    }

    public static byte[] getSignCertFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = (byte) (0x28+(containerNo*7)+0x04);
        return fid;
    }

    public static byte[] getSignPubKeyFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = (byte) (0x28+(containerNo*7)+0x05);
        return fid;
    }

    public static byte[] getSignPriKeyFid(int containerNo){
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = (byte) (0x28+(containerNo*7)+0x06);
        return fid;
    }
}
