/*
 * Selects jobs from the global jobs cache by OR-combining a set of predicates: a job is kept if
 * any filter in the set accepts it. Each JobFilter constant wraps its predicate in a private
 * JobFilterRunnable. Both shown predicates require the job to be the user's own and to have a
 * sub-status ID of 1, 2, 3 or 4.
 */
package com.bradetia.ServiceBridge.job;

import com.bradetia.IServiceBridge.JTHelper;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.Service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

public class JobService implements Service
{
    @Override
    public void setup()
    {
    }

    public Collection<Job> getJobs(EnumSet<JobFilter> filter)
    {
        Vector<Job> jobs = (Vector<Job>) AppGlobal.getInstance().GC.getJobsCash();

        List<Job> result = new ArrayList<>();

        // The cache is scanned in its own order, so results keep that order. An empty filter set
        // returns an empty list.
        for (Job job : jobs)
        {
            for (JobFilter jobFilter : filter)
            {
                if (jobFilter.filter(job))
                {
                    result.add(job);
                    // The break stops the inner loop once one filter matches. With
                    // EnumSet.of(AnyTime, Today), a job that matches both is still added only
                    // once.
                    break;
                }
            }
        }

        return result;
    }

    public enum JobFilter
    {
        AnyTime(new JobFilterRunnable()
        {
            @Override
            public boolean filter(Job job)
            {
                // AnyTime accepts only jobs with no start date-time.
                return job.isMyJob() && job.getStartDateTime() == null &&
                        (job.getSubStatusID() == 1L || job.getSubStatusID() == 4L ||
                                job.getSubStatusID() == 2L || job.getSubStatusID() == 3L);
            }
        }),
        Today(new JobFilterRunnable()
        {
            @Override
            public boolean filter(Job job)
            {
                // Today adds a date check through JTHelper to the sub-status rule. The job must
                // also either not be created locally or already have a positive job ID, and it
                // must be regular or an estimate.
                return JTHelper.checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), AppGlobal.getInstance().GC) &&
                        (!job.isCreated() || job.getJobID() > 0) &&
                        (job.isRegular() || job.isEstimate()) && job.isMyJob() &&
                        (job.getSubStatusID() == 1L || job.getSubStatusID() == 4L ||
                                job.getSubStatusID() == 2L || job.getSubStatusID() == 3L);
            }
        });

        boolean filter(Job job)
        {
            return _filter.filter(job);
        }

        private interface JobFilterRunnable
        {
            boolean filter(Job job);
        }

        private JobFilterRunnable _filter;

        JobFilter(JobFilterRunnable filter)
        {
            _filter = filter;
        }
    }
}
