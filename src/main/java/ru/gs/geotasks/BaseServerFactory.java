/*
 * Holds the names of keys for a changed server, daemon and chat URL and port; each key's value
 * equals its own field name.
 */
package ru.gs.geotasks;

public class BaseServerFactory {

    public static String CHANGED_SERVER_URL_KEY = "CHANGED_SERVER_URL_KEY";
    public static String CHANGED_SERVER_PORT_KEY = "CHANGED_SERVER_PORT_KEY";
    public static String CHANGED_DAEMON_URL_KEY  = "CHANGED_DAEMON_URL_KEY";
    public static String CHANGED_DAEMON_PORT_KEY = "CHANGED_DAEMON_PORT_KEY";
    public static String CHANGED_CHAT_URL_KEY    = "CHANGED_CHAT_URL_KEY";
    public static String CHANGED_CHAT_PORT_KEY   = "CHANGED_CHAT_PORT_KEY";


}
