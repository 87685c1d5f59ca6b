/*
 * Tests VhsmJniapiBinder directly, without the proxy: how make caches binders per VhsmBean, and
 * how a binder reopens its vhsm when another one was opened in between. createContainer builds the
 * Bundle form of a call, naming the method under KEY_String_method, and callMethod answers with
 * KEY_int_ret.
 */
package com.ralvalor.multichip.process.vhsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;

import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.param.ParamKeywords;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VhsmJniapiBinderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bundle createContainer(String pin, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(ParamKeywords.KEY_String_method, ParamKeywords.KEY_METHOD_createContainer);
        bundle.putString(ParamKeywords.KEY_String_pin, pin);
        bundle.putString(ParamKeywords.KEY_containerName, name);
        return bundle;
    }

    @Test
    public void makeReusesTheBinderOfAnEqualBeanAndDropsInvalidOnes() throws Exception {
        File file = folder.newFile("a.dat");
        VhsmJniapiBinder binder = VhsmJniapiBinder.make(context, new VhsmBean("card", "1", file, "pwd"));
        // A bean with the same card, id, file and password gets back the very same binder, while a
        // different vhsm id gets a new one.
        assertSame(binder, VhsmJniapiBinder.make(context, new VhsmBean("card", "1", file, "pwd")));
        assertNotSame(binder, VhsmJniapiBinder.make(context, new VhsmBean("card", "2", file, "pwd")));

        // Deleting a.dat makes the cached binder invalid. The next make, even for b.dat, is
        // expected to drop it, so after the file is recreated, asking again gives a new binder.
        file.delete();
        VhsmJniapiBinder.make(context, new VhsmBean("card", "1", folder.newFile("b.dat"), "pwd"));
        file.createNewFile();
        assertNotSame(binder, VhsmJniapiBinder.make(context, new VhsmBean("card", "1", file, "pwd")));
    }

    @Test(expected = VhsmBean.VhsmBeanException.class)
    public void makeRefusesABeanWithoutPassword() throws Exception {
        VhsmJniapiBinder.make(context, new VhsmBean("card", "1", folder.newFile("a.dat"), ""));
    }

    @Test
    public void openAnswers97WhenTheVhsmCannotInit() throws Exception {
        File file = folder.newFile("a.dat");
        assertEquals(0, VhsmJniapiBinder.make(context, new VhsmBean("card", "1", file, "pwd"))
                .callMethod(createContainer("pwd", "a")).getInt(ParamKeywords.KEY_int_ret));
        // A second bean for the same file with another password cannot open it, and callMethod
        // reports -97 instead of throwing.
        assertEquals(-97, VhsmJniapiBinder.make(context, new VhsmBean("card", "1", file, "other"))
                .callMethod(createContainer("other", "a")).getInt(ParamKeywords.KEY_int_ret));
    }

    @Test
    public void aBinderReopensAfterAnotherVhsmWasOpened() throws Exception {
        VhsmJniapiBinder first = VhsmJniapiBinder.make(context, new VhsmBean("card", "1", folder.newFile("a.dat"), "pwd"));
        VhsmJniapiBinder second = VhsmJniapiBinder.make(context, new VhsmBean("card", "2", folder.newFile("b.dat"), "pwd"));
        // The calls alternate, so first has to reopen a.dat after second has opened b.dat.
        assertEquals(0, first.callMethod(createContainer("pwd", "a")).getInt(ParamKeywords.KEY_int_ret));
        assertEquals(0, second.callMethod(createContainer("pwd", "second")).getInt(ParamKeywords.KEY_int_ret));
        int[] len = new int[1];
        assertEquals(0, first.ReadCert(Arithmetic.convertToFid(0, Arithmetic.CONTAINER_NAME), new byte[16], len));
        // Length 1 is the name "a" that first wrote, which shows first reads its own vhsm and not
        // b.dat, whose container is named "second".
        assertEquals(1, len[0]);
    }
}
