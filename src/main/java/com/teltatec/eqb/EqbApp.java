/*
 * Application subclass that initialises the utilcode helpers at process start and holds the user
 * and platform keys as static fields.
 */
package com.teltatec.eqb;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class EqbApp extends Application {

    //用户私钥、平台公钥，MainActivity 获取后保存
    public static String userPriKey;
    public static String platformPubKey;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
    }
}
