/*
 * A scheduled job that, each time it runs, sends an explicit broadcast with the widget update
 * action to SmoothCalendar, matching RefreshJob except for the action.
 */
package se.selvinex.android.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateJob extends JobService {
	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Intent intent = new Intent(getApplicationContext(), SmoothCalendar.class);
		intent.setAction(SmoothCalendarSupport.ACTION_WIDGET_UPDATE);
		getApplicationContext().sendBroadcast(intent);
		// Returning false ends the job at once, because nothing runs in the background after
		// sending.
		return false;
	}
	
	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// The scheduler will not retry this job if stopped.
		return false;
	}
}
