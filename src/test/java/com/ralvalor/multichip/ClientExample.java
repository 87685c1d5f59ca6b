/*
 * Runs the whole client path once under Robolectric, with each step asserted before the next
 * because later steps read slots that earlier ones filled. The order is: confirm the service,
 * fetch the proxy, create container 0, generate its SM2 sign key, read that key back, import
 * certificates made over it, read a serial and a public key, sign, and clear. show prints each
 * result and passes it through unchanged, so it can wrap an argument to assertEquals.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.net.Uri;
import android.util.Pair;

import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarJniApiProxyExtra;
import com.ralvalor.multichip.jniapi.RelateStart;
import com.ralvalor.multichip.param.ImportCertBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The README's example: a client app wakes the service, gets the proxy of its vhsm through the
 * service's provider and runs the card jobs on container 0, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {
    private static final Uri PROXY_URI = Uri.parse("content://com.ralvalor.multichip.process.proxy");
    private static final String PIN = "123456";

    private static <T> T show(String call, T result) {
        System.out.println("[example] " + call + " -> " + result);
        return result;
    }

    @Test
    public void runTheCardJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new temp path on every run, so no vhsm from an earlier run is reused.
        File vhsm = File.createTempFile("vhsm", ".dat");
        vhsm.deleteOnExit();
        // confirm answers 0 here without launching anything, because the provider at PROXY_URI
        // already answers, as ServiceStartTest checks.
        assertEquals(0, (int) show("RelateStart.confirm", RelateStart.confirm(app, "com.ralvalor.multichip.process", PROXY_URI)));
        JarJniApiProxy proxy = show("JarJniApiProxy.get", JarJniApiProxy.get(app, PROXY_URI, "card1", vhsm.getPath(), "vhsm1", PIN));
        assertNotNull(proxy);

        assertEquals(0, (int) show("createContainer", JarJniApiProxyExtra.createContainer(proxy, 1, PIN, 0, "example")));
        assertEquals(0, (int) show("genSignSM2KeyPair", JarJniApiProxyExtra.genSignSM2KeyPair(proxy, 0)));
        // 65 bytes holds an uncompressed SM2 point, 0x04 followed by two 32-byte coordinates,
        // which is the form the sign public key slot holds.
        byte[] signPubKey = new byte[65];
        assertEquals(0, proxy.ReadCert(Arithmetic.getSignPubKeyFid(0), signPubKey, new int[1]));

        ImportCertBean bean = new ImportCertBean();
        // Built over the point just read, so the certificate matches the key in the slot that
        // signPubFid names below.
        bean.signCert = TestCerts.sm2Cert(signPubKey, new BigInteger("20261215"));
        bean.encCert = TestCerts.rsaCert(1024, new BigInteger("1215"));
        bean.signPubFid = Arithmetic.getSignPubKeyFid(0);
        bean.role = 1;
        bean.pin = PIN;
        assertEquals(0, (int) show("importCert", JarJniApiProxyExtra.importCert(proxy, bean)).first);
        // Unlike the other JarJniApiProxyExtra calls, getSn is an instance method; type 2 reads
        // the sign certificate's serial, as CardJobsTest shows with 008a0b.
        assertEquals(0, (int) show("getSn", new JarJniApiProxyExtra().getSn(proxy, 0, 2)).first);
        // Type 1 selects the encryption certificate's public key; it is printed before the assert
        // so a failure still shows what came back.
        Pair<Integer, byte[]> pubKey = JarJniApiProxyExtra.getPubKey(proxy, 0, 1);
        show("getPubKey", pubKey.first + " " + new BigInteger(1, pubKey.second).toString(16));
        assertEquals(0, (int) pubKey.first);

        byte[] data = "hello vhsm".getBytes();
        byte[] signature = new byte[128];
        int[] signatureLen = new int[1];
        // The fifth argument, 2, is a key type SM2Sign accepts, while 3 throws ArithmeticException
        // in CardJobsTest; signatureLen[0] receives the length actually written into the 128-byte
        // buffer.
        assertEquals(0, (int) show("SM2Sign", JarJniApiProxyExtra.SM2Sign(proxy, 0, PIN, 0, 2, 1, data, data.length, signature, signatureLen)));
        show("signature", new BigInteger(1, Arrays.copyOf(signature, signatureLen[0])).toString(16));
        // clearContainer removes the certificates and private keys of container 0, as CardJobsTest
        // checks, so the container is empty again.
        assertEquals(0, (int) show("clearContainer", JarJniApiProxyExtra.clearContainer(proxy, 1, PIN, 0)));
    }
}
