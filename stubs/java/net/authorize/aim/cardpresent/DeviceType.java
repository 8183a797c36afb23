/*
 * Stand-in for net.authorize.aim.cardpresent.DeviceType (Authorize.Net Android SDK, not served
 * here): the kind of device a card-present merchant charges from.
 */
package net.authorize.aim.cardpresent;

public enum DeviceType {
    UNKNOWN, UNATTENDED_TERMINAL, SELF_SERVICE_TERMINAL, ELECTRONIC_CASH_REGISTER, PERSONAL_COMPUTER_TERMINAL,
    AIRPAY, WIRELESS_POS, WEBSITE, DIAL_TERMINAL, VIRTUAL_TERMINAL,
}
