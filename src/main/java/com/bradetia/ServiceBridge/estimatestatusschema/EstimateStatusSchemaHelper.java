/*
 * Answers, for one Job, whether an estimate button should show or an estimate section may be
 * edited. Most checks follow one path. A history job gives false, and EstimateStatus.fromEstimate
 * turns the job into an int status. Undefined, LostEstimate and WonEstimate give false. For any
 * other status, the EstimateSchemaRuleSet that EstimateSchemaService holds for that status decides
 * through one of its lock or allow flags. For the Assigned status, several checks also read
 * assignedJobEditingDisabled() from the application globals. The two control-bar methods combine
 * three of the button checks with a logical OR, so their results follow those methods.
 */
package com.bradetia.ServiceBridge.estimatestatusschema;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.CoreApplication;

/*
 * Helper class that uses EstimateSchemaService to determine visibility/enabled status for certain estimate related
 * UI elements.
 * All methods return true if operation denoted by their name is allowed according to current user settings / company
 * estimate status schema.
 */
public class EstimateStatusSchemaHelper {

    /*
     * Returns "true" if the change status button of a regular estimate should be shown
     */
    public static boolean getRegularEstimateChangeStatusButtonVisibility(Job job) {
        // History jobs are rejected before the service is requested or the status is read, so no
        // rule set is consulted for them.
        if (job.IsHistory) {
            return false;
        }
        // The service is requested from the application on every call; this class keeps no
        // reference to it between calls.
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        // Undefined, LostEstimate and WonEstimate skip the rule-set lookup and fall to the else
        // branch with false. Every other status reads the rule set stored for that status.
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isGeneralInfoLocked();
            // For Assigned with unlocked general info, this block returns true when assigned
            // editing is disabled. When editing is enabled, the switch below also returns true. So
            // Assigned ends up as !isView whichever way the setting is set.
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return true;
                }
            }
            if (isView) {
                return false;
            }
            // Only allow for following statuses
            switch (status) {
                case EstimateStatus.Assigned:
                case EstimateStatus.InProgress:
                case EstimateStatus.Suspended:
                case EstimateStatus.Finished:
                    break;
                default:
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * Returns "true" if job.EstimateStatus allows editing of regular estimate General Info
     */
    public static boolean isRegularEstimateGeneralInfoEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isGeneralInfoLocked();
            // Unlike the change-status check, Assigned with unlocked general info gives false here
            // when assignedJobEditingDisabled() is true. Editing then needs both an unlocked rule
            // set and enabled assigned editing.
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            if (isView) {
                return false;
            }
            // Only allow edit for following statuses
            switch (status) {
                case EstimateStatus.Assigned:
                case EstimateStatus.InProgress:
                case EstimateStatus.Suspended:
                case EstimateStatus.Finished:
                    break;
                default:
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * Returns "true" if estimate job.EstimateStatus allows editing of "supervisor estimate" General Info
     */
    public static boolean isSupervisorEstimateGeneralInfoEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isGeneralInfoLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            // There is no status list here: any status past the first check, OpenEstimate
            // included, is editable when its rule set leaves general info unlocked.
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /*
     * Returns "true" if job.EstimateStatus allows editing of estimate parts
     */
    public static boolean isEstimatePartsEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            // Same pattern as the supervisor general-info check, but the products-and-services
            // lock decides.
            boolean isView = ruleSet.isProductsAndServicesLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /**
     * Same pattern, decided by the payments lock; an Assigned job also needs assigned editing to
     * be enabled.
     */
    public static boolean isEstimatePaymentsEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isPaymentsLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /**
     * Same pattern, decided by the custom-fields lock; an Assigned job also needs assigned editing
     * to be enabled.
     */
    public static boolean isEstimateCustomFieldsEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isCustomFieldsLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /**
     * Same pattern, decided by the pictures-and-sketches lock; an Assigned job also needs assigned
     * editing to be enabled.
     */
    public static boolean isEstimatePicturesAndSketchesEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isPicturesAndSketchesLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /**
     * Same pattern, decided by the to-dos lock; an Assigned job also needs assigned editing to be
     * enabled.
     */
    public static boolean isEstimateToDosFragmentEditable(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isToDosLocked();
            if (status == EstimateStatus.Assigned) {
                boolean editAssignedEnabled = !AppGlobal.getInstance().GC.assignedJobEditingDisabled();
                if (!isView && !editAssignedEnabled) {
                    return false;
                }
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    public static boolean getEstimateReopenButtonVisibility(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.WonEstimate
                && status != EstimateStatus.LostEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            // Only the rule set's reopen flag decides. No lock and no assigned-editing setting is
            // read, and Won or Lost estimates never get the button from this method.
            return ruleSet.isReopenAllowed();
        } else {
            // These statuses are view only
            return false;
        }
    }

    public static boolean getRegularEstimateEditButtonVisibility(Job job) {
        // Delegating first means this button inherits every change-status rule: the history check,
        // the excluded statuses, the four-status list and the general-info lock of the job's own
        // status.
        boolean statusVisibility = EstimateStatusSchemaHelper.getRegularEstimateChangeStatusButtonVisibility(job);
        if (!statusVisibility) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        // The InProgress rule set is read whatever the job's real status is, so both rule sets
        // must leave general info unlocked. For example, a Finished job whose Finished rules are
        // unlocked, but whose InProgress rules lock general info, gets no edit button.
        int status = EstimateStatus.InProgress;
        EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
        boolean schemaIsViewOnly = ruleSet.isGeneralInfoLocked();
        return !schemaIsViewOnly;
    }

    public static boolean getSupervisorEstimateEditButtonVisibility(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            boolean isView = ruleSet.isGeneralInfoLocked();
            // A locked current status gives false at once. An unlocked one hands the decision to
            // the general-info lock of the InProgress rule set.
            if (!isView) {
                ruleSet = schemaService.getRuleSetByStatus(EstimateStatus.InProgress);
                isView = ruleSet.isGeneralInfoLocked();
            }
            return !isView;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /*
     *  Supervisor Estimate WON/LOST button visibility
     */
    public static boolean getSupervisorEstimateWonLostButtonVisibility(Job job) {
        if (job.IsHistory) {
            return false;
        }
        // No rule set is consulted, so the schema cannot hide this button; only the history flag
        // and the three excluded statuses do.
        int status = EstimateStatus.fromEstimate(job);
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate) {
            return true;
        } else {
            // These statuses are view only
            return false;
        }
    }

    /*
    *  Regular Estimate WON/LOST button visibility
    */
    public static boolean getRegularEstimateWonLostButtonVisibility(Job job) {
        if (job.IsHistory) {
            return false;
        }
        int status = EstimateStatus.fromEstimate(job);
        // OpenEstimate is excluded as well, which the supervisor version of this check does not
        // do.
        if (status != EstimateStatus.Undefined
                && status != EstimateStatus.LostEstimate
                && status != EstimateStatus.WonEstimate
                && status != EstimateStatus.OpenEstimate) {
            return true;
        } else {
            // These statuses are view only
            return false;
        }
    }

    public static boolean isSupervisorControlsEnabled(Job job) {
        if (job.IsHistory) {
            return false;
        }
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        // Only Undefined is excluded here. LostEstimate and WonEstimate jobs are therefore judged
        // by their own rule sets, unlike most other checks in this class.
        if (status == EstimateStatus.Undefined) {
            return false;
        }
        final EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
        return !ruleSet.isGeneralInfoLocked();
    }

    public static boolean getViewEstimatePdfButtonVisibility(Job job) {
        // This method has no history check, so a history job with a defined status still gets the
        // rule set's view-PDF flag.
        EstimateSchemaService schemaService = CoreApplication.get().requestService(EstimateSchemaService.class);
        int status = EstimateStatus.fromEstimate(job);
        if (status == EstimateStatus.Undefined) {
            // No PDF without an estimate status
            return false;
        } else {
            EstimateSchemaRuleSet ruleSet = schemaService.getRuleSetByStatus(status);
            return ruleSet.isViewPdfAllowed();
        }
    }

    public static boolean getSupervisorEstimateControlBarVisibility(Job job) {
        // The OR short-circuits in this order: once the reopen check gives true, the edit and
        // won/lost checks are not run.
        boolean atLeastOneVisible = EstimateStatusSchemaHelper.getEstimateReopenButtonVisibility(job)
                || EstimateStatusSchemaHelper.getSupervisorEstimateEditButtonVisibility(job)
                || EstimateStatusSchemaHelper.getSupervisorEstimateWonLostButtonVisibility(job);
        return atLeastOneVisible;
    }

    public static boolean getRegularEstimateControlBarVisibility(Job job) {
        // For OpenEstimate, both the regular edit check and the regular won/lost check give false,
        // so only the reopen flag can show this bar.
        boolean atLeastOneVisible = EstimateStatusSchemaHelper.getEstimateReopenButtonVisibility(job)
                || EstimateStatusSchemaHelper.getRegularEstimateEditButtonVisibility(job)
                || EstimateStatusSchemaHelper.getRegularEstimateWonLostButtonVisibility(job);
        return atLeastOneVisible;
    }
}
