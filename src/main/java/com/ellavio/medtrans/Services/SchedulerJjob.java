package com.ellavio.medtrans.Services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;

/**
 * Runs every 15 minutes (MainFragmentActivity schedules it) and starts the location service again
 * while the driver is signed in, so that tracking survives the service being killed.
 */
public class SchedulerJjob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        UserDataSingleton user = UserDataSingleton.getInstance(this);
        user.updateObjectOnLogin();
        if (user.isLoggedIn) {
            Intent sensorService = new Intent(this, TestServices.class);
            sensorService.setAction("Start");
            ContextCompat.startForegroundService(this, sensorService);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
