/*
 * Reuses ScreenJobPayment's onCreate and layout unchanged under a separate activity class.
 */
package com.bradetia.ServiceBridge.client.screens;

public class ScreenJobPaymentTM extends ScreenJobPayment {
}
