/*
 * Stand-in for net.authorize.xml.MessageType (Authorize.Net Android SDK, not served here): the
 * result message of a gateway request (the ones the stand-in gateway gives): value is the code,
 * text the description.
 */
package net.authorize.xml;

public enum MessageType {
    I00001("Successful."),
    E00027("The transaction was unsuccessful."),
    E00039("A duplicate record with ID already exists."),
    E00040("The record cannot be found.");

    private final String _text;

    MessageType(String text) {
        _text = text;
    }

    public String getValue() {
        return name();
    }

    public String getText() {
        return _text;
    }
}
