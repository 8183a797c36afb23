/*
 * Subclass of SettingsView with no added members, so it behaves identically.
 */
package com.bradetia.ServiceBridge.client.screens;

public class SettingsViewTM extends SettingsView {
}
