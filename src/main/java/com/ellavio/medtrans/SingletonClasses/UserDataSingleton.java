/*
 * Loads the saved driver code, names, domain, id and login flag from a private preferences file
 * into one shared object with public fields. The first getInstance call keeps its context and
 * fills the fields from the file. Later calls ignore their argument and return the same object.
 * After the login data is written, updateObjectOnLogin must be called, or the fields keep the
 * values read at construction.
 */
package com.ellavio.medtrans.SingletonClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserDataSingleton {

    public String drv_code,fname,lname,domain,Drvid;
    public Boolean isLoggedIn;
    private static UserDataSingleton objUserDataSingleton;
    /**
     * Kept so updateObjectOnLogin can reopen the same preferences file after construction.
     */
    private static Context context;

    private UserDataSingleton()
    {
        SharedPreferences shref = context.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", context.MODE_PRIVATE);
         // The driver code falls back to "-1" when none is saved. The other strings fall back to
         // empty and the login flag to false.
         drv_code = shref.getString("QST_DRIVER_CODE", "-1");
         fname = shref.getString("QST_DRIVER_F_NAME", "");
         lname = shref.getString("QST_DRIVER_L_NAME", "");
        Log.e("Newcheckingg","   coming in singlton   "+shref.getString("Drvid", ""));
         Drvid = shref.getString("Drvid", "");
         domain = shref.getString("QST_DRIVER_DOMAIN", "");
         isLoggedIn = shref.getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
    }

    public static UserDataSingleton getInstance(Context context1)
    {
        if(objUserDataSingleton==null)
        {
            context=context1;
            Log.e("Newcheckingg","  singlton data is null");
            objUserDataSingleton = new UserDataSingleton();
        }
        return objUserDataSingleton;
    }

    /**
     * Re-reads every field from the file, because the constructor runs only once per process.
     */
    public void updateObjectOnLogin()
    {
        SharedPreferences shref = context.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", context.MODE_PRIVATE);
         drv_code = shref.getString("QST_DRIVER_CODE", "-1");
         fname = shref.getString("QST_DRIVER_F_NAME", "");
         lname = shref.getString("QST_DRIVER_L_NAME", "");
         domain = shref.getString("QST_DRIVER_DOMAIN", "");
         Drvid = shref.getString("Drvid", "");
         isLoggedIn = shref.getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
    }
}
