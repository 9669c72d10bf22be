package com.ellavio.medtrans.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String, int and Boolean values all share one preferences file. commit() writes synchronously, so
 * the value is on disk when the setter returns.
 */
public class UserSessionManager {
    public void setmsg(Context con, String Para, String paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Para, paravalue);
        editor.commit();
    }

    public String getmsg(Context con, String Para) {
        SharedPreferences mprefs2 = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        // A missing key reads as "".
        String resmsgg = mprefs2.getString(Para, "");
        return resmsgg;
    }

    public void setmsgForInt(Context con, String Para, int paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Para, paravalue);
        editor.commit();
    }
    public int getmsgForINt(Context con, String Para) {
        SharedPreferences mprefs2 = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        // A missing key returns 1234, so a stored 1234 cannot be told apart from an absent key.
        int resmsgg = mprefs2.getInt(Para, 1234);
        return resmsgg;
    }

    public void setmsgForBolean(Context con, String Para, Boolean paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // putBoolean takes a primitive, so passing a null Boolean throws NullPointerException on
        // unboxing.
        editor.putBoolean(Para, paravalue);
        editor.commit();
    }
    public Boolean getmsgForBolean(Context con, String Para) {
        SharedPreferences mprefs2 = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        // A missing key reads as false.
        Boolean resmsgg = mprefs2.getBoolean(Para, false);
        return resmsgg;
    }

}
