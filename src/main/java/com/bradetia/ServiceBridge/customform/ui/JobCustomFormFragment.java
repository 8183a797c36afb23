package com.bradetia.ServiceBridge.customform.ui;

/**
 * Subclasses CustomFormFragment without adding or overriding any member.
 */
public class JobCustomFormFragment extends CustomFormFragment {

}
