/*
 * Builds the dashboard job tiles from a vector of jobs and decides whether a job falls due now.
 * countJobs walks the jobs once and tallies counters. As a side effect it appends matching jobs to
 * the GlobalController's created, due and estimate lists. It calls checkIfItemForToday, which uses
 * work-day hours from gc when they are enabled and a calendar-day match otherwise. isJobInFilter
 * maps a tile filter number to the sub-statuses it admits.
 */
package com.bradetia.IServiceBridge;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.object.DashBoardJob;

import java.util.Calendar;
import java.util.Vector;

public class JTHelper {

    /**
     * Tiles are DashBoardJob(id, count), appended in the fixed order 10, 1, 8, 4, 7, 5. The first
     * four appear only with a count above zero, while 7 and 5 appear whenever gc allows new
     * estimates or jobs, even with a count of zero. Example: for a non-sales-rep with only new
     * jobs allowed, one regular, non-created job with a positive id and sub-status 1, due today,
     * gives tiles 1 (count 1), 4 (count 1) and 5 (count 0).
     */
    public static Vector countJobs(Vector xJobs, GlobalController gc) {
        Vector displayJobs = new Vector();
        // A null vector counts as empty, but gc is used unconditionally and must be non-null.
        Vector xJobsCopy = (xJobs == null ? new Vector() : xJobs);

        boolean isSupervisor = gc.SupervisorRoleEnabled();
        boolean isSalesRep = gc.DeviceSalesRepAssigned();

        int scheduledJobsCount = 0;
        int scheduledJobsCashCount = 0;
        int inUnconfirmedCashCount = 0;
        int estimateEstimatesCount = 0;
        int estimateCashCount = 0;
        int unreadCashCount = 0;

        for (int i = 0; i < xJobsCopy.size(); i++) {
            Job job = (Job) xJobsCopy.elementAt(i);

            // created but not yet submitted jobs and estimates
            if (job.isCreated() && job.isRegular() && !job.isSubmited()) {
                scheduledJobsCashCount++;
                gc.add_jobsCreatedCash(job);
            }
            // Created jobs are tallied even without a server id, because these checks run before
            // the id filter below.
            if (job.isCreated() && job.isEstimate() && !job.isSubmited()) {
                inUnconfirmedCashCount++;
                gc.add_jobsCreatedEstCash(job);
            }

            // Only jobs with a positive id pass; a supervisor counts just their own jobs, while
            // other roles count every job.
            if (job.getJobID() > 0 && (job.isMyJob() || !isSupervisor)) {
                long _jobStatusID = job.getSubStatusID();
                // Sub-statuses 1 and 4 follow identical logic. A job due now counts toward tile 1
                // for non-sales-reps, or toward tile 10 if it is an estimate and the user is a
                // sales rep.
                if (_jobStatusID == 1L) {
                    if (checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), gc)) {
                        if (!isSalesRep) {
                            scheduledJobsCount++;
                            gc.add_jobsDueCash(job);
                        } else {
                            if (job.isEstimate()) {
                                unreadCashCount++;
                                gc.add_estsDueCash(job);
                            }
                        }
                    }
                    // This counter tallies regular jobs for non-sales-reps, whether or not they
                    // are due, and feeds tile 4.
                    if (!isSalesRep && job.isRegular()) {
                        estimateCashCount++;
                    }
                    if (job.isEstimate()) {
                        estimateEstimatesCount++;
                    }
                } else if (_jobStatusID == 4L) {
                    if (checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), gc)) {
                        if (!isSalesRep) {
                            scheduledJobsCount++;
                            gc.add_jobsDueCash(job);
                        } else {
                            if (job.isEstimate()) {
                                unreadCashCount++;
                                gc.add_estsDueCash(job);
                            }
                        }
                    }

