package se.selvinex.android.calendar.data

import android.app.job.JobParameters
import android.app.job.JobService
import se.selvinex.android.calendar.Util

/**
 * Scheduled job whose only work is one synchronous call to Util.sendUpdate, so nothing remains to
 * stop or retry.
 */
class UpdateJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Util.sendUpdate(this)
        // Return false to indicate that the job is completed
        return false
    }

    @Synchronized
    override fun onStopJob(params: JobParameters): Boolean {
        // Return false if the job shouldn't be retried, e.g. if the job completed,
        // successfully or there's an unrecoverable error.
        return false
    }
}
