/*
 * Tests the start-up a client relies on before it can get a proxy. RelateStart.confirm either sees
 * the service's provider answer and returns at once, or launches RelateStartActivity and blocks
 * until that activity reports back. It also tests the provider's GetJniApiBinder call, which turns
 * a vhsm path, id and PIN into a working proxy, or into no binder and a result code when the file
 * is missing.
 */
package com.ralvalor.multichip.jniapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.ralvalor.multichip.TestCerts;
import com.ralvalor.multichip.param.ImportCertBean;
import com.ralvalor.multichip.param.ParamKeywords;
import com.ralvalor.multichip.process.RelateStartActivity;
import com.ralvalor.multichip.process.vhsm.VhsmBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The service's start: RelateStart.confirm, and the proxy that the service's provider hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    private static final String SERVICE = "com.ralvalor.multichip.process";
    private static final Uri PROXY_URI = Uri.parse("content://com.ralvalor.multichip.process.proxy");
    /**
     * No provider claims this authority, so it forces confirm down its activity path and serves
     * for the failure cases.
     */
    private static final Uri NO_PROVIDER = Uri.parse("content://com.ralvalor.nobody");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void confirmAnswersAtOnceWhenTheProviderAnswers() {
        assertEquals(0, RelateStart.confirm(app, SERVICE, PROXY_URI));
        // When the provider answers, nothing is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void confirmStartsTheActivityAndWaitsForItsCallback() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // confirm blocks until the activity calls back, so it runs on another thread while this
        // one plays the activity's part.
        Future<Integer> ret = executor.submit(() -> RelateStart.confirm(app, SERVICE, NO_PROVIDER));
        Intent intent = null;
        // Polls up to 100 times at 10 ms, about one second, for the intent that confirm fires; if
        // none appears in that time, intent stays null.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Driving the activity only through create() is enough to release confirm with 0 and to
        // finish the activity.
        RelateStartActivity activity = Robolectric.buildActivity(RelateStartActivity.class, intent).create().get();
        assertEquals(0, (int) ret.get());
        assertTrue(activity.isFinishing());
        executor.shutdown();
    }

    @Test
    public void confirmErrors() {
        assertEquals(RelateStart.RET_PKG_NOT_INSTALL, RelateStart.confirm(app, "com.ralvalor.missing", NO_PROVIDER));
        // A package that is installed but has no RelateStartActivity gives RET_ACTIVITY_NOT_FIND,
        // which is distinct from RET_PKG_NOT_INSTALL for a package that is absent.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.ralvalor.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertEquals(RelateStart.RET_ACTIVITY_NOT_FIND, RelateStart.confirm(app, other.packageName, NO_PROVIDER));
        assertEquals(RelateStart.RET_EXCEPTION, RelateStart.confirm(app, SERVICE, NO_PROVIDER));
    }

    @Test
    public void theProviderHandsOutTheProxyOfTheCallersVhsm() throws Exception {
        File vhsm = folder.newFile("vhsm.dat");
        // The provider builds the vhsm from the extras, so the container calls that follow use the
        // same password, "pwd".
        JarJniApiProxy proxy = JarJniApiProxy.get(app, PROXY_URI, "card", vhsm.getPath(), "1", "pwd");
        assertEquals(0, JarJniApiProxyExtra.createContainer(proxy, 1, "pwd", 0, "box"));
        ImportCertBean bean = new ImportCertBean();
        // The certificate carries a fresh point unrelated to any key in the container, and the
        // import still succeeds.
        bean.signCert = TestCerts.sm2Cert(TestCerts.sm2Point(), new BigInteger("2a", 16));
        bean.signPubFid = Arithmetic.getSignPubKeyFid(0);
        bean.pin = "pwd";
        assertEquals(0, (int) JarJniApiProxyExtra.importCert(proxy, bean).first);
        // 0x2a has its top bit clear, so it reads back as 2a with no leading zero, unlike 008a0b
        // in CardJobsTest.
        assertEquals(Pair.create(0, "2a"), new JarJniApiProxyExtra().getSn(proxy, 0, 2));
    }

    @Test
    public void theProviderGivesNoProxyForAMissingVhsmFile() {
        // With no file at the path, get returns null. The direct call sends only the path and the
        // PIN, which is enough to get a Bundle carrying RET_FILE_NOT_FOUND under KEY_int_ret.
        assertNull(JarJniApiProxy.get(app, PROXY_URI, "card", "/nonexistent/vhsm.dat", "1", "pwd"));
        Bundle extras = new Bundle();
        extras.putString(ParamKeywords.KEY_VHSM_PATH, "/nonexistent/vhsm.dat");
        extras.putString(ParamKeywords.KEY_String_pin, "pwd");
        assertEquals(VhsmBean.RET_FILE_NOT_FOUND, app.getContentResolver()
                .call(PROXY_URI, ParamKeywords.KEY_METHOD_GetJniApiBinder, null, extras).getInt(ParamKeywords.KEY_int_ret));
    }
}
