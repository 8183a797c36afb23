/*
 * Defines estimate status codes as int constants checked by an IntDef annotation, and converts
 * them to and from job status names and ids. fromName accepts both spaced and unspaced names and
 * maps anything else to Undefined. getJobSubStatusNameForEstimateSchemaStatus returns the spaced
 * names, which fromName accepts, so every status except Undefined survives the round trip;
 * Undefined throws.
 */
package com.bradetia.ServiceBridge.estimatestatusschema;

import android.support.annotation.IntDef;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.sb.helpers.StringHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface EstimateStatus {
	int Undefined = 0;
	int Assigned = 1;
	int InProgress = 2;
	int Suspended = 3;
	int Finished = 4;
	int OpenEstimate = 5;
	int WonEstimate = 6;
	int LostEstimate = 7;

	/**
	 * SOURCE retention means only compile-time lint checks; at runtime these are plain ints.
	 */
	@IntDef({Undefined, Assigned, InProgress, Suspended, Finished, OpenEstimate, WonEstimate, LostEstimate})
	@Retention(RetentionPolicy.SOURCE)
	@interface EstimateStatusDef {
	}

	static
	@EstimateStatusDef
	int fromName(String statusName) {
		// A switch on a String throws NullPointerException for a null name. Example: "Won
		// Estimate" and "WonEstimate" both give 6.
		switch (statusName) {
			case "Assigned":
				return Assigned;
			case "InProgress":
			case "In Progress":
				return InProgress;
			case "Suspended":
				return Suspended;
			case "Finished":
				return Finished;
			case "OpenEstimate":
			case "Open Estimate":
				return OpenEstimate;
			case "WonEstimate":
			case "Won Estimate":
				return WonEstimate;
			case "LostEstimate":
			case "Lost Estimate":
				return LostEstimate;
			default:
				return Undefined;
		}
	}

	static
	@EstimateStatusDef
	int fromEstimate(Job estimate) {
		// A non-empty sub-status name takes priority. Otherwise the job's status ID is compared
		// with the WonEstimate and LostEstimate constants. Example: an empty sub-status with
		// status ID 7 gives LostEstimate.
		if (StringHelper.isNotEmpty(estimate.getSubStatusName())) {
			return fromName(estimate.getSubStatusName());
		} else if ((long) WonEstimate == estimate.getStatusID()) {
			return WonEstimate;
		} else if ((long) LostEstimate == estimate.getStatusID()) {
			return LostEstimate;
		} else {
			return Undefined;
		}
	}

	static String getJobSubStatusNameForEstimateSchemaStatus(@EstimateStatusDef int status) {
		switch (status) {
			case Assigned:
				return "Assigned";
			case InProgress:
				return "In Progress";
			case Suspended:
				return "Suspended";
			case Finished:
				return "Finished";
			case OpenEstimate:
				return "Open Estimate";
			case WonEstimate:
				return "Won Estimate";
			case LostEstimate:
				return "Lost Estimate";
			default:
				throw new IllegalArgumentException("Unsupported status");
		}
	}

	/**
	 * Ignores its argument and returns the same id for every status.
	 */
	static int getJobStatusIdForEstimateSchemaStatus(@EstimateStatusDef int status) {
		return 5;
	}

	/**
	 * Ignores its argument and returns the same name for every status.
	 */
	static String getJobStatusNameForEstimateSchemaStatus(@EstimateStatusDef int status) {
		return "Open %EST%";
	}

	static int getJobSubStatusIdForEstimateSchemaStatus(@EstimateStatusDef int status) {
		// The three estimate statuses share -1; Undefined or any other value throws.
		switch (status) {
			case Assigned:
				return 1;
			case InProgress:
				return 4;
			case Suspended:
				return 2;
			case Finished:
				return 3;
			case OpenEstimate:
			case WonEstimate:
			case LostEstimate:
				return -1;
			default:
				throw new IllegalArgumentException("Unsupported status");
		}
	}

}
