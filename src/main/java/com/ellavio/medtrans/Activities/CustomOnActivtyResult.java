/*
 * Declares a callback for delivering activity results by hand.
 */
package com.ellavio.medtrans.Activities;

import android.content.Intent;

public interface CustomOnActivtyResult {
   public void onActivityResultMine(int requestCode , int resultCode , Intent data);
}
