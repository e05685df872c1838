package com.raltevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.pm.ServiceInfo;
import android.os.PersistableBundle;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import org.robolectric.Robolectric;

/**
 * What the system's job scheduler does with the app's jobs: it runs each pending one in the service that the app's
 * manifest declares for it, and keeps the process while the job works.
 */
public final class SystemJobs {

	private SystemJobs() {
	}

	/** Runs the pending jobs, each once and to its end (at most the system's ten minutes), and returns how many ran. */
	public static int runPending(Application app) throws Exception {
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		int ran = 0;
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			// The system binds only a service that the app declares and that only the system may bind.
			ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
			if (!"android.permission.BIND_JOB_SERVICE".equals(declared.permission)) {
				throw new IllegalArgumentException(job.getService() + " does not require android.permission.BIND_JOB_SERVICE");
			}
			// Cancelled before it runs, so it is not pending again unless it schedules itself
			// anew.
			scheduler.cancel(job.getId());
			JobService service = Robolectric.buildService(Class.forName(declared.name).asSubclass(JobService.class)).create().get();
			if (service.onStartJob(parameters(job.getExtras()))) {
				// True from onStartJob means the work goes on. Polling every 10 ms stops after
				// 600000 ms, ten minutes, and the job counts as run either way.
				for (int waited = 0; !shadowOf(service).getIsJobFinished() && waited < 600_000; waited += 10) Thread.sleep(10);
			}
			ran++;
		}
		return ran;
	}

	/** The job's parameters as the system hands them over: its extras, everything else empty. */
	private static JobParameters parameters(PersistableBundle extras) throws Exception {
		// The constructor with the most parameters is used. PersistableBundle gets the extras, a
		// primitive its zero default, and anything else null.
		Constructor<?> widest = JobParameters.class.getDeclaredConstructors()[0];
		for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
			if (constructor.getParameterCount() > widest.getParameterCount()) widest = constructor;
		}
		Class<?>[] types = widest.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			args[i] = types[i] == PersistableBundle.class ? extras : types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
		}
		widest.setAccessible(true);
		return (JobParameters) widest.newInstance(args);
	}
}
