package com.veltaren.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

import unnamed.NotificationUpdater;
import unnamed.StringUtils;

/**
 * JobService exists only from API 21.
 */
@TargetApi(21)
public class NotificationJobService extends JobService {
 
    @Override
    public boolean onStartJob(JobParameters params) {

        NotificationUpdater notificationUpdater = new NotificationUpdater(getApplicationContext());
        notificationUpdater.update();

        StringUtils.handleNotificationJob(getApplicationContext());

        // The work above is done (the token request and the service go on by themselves), so
        // returning false tells the scheduler the job is finished.
        return false;

    }
 
 
    @Override
    public boolean onStopJob(JobParameters params) {

        //return true indicates the job should be rescheduled

        return true;
         
    }

}
