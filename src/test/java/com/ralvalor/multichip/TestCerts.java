/*
 * Produces inputs for the card jobs and checks their outputs with BouncyCastle, without relying on
 * the code under test. All SM2 helpers take the 65-byte uncompressed point, the same form the vhsm
 * keeps in a sign public key slot, so a point read from the card can be passed straight in.
 * Certificates all share one subject and issuer name and a one-day validity that starts now.
 */
package com.ralvalor.multichip;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * Certificates, keys, envelopes and signature checks that the tests make with BouncyCastle.
 */
public final class TestCerts {
    /**
     * Passed straight to getInstance and to the signer builder rather than registered, so the
     * tests never change the global Security provider list.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * sm2p256v1 domain (curve, base point, order), used to make keys in sm2Point and to decode
     * points for envelope and sm2Verify.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

    /** The uncompressed public point of a new SM2 key. */
    public static byte[] sm2Point() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, new SecureRandom()));
        // getEncoded(false) gives 0x04, then X, then Y: 65 bytes on this 256-bit curve.
        return ((ECPublicKeyParameters) generator.generateKeyPair().getPublic()).getQ().getEncoded(false);
    }

    /** A self-signed RSA certificate of the given size. */
    public static byte[] rsaCert(int bits, BigInteger serial) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        KeyPair pair = generator.generateKeyPair();
        // Self-signed: the pair's own private key signs the certificate that carries its public
        // key.
        return cert(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), serial, "SHA256withRSA",
                pair.getPrivate());
    }

    /** An SM2 certificate for the uncompressed public point, signed SM3withSM2 by a new CA key. */
    public static byte[] sm2Cert(byte[] point, BigInteger serial) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        // Only the point belongs to the subject. The signing key is a separate throwaway pair, so
        // the certificate is well formed but chains to nothing.
        return cert(new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                GMObjectIdentifiers.sm2p256v1), point), serial, "SM3withSM2", generator.generateKeyPair().getPrivate());
    }

    private static byte[] cert(SubjectPublicKeyInfo key, BigInteger serial, String algorithm, PrivateKey caKey)
            throws Exception {
        X500Name name = new X500Name("CN=vhsm test");
        Date now = new Date();
        // Validity ends 86400000 ms (24 hours) after now, and the subject and issuer are the same
        // name.
        return new X509v3CertificateBuilder(name, serial, now, new Date(now.getTime() + 86400000L), name, key)
                .build(new JcaContentSignerBuilder(algorithm).setProvider(BC).build(caKey)).getEncoded();
    }

    /** data SM2-encrypted to the uncompressed public point, as an enveloped key. */
    public static byte[] envelope(byte[] point, byte[] data) throws Exception {
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ParametersWithRandom(publicKey(point), new SecureRandom()));
        // The whole data is encrypted in one block, in SM2Engine's default C1C2C3 layout, so only
        // the holder of the matching private key can open it.
        return engine.processBlock(data, 0, data.length);
    }

    /**
     * Checks an SM2 signature over data using SM2Signer's default user id for the Z value, with
     * the signature in the signer's default DER encoding, so a raw r||s value would not verify.
     */
    public static boolean sm2Verify(byte[] point, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, publicKey(point));
        signer.update(data, 0, data.length);
        return signer.verifySignature(signature);
    }

    private static ECPublicKeyParameters publicKey(byte[] point) {
        // decodePoint throws on bytes that are not a valid point, so a bad slot read shows up as
        // an exception rather than as false.
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(point), SM2);
    }
}
