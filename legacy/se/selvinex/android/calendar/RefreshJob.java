/*
 * A scheduled job that, each time it runs, sends an explicit broadcast with the widget refresh
 * action to the SmoothCalendar receiver and then finishes straight away.
 */
package se.selvinex.android.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RefreshJob extends JobService {
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Intent intent = new Intent(getApplicationContext(), SmoothCalendar.class);
		intent.setAction(SmoothCalendarSupport.ACTION_WIDGET_REFRESH);
		getApplicationContext().sendBroadcast(intent);
		// False tells the scheduler the job is complete, since no work keeps running after the
		// broadcast is sent.
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// False means a stopped run is not rescheduled.
		return false;
	}
}
