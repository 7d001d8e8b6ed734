/*
 * Runs a periodic background job that calls PrivilegeAppOptimizer.notifyBootFinish() on each run.
 * scheduleJob registers the job with the system JobScheduler, and the system then calls onStartJob
 * once per period.
 */
package com.elrozo.virtual.client.stub;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.elrozo.virtual.server.pm.PrivilegeAppOptimizer;

import java.util.concurrent.TimeUnit;

public class DaemonJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PrivilegeAppOptimizer.notifyBootFinish();
        // The work above is done, so nothing is left running and the job is released.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to retry a run that was stopped early; the
        // periodic schedule itself stays in place.
        return false;
    }

    public static void scheduleJob(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            // Job id 1: scheduling again with the same id replaces the earlier job, so repeated
            // calls leave a single periodic job.
            JobInfo.Builder builder = new JobInfo.Builder(
                    1,
                    new ComponentName(context, DaemonJobService.class)
            );
            builder.setRequiresCharging(false) // 不需要充电
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // 需要任意网络
                    .setPeriodic(TimeUnit.MINUTES.toMillis(15)); // 每15分钟执行一次

            scheduler.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
