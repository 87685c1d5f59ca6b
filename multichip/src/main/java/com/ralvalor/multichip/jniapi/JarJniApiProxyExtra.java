/*
 * Wraps a JarJniApiProxy for higher-level chip operations. Certificate work gets a certificate
 * file id from the container number and type (1 exchange, 2 signing) through
 * Arithmetic.convertToFid, reads the certificate with ReadCert and parses it. Container and
 * key-pair operations instead put a method name and parameters into a Bundle for callMethod and
 * read back its "ret" code. Results are int status codes or Pairs of status and value. In the Pair
 * methods -10000 marks an unknown certificate type. -10001 means callMethod gave no reply or
 * threw. A nonzero proxy code is passed through.
 */
package com.ralvalor.multichip.jniapi;

import android.os.Bundle;
import android.util.Pair;

import com.ralvalor.multichip.param.ImportCertBean;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class JarJniApiProxyExtra {
    /**
     * keyType 1 signs with the exchange key pair and 2 with the signing pair; any other value
     * throws ArithmeticException instead of returning a code.
     */
    public static int SM2Sign(JarJniApiProxy proxy, int chipNo, String pubpin, int containNo, int keyType, int hashAlg, byte[] inData, int inDataLen, byte[] outData, int[] outDataLen) {
        if(proxy == null){
            throw new NullPointerException("Proxy is null!");
        }
        int dataType = 0;
        byte[] pubfid = new byte[2];
        byte[] prifid = new byte[2];
        if(keyType == 1){
            dataType = Arithmetic.EXC_CERT;
        }else if(keyType==2){
            dataType = Arithmetic.SIGN_CERT;
        }else {
            throw new ArithmeticException("certType is error!");
        }
        byte[] certId = Arithmetic.convertToFid(containNo, dataType);

        pubfid[0] = 0x00;
        // The public and private key ids sit one and two slots after the certificate id. Example:
        // container 0 with keyType 2 gives certificate 0x2C, public 0x2D and private 0x2E,
        // matching getSignPubKeyFid and getSignPriKeyFid.
        pubfid[1] = (byte) (certId[1]+0x01);

        prifid[0] = 0x00;
        prifid[1] = (byte) (certId[1]+0x02);

        int ret = proxy.SM2Sign(pubfid,prifid,hashAlg,inData,inDataLen,outData,outDataLen);
        // A -15 from the proxy leads to one PIN check with pubpin and one retry of the signature.
        // Any other code, or a failed PIN check, is returned as it is.
        if(ret == -15){
            ret = proxy.VerifyPIN(chipNo,pubpin.getBytes(),pubpin.length());
            if(ret == 0){
                ret = proxy.SM2Sign(pubfid,prifid,hashAlg,inData,inDataLen,outData,outDataLen);
            }
        }
        return ret;
    }

    public Pair<Integer, String> getSn(JarJniApiProxy proxy, int containNo, int certType) {
        int dataType = 0;
        if(certType==1){
            dataType = Arithmetic.EXC_CERT;
        }else if (certType==2){
            dataType = Arithmetic.SIGN_CERT;
        }else{
            return Pair.create(-10000, "");
        }
        byte[] certId = Arithmetic.convertToFid(containNo, dataType);
        // The certificate must fit in 2048 bytes; ReadCert reports its length in certLen[0].
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[2];
        int ret = proxy.ReadCert(certId,certBuf,certLen);
        if(ret != 0){
            return Pair.create(ret, "");
        }
        X509Certificate x509Cert = Arithmetic.getX509Certificate(certBuf,certLen[0]);
        if(x509Cert != null){
            // toByteArray gives the two's-complement form, so a serial with its top bit set gains
            // a leading 0x00: serial 255 becomes {0x00, 0xFF} and the string "00ff".
            byte[] certSn = x509Cert.getSerialNumber().toByteArray();
            // The serial bytes overwrite the start of certBuf, which the loop below then formats,
            // each byte as two lowercase hex digits.
            System.arraycopy(certSn, 0, certBuf, 0, certSn.length);
            certLen[0] = certSn.length;
            String stringCertSn = "";
            for(int i=0;i<certLen[0];i++){
                stringCertSn+= String.format("%02x",certBuf[i]);
            }
            return Pair.create(ret , stringCertSn);
        }

        // -10004 means the certificate bytes could not be parsed.
        return Pair.create(-10004, "");

    }

    public static Pair<Integer, byte[]> getPubKey(JarJniApiProxy proxy, int containNo, int certType) {
        int dataType = 0;
        if(certType==1){
            dataType = Arithmetic.EXC_CERT;
        }else if (certType==2){
            dataType = Arithmetic.SIGN_CERT;
        }else{
            return Pair.create(-10000, null);
        }
        byte[] certId = Arithmetic.convertToFid(containNo, dataType);
        byte[] certBuf = new byte[2048];
        int[] certLen = new int[1];
        int ret = proxy.ReadCert(certId,certBuf,certLen);
        if(ret != 0){
            return Pair.create(ret, null);
        }
        // 解析公钥
        byte[] pubKeyBytes = getPubKey(certBuf, certLen[0]);
        if(pubKeyBytes == null){
            return Pair.create(-1, null);
        }

        return Pair.create(0, pubKeyBytes);
    }

    public static Pair<Integer, String> importCert(JarJniApiProxy proxy, ImportCertBean certBean) {
        Bundle bundle = new Bundle();
        bundle.putString("method", "importCert");
        // The bean's keys are added after "method", so a bean key with that same name would
        // replace it.
        bundle.putAll(certBean.getBundle());

        Bundle result = proxy.callMethod(bundle);
        if (result != null) {
            // Bundle.getInt yields 0 when "ret" is absent.
            int ret = result.getInt("ret");
            String info = result.getString("info");
            return Pair.create(ret, info);
        }
        // -10001 means callMethod returned no Bundle.
        return Pair.create(-10001, "");
    }

    /**
     * Sends role, PIN, container number and name in one callMethod request. A null reply or any
     * exception, a null proxy included, gives -10001.
     */
    public static int createContainer(JarJniApiProxy proxyCall ,int role ,String pin ,int containNo,String containName){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("method", "createContainer");
            bundle.putInt("role",role);
            bundle.putString("pin",pin);
            bundle.putInt("containerId",containNo);
            bundle.putString("containerName",containName);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    public static int genSignSM2KeyPair(JarJniApiProxy proxyCall ,int containerId){
        try{
            Bundle bundle = new Bundle();
            // The remote method name for the signing pair is "genSM2KeyPair". The same rule,
            // -10001 on a null reply or an exception, holds here and in the key-pair methods
            // below.
            bundle.putString("method","genSM2KeyPair");
            bundle.putInt("containerId",containerId);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    public static int genExchangeSM2KeyPair(JarJniApiProxy proxyCall ,int containerId){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("method","genExchangeSM2KeyPair");
            bundle.putInt("containerId",containerId);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    public static int genSignRSAKeyPair(JarJniApiProxy proxyCall ,int containerId,int bits){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("method","genRSAKeyPair");
            bundle.putInt("containerId", containerId);
            // bits is forwarded without any range check in this class.
            bundle.putInt("bits", bits);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    public static int genExchangeRSAKeyPair(JarJniApiProxy proxyCall ,int containerId,int bits){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("method","genExchangeRSAKeyPair");
            bundle.putInt("containerId", containerId);
            bundle.putInt("bits", bits);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    /**
     * Same request pattern as createContainer, carrying the role and PIN used to clear container
     * containerNo.
     */
    public static int clearContainer(JarJniApiProxy proxyCall ,int role,String pin ,int containerNo){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("method","clearContainer");
            bundle.putInt("containerId", containerNo);
            bundle.putInt("role",role);
            bundle.putString("pin",pin);
            Bundle result = proxyCall.callMethod(bundle);
            if(result == null){
                return -10001;
            }else{
                return result.getInt("ret");
            }
        }catch (Exception e){
            e.printStackTrace();
            return -10001;
        }
    }

    /**
     * Returns the public key bytes without their certificate wrapping. Returns null when the
     * certificate cannot be parsed, when the key algorithm is neither RSA nor the EC OID, or when
     * the fallback search finds no header.
     */
    private static byte[] getPubKey(byte[] certByte, int certLen) {
        byte[] pubKeyBytes = null;
        try {
            // 处理证书
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(
                    new ByteArrayInputStream(certByte, 0, certLen));
            // 尝试使用标准JDK解析
            try {
                PublicKey publicKey = cert.getPublicKey();
                String alg = publicKey.getAlgorithm();
                byte[] encoded = publicKey.getEncoded();
                if ("RSA".equals(alg)) {
                    // The key follows the outer SEQUENCE's header, the 15-byte AlgorithmIdentifier
                    // and the BIT STRING's header and unused-bits byte: 22 bytes for 1024-bit keys as
                    // in rsaHeader below, 24 for 2048-bit keys, whose DER lengths take two bytes.
                    int start = 2 + ((encoded[1] & 0x80) == 0 ? 0 : encoded[1] & 0x7f);
                    // Skips the AlgorithmIdentifier SEQUENCE, meaning its tag, one length byte and
                    // its contents. Traced for 2048 bits: the outer header 30 82 01 22 puts start
                    // at 4, then 2 + 0x0D moves it to 19.
                    start += 2 + encoded[start + 1];
                    // Skips the BIT STRING tag, its length bytes and the unused-bits byte. At 19,
                    // 03 82 01 0F adds 3 + 2, so start is 24 and the rest is the DER RSAPublicKey
                    // with modulus and exponent.
                    start += 3 + ((encoded[start + 1] & 0x80) == 0 ? 0 : encoded[start + 1] & 0x7f);
                    pubKeyBytes = Arrays.copyOfRange(encoded, start, encoded.length);
                } else if ("1.2.840.10045.2.1".equals(alg)) {
                    // EC keys lose a fixed 26-byte prefix, the same length as sm2Header below, so
                    // this expects an encoding with exactly that header size.
                    pubKeyBytes = Arrays.copyOfRange(encoded, 26, encoded.length);
                } else {
                    pubKeyBytes = null;
                }
            } catch (Exception e) {
                // Reached when the provider cannot produce or encode the certificate's key. The
                // raw certificate bytes are then searched for the two fixed headers below, RSA
                // first.
                e.printStackTrace();
                // 自己解析RSA公钥
                byte[] rsaHeader = {0x30, (byte) 0x81, (byte) 0x9f, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86,
                        0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte) 0x81,
                        (byte) 0x8d, 0x00};
                int start = indexOf(certByte, rsaHeader, 0);
                // start > 0 also turns down a match at offset 0; indexOf returns -1 when the
                // header is absent.
                if (start > 0) {
                    start = start + rsaHeader.length;
                    // A fixed 140 bytes after the header are taken; Arrays.copyOfRange pads with
                    // zeros if the buffer ends sooner.
                    pubKeyBytes = Arrays.copyOfRange(certByte, start, start + 140);
                } else {
                    // 自己解析SM2公钥
                    byte[] sm2Header = {0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce,
                            0x3d, 0x02, 0x01, 0x06, 0x08, 0x2a, (byte) 0x81, 0x1c, (byte) 0xcf, 0x55, 0x01,
                            (byte) 0x82, 0x2d, 0x03, 0x42, 0x00};
                    start = indexOf(certByte, sm2Header, 0);
                    if (start > 0) {
                        start = start + sm2Header.length;
                        // A fixed 65 bytes after the SM2 header are taken, with the same zero
                        // padding.
                        pubKeyBytes = Arrays.copyOfRange(certByte, start, start + 65);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pubKeyBytes;
    }

    /**
     * Returns the first index at or after start where search occurs in origin. Gives -1 when it is
     * absent or cannot fit, and -10 for null or empty arrays. Example: {2,3} in {1,2,3} from 0
     * returns 1.
     */
    private static int indexOf(byte[] origin, byte[] search, int start) {
        if ((origin == null) || (origin.length == 0) || (search == null) || search.length == 0) {
            return -10;
        }
        int originLen = origin.length;
        int searchLen = search.length;
        if (originLen < searchLen) {
            return -1;
        }
        if (start + searchLen > originLen) {
            return -1;
        }
        int result = -1;
        for (int i = start; i <= originLen - searchLen; i++) {
            int j = 0;
            // Compares byte by byte and stops at the first mismatch; j reaching searchLen means a
            // full match.
            while (j < searchLen && origin[i + j] == search[j]) {
                j++;
            }
            if (j == searchLen) {
                result = i;
                break;
            }
        }
        return result;
    }
}
