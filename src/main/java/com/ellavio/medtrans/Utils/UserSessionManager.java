/*
 * Reads and writes string, int and boolean values by key in one private preferences file. Each
 * method reopens the file from the context it is given. The setters use commit, which writes
 * synchronously, so the value is on disk by the time the call returns. A missing key reads as an
 * empty string, 1234 or false, depending on the type.
 */
package com.ellavio.medtrans.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSessionManager {
    public void setmsg(Context con, String Para, String paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(Para, paravalue);
        editor.commit();
    }

    public String getmsg(Context con, String Para) {
        SharedPreferences prefs = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        return prefs.getString(Para, "");
    }

    public void setmsgForInt(Context con, String Para, int paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Para, paravalue);
        editor.commit();
    }
    public int getmsgForINt(Context con, String Para) {
        SharedPreferences prefs = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        // A stored value of 1234 reads back the same as a missing key.
        return prefs.getInt(Para, 1234);
    }

    public void setmsgForBolean(Context con, String Para, Boolean paravalue) {
        SharedPreferences sharedPreferences = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(Para, paravalue);
        editor.commit();
    }
    public Boolean getmsgForBolean(Context con, String Para) {
        SharedPreferences prefs = con.getSharedPreferences("com.ellavio.medtrans", con.MODE_PRIVATE);
        // If the key holds a value of another type, such as a string, the read throws
        // ClassCastException.
        return prefs.getBoolean(Para, false);
    }

}
