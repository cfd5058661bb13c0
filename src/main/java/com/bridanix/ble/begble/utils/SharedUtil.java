package com.bridanix.ble.begble.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.bridanix.ble.begble.Base.BaseApplication;

/**
 * {@link android.content.SharedPreferences}简单封装
 */
public final class SharedUtil {

    /**
     * 获取SharedName值
     *
     * @param context 上下文
     * @return 返回SharedPreferences文件名称，获取失败时为""
     */
    private static String getPackageName(Context context) {
        // Every preference access goes through this method, so the context is printed on each read
        // and write.
        System.out.println("" + context);
        PackageManager pm = context.getPackageManager();
        String packageName = "";
        try {
            // Looking up the app's own package normally returns its own name. If the lookup fails,
            // the trace is printed and "" is returned, so the access goes to a differently named
            // file instead of throwing.
            packageName = pm.getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * 设置SharedPreferences
     *
     * @param tag key
     * @param str 需要写入的字符串
     */
    public static void setPreferStr(String tag, String str) {
        // The public overloads always use the application context from BaseApplication, so callers
        // need no Context of their own.
        setPreferStr(BaseApplication.getContext(), tag, str);
    }

    /**
     * 设置SharedPreferences
     *
     * @param context 上下文
     * @param tag     key
     * @param str     需要写入的字符串
     */
    private static void setPreferStr(Context context, String tag, String str) {
        SharedPreferences sp = context
                .getSharedPreferences(getPackageName(context),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor spEd = sp.edit();
        // apply updates the in-memory copy at once. A read right after this therefore returns the
        // new value even before the disk write finishes.
        spEd.putString(tag, str);
        // 提交使用Editor进行的数据更改
        // apply 始终是异步提交到磁盘文件
        spEd.apply();
    }

    /**
     * 读取SharedPreferences
     *
     * @param tag 与写入SharedPreferences对应的key
     * @return 读取的字符串
     */
    public static String getPreferStr(String tag) {
        return getPreferStr(BaseApplication.getContext(), tag);
    }


    /**
     * 读取SharedPreferences
     *
     * @param tag 与写入SharedPreferences对应的key
     * @param Str 与写入SharedPreferences对应的defValue,
     * @return 读取的字符串
     */
    public static String getPreferStr(String tag, String Str) {
        // Reads the same private file as the other getters. Str is returned when the key is
        // absent, and a stored value of another type throws ClassCastException.
        SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences(getPackageName(BaseApplication.getContext()),
                Context.MODE_PRIVATE);
        //读取数据
        return sharedPreferences.getString(tag, Str);
    }

    /**
     * 读取SharedPreferences
     *
     * @param context 上下文
     * @param tag     与写入SharedPreferences对应的key
     * @return 读取的字符串
     */
    private static String getPreferStr(Context context, String tag) {
        SharedPreferences sp = context.getSharedPreferences(
                getPackageName(context), Context.MODE_PRIVATE);
        // A missing key reads as "", never null.
        return sp.getString(tag, "");
    }

    /**
     * 设置SharedPreferences
     *
     * @param tag 需要读取或写入SharedPreferences对应的key
     * @param bl  需要写入的布尔值
     */
    public static void setPreferBool(String tag, boolean bl) {
        setPreferBool(BaseApplication.getContext(), tag, bl);
    }

    /**
     * 设置SharedPreferences
     *
     * @param context 上下文
     * @param tag     需要读取或写入SharedPreferences对应的key
     * @param bl      需要写入的布尔值
     */
    private static void setPreferBool(Context context, String tag, boolean bl) {
        SharedPreferences sp = context
                .getSharedPreferences(getPackageName(context),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor spEd = sp.edit();
        spEd.putBoolean(tag, bl);
        spEd.apply();
    }

    /**
     * 读取SharedPreferences
     *
     * @param tag 与写入SharedPreferences对应的key
     * @param bl  与写入SharedPreferences对应的defValue,
     * @return 读取的布尔值
     */
    public static boolean getPreferBool(String tag, boolean bl) {
        return getPreferBool(BaseApplication.getContext(), tag, bl);
    }


    /*
     * 读取SharedPreferences
     *
     * @param context 上下文
     *
     * @param tag 与写入SharedPreferences对应的key
     *
     * @return 读取的布尔值
     */

    private static boolean getPreferBool(Context context, String tag,
                                         boolean bl) {
        // bl is returned when the key is absent, and a non-boolean value stored under the key
        // throws ClassCastException.
        return (context.getSharedPreferences(getPackageName(context),
                Context.MODE_PRIVATE)).getBoolean(tag, bl);
    }

    /*
         * 设置SharedPreferences
         *
         * @param tag 与写入SharedPreferences对应的key
         *
         * @param inte 与写入SharedPreferences对应的值
     */
    public static void setPreferInt(String tag, int inte) {

        setPreferInt(BaseApplication.getContext(), tag, inte);
    }

    /**
     * 读取SharedPreferences
     *
     * @param tag 与写入SharedPreferences对应的key
     * @param defValue 默认值
     * @return 读取的整数
     */
    public static int getPreferInt(String tag, int defValue) {
        return getPreferInt(BaseApplication.getContext(), tag, defValue);
    }

    /**
     * 读取SharedPreferences
     *
     * @param context 上下文
     * @param tag     与写入SharedPreferences对应的key
     * @return 读取的整数
     */
    private static int getPreferInt(Context context, String tag, int defValue) {
        // defValue is returned when the key is absent, and a non-int value stored under the key
        // throws ClassCastException.
        return (context.getSharedPreferences(getPackageName(context),
                Context.MODE_PRIVATE)).getInt(tag, defValue);
    }

    /**
     * 设置SharedPreferences
     *
     * @param context 上下文
     * @param tag     与写入SharedPreferences对应的key
     * @param inte    与写入SharedPreferences对应的值
     */
    private static void setPreferInt(Context context, String tag, int inte) {
        SharedPreferences sp = context
                .getSharedPreferences(getPackageName(context),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor spEd = sp.edit();
        spEd.putInt(tag, inte);
        spEd.apply();
    }

    /**
     * 读取SharedPreferences
     *
     * @param tag      与写入SharedPreferences对应的key
     * @param defValue 默认值
     * @return 读取的值
     */
    public static Float getPreferFloat(String tag, float defValue) {
        return getPreferFloat(BaseApplication.getContext(), tag, defValue);
    }


    /*
         * 读取SharedPreferences
         *
         * @param context 上下文
         *
         * @param tag 与写入SharedPreferences对应的key
         *
         * @return 读取的值
     */

    private static Float getPreferFloat(Context context, String tag,
                                        float defValue) {
        // The primitive result is boxed, so the returned Float is never null.
        return (context.getSharedPreferences(getPackageName(context),
                Context.MODE_PRIVATE)).getFloat(tag, defValue);
    }

    /**
     * 设置SharedPreferences
     *
     * @param tag     与写入SharedPreferences对应的key
     * @param preFloat 需要写入的值
     */
    public static void setPreferFloat(String tag, float preFloat) {
        setPreferFloat(BaseApplication.getContext(), tag, preFloat);
    }

    /**
     * 设置SharedPreferences
     *
     * @param context  上下文
     * @param tag      与写入SharedPreferences对应的key
     * @param preFloat 需要写入的值
     */
    private static void setPreferFloat(Context context, String tag,
                                       float preFloat) {
        SharedPreferences sp = context
                .getSharedPreferences(getPackageName(context),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor spEd = sp.edit();
        spEd.putFloat(tag, preFloat);
        spEd.apply();
    }
}
