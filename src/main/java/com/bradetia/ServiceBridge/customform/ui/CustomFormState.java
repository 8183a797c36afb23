/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.bradetia.ServiceBridge.customform.ui;

public class CustomFormState {
}
