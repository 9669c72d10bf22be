/*
 * Saves and reads string values by key in a private preferences file, so the values survive app
 * restarts.
 */
package com.ellavio.medtrans.SingletonClasses;

import android.content.Context;
import android.content.SharedPreferences;

public class Save_VName {
    public void setVehicalInfo(Context con, String Para, String paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans.SingletonClasses", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Para, paravalue);
        // apply hands the disk write to the background and returns at once. A read made straight
        // afterwards still sees the new value.
        editor.apply();
    }

    public String getVehicalInfo(Context con, String Para) {
        SharedPreferences prefs = con.getSharedPreferences("com.ellavio.medtrans.SingletonClasses", con.MODE_PRIVATE);
        // A key that was never written reads back as an empty string.
        return prefs.getString(Para, "");
    }
}
