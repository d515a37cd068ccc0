/*
 * Resolves the addresses the app connects to: the main REST server, a daemon host and port, and a
 * chat host, port and service. Each getter walks a fallback chain. It tries a user override in the
 * server-config preferences first, then for daemon and chat the values from ServerConfiguration's
 * companion, then the default preferences, and finally a hard-coded default. The change methods
 * write overrides into the same preferences, and the daemon setters first pass the new pair to
 * TrackerManager.
 */
package ru.gs.geotasks.rest;

import ru.gs.geotasks.BaseServerFactory;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.receive.ServerConfiguration;
import ru.gs.draralor.tracker.TrackerManager;

/**
 * The source of Endpoint
 */

public class ServerFactory extends BaseServerFactory {

    /**
     * These are public and not final, so code that reassigns them changes what each getter returns
     * once its other sources come up empty.
     */
    public static String DEFAULT_SERVER_URL = "https://server.example";
    /**
     * Empty, so getFullServerUrl adds no port unless an override is stored.
     */
    public static String DEFAULT_SERVER_PORT = "";

    /**
     * Daemon and chat defaults are the last step, reached only when every earlier source is empty
     * or -1.
     */
    public static String DEFAULT_DAEMON_URL = "203.0.113.10";
    public static int DEFAULT_DAEMON_PORT = 80;

    public static String DEFAULT_CHAT_URL = "server.example";
    public static int DEFAULT_CHAT_PORT = 5222;
    public static String DEFAULT_CHAT_SERVICE = "chat.server.example";

    /**
     * The port is added only when it is non-empty: URL u with port "8080" gives u + ":8080", and
     * with the empty default port u comes back unchanged.
     */
    public static String getFullServerUrl(){
        String result = getServerUrl();
        if(!getServerPort().isEmpty()){
            result += ":"+ getServerPort();
        }
        return result;
    }

    public static String getServerUrl() {
        // An empty stored string counts as no override, so storing "" behaves like removeKey; the
        // CHANGED_* keys come from BaseServerFactory.
        String result = MyApp.getServerConfigPrefs().getString(CHANGED_SERVER_URL_KEY, "");
        if (result.isEmpty()) {
            result = DEFAULT_SERVER_URL;
        }
        return result;
    }

    public static String getServerPort() {
        String result = MyApp.getServerConfigPrefs().getString(CHANGED_SERVER_PORT_KEY, "");
        if (result.isEmpty()) {
            result = DEFAULT_SERVER_PORT;
        }
        return result;
    }

    public static String getDaemonUrl() {
        String result = MyApp.getServerConfigPrefs().getString(CHANGED_DAEMON_URL_KEY, "");
        if (result.isEmpty()) {
            // An empty configuration host falls through to the default preferences under
            // ServerConfiguration's key.
            result = ServerConfiguration.Companion.getAutomapDaemonHost();
        }
        if (result.isEmpty()) {
            result = MyApp.getInstance().getDefaultPreferences().getString(ServerConfiguration.Companion.getAUTOMAP_DAEMON_HOST(), "");
        }
        if (result.isEmpty()) {
            result = DEFAULT_DAEMON_URL;
        }
        return result;
    }

    public static int getDaemonPort() {
        // -1 means "not set" at every step, so a stored -1 is skipped while 0 or any other value
        // is used as is.
        int result = MyApp.getServerConfigPrefs().getInt(CHANGED_DAEMON_PORT_KEY, -1);
        if (result == -1) {
            result = ServerConfiguration.Companion.getAutomapDaemonPort();
        }
        if (result == -1) {
            result = MyApp.getInstance().getDefaultPreferences().getInt(ServerConfiguration.Companion.getAUTOMAP_DAEMON_PORT(),-1);
        }
        if (result == -1) {
            result = DEFAULT_DAEMON_PORT;
        }
        return result;
    }

