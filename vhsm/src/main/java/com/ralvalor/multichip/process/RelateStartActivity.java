/*
 * On start, passes this package's name to the IRelateStart binder found in the intent's bundle
 * extra. It then closes itself only if the intent carries the stop extra.
 */
package com.ralvalor.multichip.process;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import com.ralvalor.multichip.IRelateStart;
import com.ralvalor.multichip.param.ParamKeywords;

/**
 * Started by RelateStart.confirm to wake the service: tells the waiting client through its
 * IRelateStart binder, and finishes when the intent asks it to stop.
 */
public class RelateStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra(ParamKeywords.KEY_Bundle_bundle);
        if (bundle != null) {
            try {
                IRelateStart.Stub.asInterface(bundle.getBinder(ParamKeywords.KEY_Binder_Binder))
                        .callback(getPackageName());
            } catch (RemoteException e) {
                // A dead or failing caller is only logged, and the stop check below still runs.
                e.printStackTrace();
            }
        }
        // Only the extra's presence counts, not its value.
        if (getIntent().hasExtra(ParamKeywords.KEY_String_stop)) {
            finish();
        }
    }
}
