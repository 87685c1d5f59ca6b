/*
 * Hands a client the binder for one vhsm. call builds a VhsmBean from the request extras and
 * passes it to VhsmJniapiBinder.make. On success it returns that binder with ret 0; if the bean
 * throws, it returns only the exception's code. The query, insert, update, delete and type methods
 * do nothing.
 */
package com.ralvalor.multichip.process;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.multichip.param.ParamKeywords;
import com.ralvalor.multichip.process.vhsm.VhsmBean;
import com.ralvalor.multichip.process.vhsm.VhsmJniapiBinder;

import java.io.File;

/**
 * The service's start: clients reach it at content://com.ralvalor.multichip.process.proxy and
 * ask it for the binder of their vhsm with GetJniApiBinder.
 */
public class ProxyProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name, or a call without extras, gets a null bundle rather than an error
        // code.
        if (!ParamKeywords.KEY_METHOD_GetJniApiBinder.equals(method) || extras == null) {
            return null;
        }
        String path = extras.getString(ParamKeywords.KEY_VHSM_PATH);
        // cardId and vhsmId default to "", but a missing path becomes a null File and a missing
        // pin stays null. VhsmBean's getters, not this method, throw for those two.
        VhsmBean bean = new VhsmBean(extras.getString(ParamKeywords.KEY_String_cardId, ""),
                extras.getString(ParamKeywords.KEY_String_vhsmId, ""),
                path == null ? null : new File(path), extras.getString(ParamKeywords.KEY_String_pin));
        Bundle result = new Bundle();
        try {
            result.putBinder(ParamKeywords.KEY_Binder_Binder, VhsmJniapiBinder.make(getContext(), bean));
            result.putInt(ParamKeywords.KEY_int_ret, 0);
        } catch (VhsmBean.VhsmBeanException e) {
            // On this path the result carries no binder, only the code, for example -98 when the
            // dat file is missing.
            result.putInt(ParamKeywords.KEY_int_ret, bean.handleVhsmBeanException(e));
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