                    if (!isSalesRep && job.isRegular()) {
                        estimateCashCount++;
                    }
                    if (job.isEstimate()) {
                        estimateEstimatesCount++;
                    }
                } else if (_jobStatusID == 2L) {
                    // Sub-statuses 2 and 3 pass destOrder 1, so a job with no start date still
                    // counts as due when any-time jobs are allowed; only sales-rep estimates reach
                    // tile 10 here.
                    if (checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), 1, gc)) {
                        if (job.isEstimate()) {
                            if (isSalesRep) {
                                unreadCashCount++;
                                gc.add_estsDueCash(job);
                            }
                        }
                    }
                    if (!isSalesRep && job.isRegular()) {
                        estimateCashCount++;
                    }
                    if (job.isEstimate()) {
                        estimateEstimatesCount++;
                    }
                } else if (_jobStatusID == 3L) {
                    if (checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), 1, gc)) {
                        if (job.isEstimate()) {
                            if (isSalesRep) {
                                unreadCashCount++;
                                gc.add_estsDueCash(job);
                            }
                        }
                    }
                    if (!isSalesRep && job.isRegular()) {
                        estimateCashCount++;
                    }
                    if (job.isEstimate()) {
                        estimateEstimatesCount++;
                    }
                } else {
                    // Any other sub-status is counted only for sales-rep estimates: always toward
                    // tile 8, and toward tile 10 when due.
                    if (isSalesRep) {
                        if (job.isEstimate()) {
                            if (checkIfItemForToday(job.getStartDateTime(), job.getStartTimeSeconds(), job.getDisplayOrder(), gc)) {
                                unreadCashCount++;
                                gc.add_estsDueCash(job);
                            }
                            estimateEstimatesCount++;
                        }
                    }
                }
            }
        }

        if (unreadCashCount > 0) {
            displayJobs.addElement(new DashBoardJob(10, unreadCashCount));
        }

        if (scheduledJobsCount > 0) {
            displayJobs.addElement(new DashBoardJob(1, scheduledJobsCount));
        }
        if (estimateEstimatesCount > 0) {
            displayJobs.addElement(new DashBoardJob(8, estimateEstimatesCount));
        }

        if (estimateCashCount > 0) {
            displayJobs.addElement(new DashBoardJob(4, estimateCashCount));
        }

        if (gc.allowNewEstimate()) {
            displayJobs.addElement(new DashBoardJob(7, inUnconfirmedCashCount));
        }

        if (gc.AllowNewJob()) {
            displayJobs.addElement(new DashBoardJob(5, scheduledJobsCashCount));
        }

        return displayJobs;
    }

    /**
     * A null calendar or startSeconds fails unless gc allows any-time jobs. In that case a null
     * calendar returns destOrder > 0, while a null startSeconds alone falls through to the date
     * checks. With work-day hours enabled, the start must lie inside the current working window,
     * start inclusive and end exclusive: for a 08:00 to 17:00 window a 17:00 start returns false,
     * as does any start while not working now. Otherwise year, month and day must match today's.
     */
    public static boolean checkIfItemForToday(Calendar calendar, Integer startSeconds, int destOrder, GlobalController gc) {

        if (calendar == null || startSeconds == null) {
            if (!gc.allowAnyTimeJobs()) {
                return false;
            } else {
                if (calendar == null) {
                    return destOrder > 0;
                }
            }
        }
        boolean result = true;
        Calendar xTodayCal = Calendar.getInstance();

        if (gc != null && gc.isWorkDayHoursEnabled()) {

            if (gc.getIsWorkingNow(xTodayCal)) {
                long _startDateTime = calendar.getTime().getTime();
                long _fromWorkDayHours = gc.getWorkStartCalendar(xTodayCal).getTime().getTime();
                long _toWorkDayHours = gc.getWorkEndCalendar(xTodayCal).getTime().getTime();

                result = _fromWorkDayHours <= _startDateTime && _toWorkDayHours > _startDateTime;
            } else {
                result = false;
            }

        } else {

            boolean y = xTodayCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
            boolean m = xTodayCal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH);
            boolean d = xTodayCal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH);

            result = (y && m && d);
        }
        return result;
    }

    /**
     * Filters 1 and 10 keep sub-statuses 1 and 4; every other filter value keeps all jobs.
     */
    public static boolean isJobInFilter(int _filter, int _jobStatusID) {
        switch (_filter) {
            case 1:
            case 10:
                return (_jobStatusID == 1 || _jobStatusID == 4);
            default:
                return true;
        }
    }


}
