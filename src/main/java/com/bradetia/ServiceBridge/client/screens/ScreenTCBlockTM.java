/*
 * Inherits ScreenTCBlock's onCreate and layout unchanged as a separately declared activity class.
 */
package com.bradetia.ServiceBridge.client.screens;

public class ScreenTCBlockTM extends ScreenTCBlock {
}
