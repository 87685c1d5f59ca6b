/*
 * Makes sure another app's process is reachable before its ContentProvider at proxyUri is used. It
 * checks that the package is installed and returns 0 at once if the provider can be acquired.
 * Otherwise it starts that app's RelateStartActivity and hands it this object as a Binder. It then
 * blocks the calling thread for up to 1.5 seconds until the activity calls callback through
 * IRelateStart. Each confirm call makes a new instance, so the one-shot latch is never reused.
 */
package com.ralvalor.multichip.jniapi;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.multichip.IRelateStart;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 *         功能描述: 进程激活类
 */

public class RelateStart extends IRelateStart.Stub{
    public static final int RET_PKG_NOT_INSTALL = -1;
    public static final int RET_ACTIVITY_NOT_FIND = -2;
    public static final int RET_EXCEPTION = -3;

    private RelateStart(){}

    static final String RELATE_START_ACTIVITY_NAME = "com.ralvalor.multichip.process.RelateStartActivity";


    public static int confirm(Context context, String autorizationPkgName, Uri proxyUri) {
        return new RelateStart().confirmPri(context, autorizationPkgName, proxyUri);
    }

    /**
     * Count of one, released by callback; confirmPri waits on it after starting the activity.
     */
    CountDownLatch latch = new CountDownLatch(1);

    private int confirmPri(Context context, String autorizationPkgName, Uri proxyUri) {
        PackageManager pm = context.getPackageManager();
        //  判断包是否已经安装
        try {
            // Throws NameNotFoundException when the package is not installed, which maps to
            // RET_PKG_NOT_INSTALL.
            pm.getPackageInfo(autorizationPkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return RET_PKG_NOT_INSTALL;
        }

        ContentProviderClient client = null;

        //  尝试连接 ContentProvider
        ContentResolver contentResolver = context.getContentResolver();
        client = contentResolver.acquireContentProviderClient(proxyUri);
        //  连接成功直接返回
        if (null != client) {
            // The client was acquired only to test the connection, so it is released at once.
            client.release();
            try {
                // Checks by reflection whether close exists. If it does not, NoSuchMethodException
                // skips client.close() and 0 is still returned.
                client.getClass().getMethod("close");
                client.close();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return 0;
        }

        //  尝试去找 Activity
        //  判断 Activity 是否存在
        try {
            ComponentName cn = new ComponentName(autorizationPkgName, RELATE_START_ACTIVITY_NAME);
            // Confirms the activity is declared in that package before launching it; otherwise the
            // result is RET_ACTIVITY_NOT_FIND.
            pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return RET_ACTIVITY_NOT_FIND;
        }

        // 设置intent,activity需配合着写一个stop 的值
        Bundle bundle = new Bundle();
        // Passing this stub lets the started activity call callback across processes to release
        // the latch.
        bundle.putBinder("Binder", this);
        Intent intent = new Intent();
        intent.setClassName(autorizationPkgName, RELATE_START_ACTIVITY_NAME);
        intent.putExtra("stop", "stop");
        intent.putExtra("bundle", bundle);

        //  如果不明显指定，则可能在 仅有 service 运行的情况下无法正常启动 Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        try {
            //  这里最多延时 1.5 秒
            boolean isSuc = latch.await(1500, TimeUnit.MILLISECONDS);
            // A timeout or an interrupt gives RET_EXCEPTION. Once the latch opens, 0 is returned
            // without acquiring the provider again.
            if (!isSuc) {
                return RET_EXCEPTION;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return RET_EXCEPTION;
        }

        //  此时正常情况下 ContentProvider 已经链接
        return 0;
    }

    @Override
    public void callback(String result) {
        // The result string is ignored, so any call releases the wait; a call after a timeout
        // cannot change the result already returned.
        latch.countDown();
    }
}