    public static String getChatUrl() {
        String result = MyApp.getServerConfigPrefs().getString(CHANGED_CHAT_URL_KEY, "");
        if (result.isEmpty()) {
            result = ServerConfiguration.Companion.getXmppChatHost();
        }
        if (result.isEmpty()) {
            result = MyApp.getInstance().getDefaultPreferences().getString(ServerConfiguration.Companion.getXMPP_CHAT_HOST_KEY(), "");
        }
        if (result.isEmpty()) {
            result = DEFAULT_CHAT_URL;
        }
        return result;
    }

    public static int getChatPort() {
        int result = MyApp.getServerConfigPrefs().getInt(CHANGED_CHAT_PORT_KEY, -1);
        if (result == -1) {
            result = ServerConfiguration.Companion.getXmppChatPort();
        }
        if (result == -1) {
            result = MyApp.getInstance().getDefaultPreferences().getInt(ServerConfiguration.Companion.getXMPP_CHAT_PORT_KEY(), -1);
        }
        if (result == -1) {
            result = DEFAULT_CHAT_PORT;
        }
        return result;
    }

    public static String getChatService() {
        // There is no override layer here, so no setter or resetChanges affects the chat service.
        String result = ServerConfiguration.Companion.getXmppChatService();
        if (result.isEmpty()) {
            result = MyApp.getInstance().getDefaultPreferences().getString(ServerConfiguration.Companion.getXMPP_CHAT_SERVICE_KEY(), "");
        }
        if (result.isEmpty()) {
            result = DEFAULT_CHAT_SERVICE;
        }
        return result;
    }

    public static void resetChanges(){
        // Drops every override at once, so all getters fall back to configuration and defaults on
        // their next call.
        MyApp.getServerConfigPrefs().edit().clear().commit();
    }

    public static void changeServerUrl(String newValue){
        MyApp.getServerConfigPrefs().edit().putString(CHANGED_SERVER_URL_KEY, newValue).commit();
    }

    public static void changeServerPort(String newValue){
        MyApp.getServerConfigPrefs().edit().putString(CHANGED_SERVER_PORT_KEY, newValue).commit();
    }

    /**
     * Hands TrackerManager the new URL with the currently resolved port, then stores the override;
     * getDaemonPort reads no URL key, so the order still gives the intended pair.
     */
    public static void changeDaemonUrl(String newValue){
        //setting daemon settings in tracker library
        TrackerManager.setBaseSettings(MyApp.getTrackingManager().getCurrentSenderId(),
                                        MyApp.getAccount().getId(), newValue, getDaemonPort());
        MyApp.getServerConfigPrefs().edit().putString(CHANGED_DAEMON_URL_KEY, newValue).commit();
    }

    /**
     * The tracker gets the current URL with the new port before the override is stored; a value of
     * -1 is later read back as unset.
     */
    public static void changeDaemonPort(int newValue){
        //setting daemon settings in tracker library
        TrackerManager.setBaseSettings(MyApp.getTrackingManager().getCurrentSenderId(),
                                        MyApp.getAccount().getId(), getDaemonUrl(), newValue);

        MyApp.getServerConfigPrefs().edit().putInt(CHANGED_DAEMON_PORT_KEY, newValue).commit();
    }

    public static void changeChatUrl(String newValue){
        MyApp.getServerConfigPrefs().edit().putString(CHANGED_CHAT_URL_KEY, newValue).commit();
    }

    public static void changeChatPort(int newValue){
        MyApp.getServerConfigPrefs().edit().putInt(CHANGED_CHAT_PORT_KEY, newValue).commit();
    }

    /**
     * Removing one override makes that getter resume its fallback chain.
     */
    public static void removeKey(String key){
        MyApp.getServerConfigPrefs().edit().remove(key).commit();
    }

    public static String getWsUrl() {
        return String.format("%s/v2/ws", getWsProtocol() + getFullServerUrl().replace("http://", "").replace("https://", ""));
    }

    public static String getWsProtocol() {
        return "wss://";
    }

    /**
     * Fixed value, not read from preferences or getServerPort.
     */
    public static int getWsPort() {
        return 443;
    }
}
