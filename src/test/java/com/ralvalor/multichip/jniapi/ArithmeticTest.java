/*
 * Tests the static helpers of Arithmetic: that every per-container slot getter agrees with
 * convertToFid and the slot constants, that random arrays have the asked length and differ between
 * calls, and that certificates parsed from DER are typed by key algorithm and size.
 */
package com.ralvalor.multichip.jniapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ralvalor.multichip.TestCerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArithmeticTest {
    @Test
    public void slotFidsFollowTheContainerLayout() {
        // Fid 00 30 for container 1's exchange certificate is the only concrete value pinned here.
        // The other getters are only compared with convertToFid, so a layout change that keeps the
        // two in step still passes.
        assertArrayEquals(new byte[]{0, 0x30}, Arithmetic.convertToFid(1, Arithmetic.EXC_CERT));
        assertArrayEquals(Arithmetic.getExchangeCertFid(1), Arithmetic.convertToFid(1, Arithmetic.EXC_CERT));
        assertArrayEquals(Arithmetic.getExchangePubKeyFid(1), Arithmetic.convertToFid(1, Arithmetic.EXC_PUBKEY));
        assertArrayEquals(Arithmetic.getExchangePriKeyFid(1), Arithmetic.convertToFid(1, Arithmetic.EXC_PRIKEY));
        assertArrayEquals(Arithmetic.getSignCertFid(1), Arithmetic.convertToFid(1, Arithmetic.SIGN_CERT));
        assertArrayEquals(Arithmetic.getSignPubKeyFid(1), Arithmetic.convertToFid(1, Arithmetic.SIGN_PUBKEY));
        assertArrayEquals(Arithmetic.getSignPriKeyFid(1), Arithmetic.convertToFid(1, Arithmetic.SIGN_PRIKEY));
    }

    @Test
    public void randomBytesHaveTheAskedLength() {
        byte[] first = Arithmetic.genrateRandomByteArray(16);
        assertEquals(16, first.length);
        // Two 16-byte draws match with probability 2^-128, so this only fails when the output is a
        // fixed pattern.
        assertFalse(Arrays.equals(first, Arithmetic.genrateRandomByteArray(16)));
    }

    @Test
    public void certTypeOfParsedCertificates() throws Exception {
        byte[] rsa1024 = TestCerts.rsaCert(1024, BigInteger.ONE);
        byte[] rsa2048 = TestCerts.rsaCert(2048, BigInteger.ONE);
        byte[] sm2 = TestCerts.sm2Cert(TestCerts.sm2Point(), BigInteger.ONE);
        assertEquals(Arithmetic.CERT_TYPE_RSA1024, Arithmetic.getCertType(Arithmetic.getX509Certificate(rsa1024, rsa1024.length)));
        assertEquals(Arithmetic.CERT_TYPE_RSA2048, Arithmetic.getCertType(Arithmetic.getX509Certificate(rsa2048, rsa2048.length)));
        assertEquals(Arithmetic.CERT_TYPE_SM2, Arithmetic.getCertType(Arithmetic.getX509Certificate(sm2, sm2.length)));
        // A length shorter than the encoding, 100 bytes of a 1024-bit RSA certificate, makes
        // getX509Certificate give null instead of throwing.
        assertNull(Arithmetic.getX509Certificate(rsa1024, 100));
    }
}
