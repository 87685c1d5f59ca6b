/*
 * Runs the card jobs against a VhsmJniapiBinder made in-process and wrapped in JarJniApiProxy.
 * Every JarJniApiProxyExtra call goes through the same client API an app uses, but with no
 * provider and no remote process. Each test starts from a new vhsm file with password PIN, then
 * creates containers, generates keys, imports certificates or signs. It reads slots back through
 * ReadCert, addressed by the Arithmetic fids, so the tests also pin the fid layout that the client
 * and the vhsm share.
 */
package com.ralvalor.multichip.jniapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.util.Pair;

import com.ralvalor.multichip.TestCerts;
import com.ralvalor.multichip.param.ImportCertBean;
import com.ralvalor.multichip.process.vhsm.VhsmBean;
import com.ralvalor.multichip.process.vhsm.VhsmJniapiBinder;

import org.bouncycastle.asn1.x509.Certificate;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * The card jobs as a client runs them: JarJniApiProxyExtra on a JarJniApiProxy of the vhsm binder.
 */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    private static final String PIN = "123456";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JarJniApiProxy proxy;

    @Before
    public void makeProxy() throws Exception {
        // A new file per test gives a bean unlike any earlier one, so make does not hand back a
        // binder cached by another test.
        VhsmBean bean = new VhsmBean("card", "vhsm1", folder.newFile("vhsm.dat"), PIN);
        proxy = new JarJniApiProxy(VhsmJniapiBinder.make(RuntimeEnvironment.getApplication(), bean));
    }

    private byte[] read(byte[] fid) {
        // 2048 bytes is large enough for every slot these tests read, the largest being a 2048-bit
        // RSA public key in X.509 form; len[0] trims the copy to what was written.
        byte[] buf = new byte[2048];
        int[] len = new int[1];
        // Asserting inside the helper makes a missing slot fail at the read, not later on a short
        // array.
        assertEquals(0, proxy.ReadCert(fid, buf, len));
        return Arrays.copyOf(buf, len[0]);
    }

    @Test
    public void createContainerNeedsThePin() {
        assertEquals(0, JarJniApiProxyExtra.createContainer(proxy, 1, PIN, 0, "box"));
        assertArrayEquals("box".getBytes(), read(Arithmetic.convertToFid(0, Arithmetic.CONTAINER_NAME)));
        // A wrong PIN is refused and leaves no container behind: container 1's name slot stays
        // unreadable.
        assertNotEquals(0, JarJniApiProxyExtra.createContainer(proxy, 1, "000000", 1, "other"));
        assertNotEquals(0, proxy.ReadCert(Arithmetic.convertToFid(1, Arithmetic.CONTAINER_NAME), new byte[64], new int[1]));
    }

    @Test
    public void keyPairsGoIntoTheirSlots() throws Exception {
        assertEquals(0, JarJniApiProxyExtra.genSignSM2KeyPair(proxy, 0));
        assertEquals(0, JarJniApiProxyExtra.genExchangeSM2KeyPair(proxy, 1));
        assertEquals(0, JarJniApiProxyExtra.genSignRSAKeyPair(proxy, 2, 1024));
        assertEquals(0, JarJniApiProxyExtra.genExchangeRSAKeyPair(proxy, 3, 2048));
        // SM2 public slots hold the 65-byte uncompressed point, while RSA public slots hold X.509
        // SubjectPublicKeyInfo, which rsaBits decodes to check the size.
        assertEquals(65, read(Arithmetic.getSignPubKeyFid(0)).length);
        assertEquals(65, read(Arithmetic.getExchangePubKeyFid(1)).length);
        assertEquals(1024, rsaBits(read(Arithmetic.getSignPubKeyFid(2))));
        assertEquals(2048, rsaBits(read(Arithmetic.getExchangePubKeyFid(3))));
    }

    private static int rsaBits(byte[] encoded) throws Exception {
        return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)))
                .getModulus().bitLength();
    }

    @Test
    public void importedCertificatesAreReadBack() throws Exception {
        assertEquals(0, JarJniApiProxyExtra.genSignSM2KeyPair(proxy, 0));
        byte[] signPoint = read(Arithmetic.getSignPubKeyFid(0));
        // 32 random bytes become the exchange private key. They are SM2-encrypted to the sign
        // public key, so the import has to open the envelope with container 0's sign private key
        // before the bytes land in the exchange private key slot.
        byte[] exchangeKey = Arithmetic.genrateRandomByteArray(32);
        ImportCertBean bean = new ImportCertBean();
        bean.signCert = TestCerts.sm2Cert(signPoint, new BigInteger("8a0b", 16));
        bean.encCert = TestCerts.rsaCert(1024, new BigInteger("1c", 16));
        bean.envelopedKey = TestCerts.envelope(signPoint, exchangeKey);
        bean.signPubFid = Arithmetic.getSignPubKeyFid(0);
        bean.role = 1;
        bean.pin = PIN;
        assertEquals(Pair.create(0, ""), JarJniApiProxyExtra.importCert(proxy, bean));
        assertArrayEquals(exchangeKey, read(Arithmetic.getExchangePriKeyFid(0)));

        JarJniApiProxyExtra extra = new JarJniApiProxyExtra();
        // Serial 0x8a0b has its top bit set and reads back with a leading zero byte as 008a0b,
        // while 0x1c stays 1c. Type 2 names the sign certificate, type 1 the encryption one, and
        // type 3 answers -10000.
        assertEquals(Pair.create(0, "008a0b"), extra.getSn(proxy, 0, 2));
        assertEquals(Pair.create(0, "1c"), extra.getSn(proxy, 0, 1));
        assertEquals(-10000, (int) extra.getSn(proxy, 0, 3).first);
        Pair<Integer, byte[]> pubKey = JarJniApiProxyExtra.getPubKey(proxy, 0, 1);
        assertEquals(0, (int) pubKey.first);
        // For type 1, getPubKey returns the certificate's subject public key bits, which for RSA
        // is the PKCS#1 key, not the whole SubjectPublicKeyInfo.
        assertArrayEquals(rsaPublicKey(bean.encCert), pubKey.second);

        // A second import with only an encryption certificate is accepted even though the sign
        // certificate and envelope are null, and getPubKey then reports the new 2048-bit key.
        bean.signCert = null;
        bean.envelopedKey = null;
        bean.encCert = TestCerts.rsaCert(2048, BigInteger.ONE);
        assertEquals(Pair.create(0, ""), JarJniApiProxyExtra.importCert(proxy, bean));
        assertArrayEquals(rsaPublicKey(bean.encCert), JarJniApiProxyExtra.getPubKey(proxy, 0, 1).second);
    }

    private static byte[] rsaPublicKey(byte[] cert) {
        return Certificate.getInstance(cert).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    @Test
    public void importCertBeanSurvivesAParcel() {
        ImportCertBean bean = new ImportCertBean();
        bean.signCert = new byte[]{1, 2};
        bean.signPubFid = Arithmetic.getSignPubKeyFid(0);
        bean.role = 1;
        bean.pin = PIN;
        // Covers both a set and a null byte array; setDataPosition(0) rewinds so createFromParcel
        // reads from the start.
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ImportCertBean read = ImportCertBean.CREATOR.createFromParcel(parcel);
        assertArrayEquals(bean.signCert, read.signCert);
        assertEquals(null, read.encCert);
        assertArrayEquals(bean.signPubFid, read.signPubFid);
        assertEquals(1, read.role);
        assertEquals(PIN, read.pin);
    }

    @Test
    public void sm2SignVerifiesThePinOnceAndSigns() {
        assertEquals(0, JarJniApiProxyExtra.genSignSM2KeyPair(proxy, 0));
        byte[] data = "to be signed".getBytes();
        byte[] signature = new byte[128];
        int[] signatureLen = new int[1];
        // SM2Sign takes the PIN itself and verifies it before signing: the wrong PIN fails, and
        // the right one then succeeds on the same proxy.
        assertNotEquals(0, JarJniApiProxyExtra.SM2Sign(proxy, 0, "000000", 0, 2, 1, data, data.length, signature, signatureLen));
        assertEquals(0, JarJniApiProxyExtra.SM2Sign(proxy, 0, PIN, 0, 2, 1, data, data.length, signature, signatureLen));
        // The stored point is checked with an independent verifier, over only the first
        // signatureLen[0] bytes of the buffer.
        assertTrue(TestCerts.sm2Verify(read(Arithmetic.getSignPubKeyFid(0)), data, Arrays.copyOf(signature, signatureLen[0])));
    }

    @Test(expected = ArithmeticException.class)
    public void sm2SignRefusesAnUnknownKeyType() {
        // Key type 3 is refused with a thrown ArithmeticException, not with an error code.
        JarJniApiProxyExtra.SM2Sign(proxy, 0, PIN, 0, 3, 1, new byte[1], 1, new byte[128], new int[1]);
    }

    @Test
    public void clearContainerRemovesItsCertificates() throws Exception {
        assertEquals(0, JarJniApiProxyExtra.createContainer(proxy, 1, PIN, 0, "box"));
        assertEquals(0, JarJniApiProxyExtra.genSignSM2KeyPair(proxy, 0));
        ImportCertBean bean = new ImportCertBean();
        bean.signCert = TestCerts.sm2Cert(read(Arithmetic.getSignPubKeyFid(0)), BigInteger.TEN);
        bean.signPubFid = Arithmetic.getSignPubKeyFid(0);
        bean.pin = PIN;
        assertEquals(0, (int) JarJniApiProxyExtra.importCert(proxy, bean).first);
        // After clearing, both the imported certificate (getSn fails) and the generated sign
        // private key (ReadCert fails) are gone.
        assertEquals(0, JarJniApiProxyExtra.clearContainer(proxy, 1, PIN, 0));
        assertNotEquals(0, (int) new JarJniApiProxyExtra().getSn(proxy, 0, 2).first);
        assertNotEquals(0, proxy.ReadCert(Arithmetic.getSignPriKeyFid(0), new byte[64], new int[1]));
    }
}
