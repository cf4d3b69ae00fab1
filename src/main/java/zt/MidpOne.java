/*
 * Runs a text-only phone client for a remote chat API as a MIDP 1.0 MIDlet, moving the user
 * between a main menu, a pairing flow, a service list, a chat list, a message view and a reply
 * box. On start it loads the server base URL, user agent and stored token into ApiClient's static
 * fields, which all requests share. Each network step is started through startRequest, which sets
 * busy, shows a waiting page and hands a numbered action to a RequestTask on a new thread. The
 * public static run* methods and setBusy give code outside this class access to the private steps
 * and the busy flag. Responses pass through checkResponse, which drops the stored token on an auth
 * error.
 */
package zt;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.RequestTask;
import unnamed.TokenStore;
import unnamed.TlsConnector;

/**
 * English MIDP 1.0 compatibility build. Networking is delegated to unnamed.TlsConnector, which uses built-in TLS over sockets.
 */
public final class MidpOne extends MIDlet implements CommandListener {

    /**
     * Stays null until the first startApp, which uses it as a guard so that resuming after a pause
     * does not rebuild the UI or reload the token.
     */
    private Display display;
    private List mainMenu;
    private List listScreen;
    private Form messageForm;
    private TextBox replyBox;
    /**
     * serviceKey is "services" while listScreen shows the service menu and holds the chosen
     * service key while it shows chats; commandAction branches on this value.
     */
    private String serviceKey, chatKey;
    private String messageId, pairingCode;
    /**
     * Parallel to the rows of the current listScreen, indexed by getSelectedIndex. It starts
     * empty, so the length check in commandAction blocks a selection before any list has loaded.
     */
    private String[] serviceKeys = new String[0];
    /**
     * Set to "ai" or "reply" by showReplyBox; sendMessage chooses its endpoint from it, and Back
     * uses it to pick the next screen.
     */
    private String mode;
    /**
     * Volatile because busy is cleared through setBusy, not here. While busy is true, every
     * command except Exit is ignored; quitting blocks all further commands once Exit or destroyApp
     * has run.
     */
    private volatile boolean busy, quitting;
    private final Command backCommand = new Command("Back", Command.BACK, 2);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 9);
    private final Command refreshCommand = new Command("Refresh", Command.SCREEN, 3);
    private final Command replyCommand = new Command("Reply", Command.SCREEN, 1);
    private final Command sendCommand = new Command("Send", Command.OK, 1);
    private final Command httpCommand = new Command("Use HTTP", Command.SCREEN, 4);
    private final Random random = new Random();

    protected void startApp() {
        if (display != null) return;
        display = Display.getDisplay(this);
        ApiClient.baseUrl = getAppProperty("ZT-Server");
        // A fixed prefix plus the platform property, which becomes "unknown" or "unavailable"
        // through readProperty when the value cannot be read.
        ApiClient.userAgent = new StringBuffer("ChatBridge MIDP1/0.5.6 ").append(readProperty("microedition.platform")).toString();
        ApiClient.token = TokenStore.load();
        showMainMenu();
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) { quitting = true; }

    /**
     * Returns "unknown" for a missing property and "unavailable" when the runtime refuses access
     * with a SecurityException, so callers never receive null.
     */
    private static String readProperty(String key) {
        try {
            String value = System.getProperty(key);
            return value == null ? "unknown" : value;
        } catch (SecurityException e) {
            return "unavailable";
        }
    }

    private void showMainMenu() {
        // Without a per-installation random seed the app stops here and the main menu is never
        // shown, so no pairing or request can start; Back on this page shows it again.
        if (!TlsConnector.hasRandomSeed()) {
            showPage("Fresh download required",
                    "Download a fresh MIDP1 app from my.chatbridge.example and transfer it by Bluetooth. " +
                            "This installation has no individual TLS random seed.");
            return;
        }
        // commandAction selects by index, so this order matters: 0 info, 1 TLS test, 2 pair or
        // services, 3 unpair only with a token. Without a token the socket test sits at index 3,
        // fails the token check and falls to action 6, as it does at index 4.
        mainMenu = new List("ChatBridge MIDP1", List.IMPLICIT);
        mainMenu.append("Installation / device info", null);
        mainMenu.append("Test secure connection", null);
        mainMenu.append(ApiClient.token == null ? "Pair this phone" : "Connected services", null);
        if (ApiClient.token != null) mainMenu.append("Unpair this test app", null);
        mainMenu.append("Test socket support", null);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }

    private void showPage(String title, String text) {
        Form f = new Form(title);
        f.append(new StringItem(null, text));
        // HTTP is offered only when ApiClient has flagged an SSL failure and can derive an HTTP
        // base URL; otherwise the page has only Back and Exit.
        if (ApiClient.sslFailed && ApiClient.toHttpBaseUrl() != null) {
            f.append(new StringItem(null,
                    "HTTPS failed on this phone. HTTP sends messages and access credentials without encryption. " +
                            "Use it only on a network you trust. This choice lasts until you close the app."));
            f.addCommand(httpCommand);
        }
        f.addCommand(backCommand);
        f.addCommand(exitCommand);
        f.setCommandListener(this);
        display.setCurrent(f);
    }

    // Runs the numbered action on a background thread; only one request at a time.
    private void startRequest(int action) {
        // A second request is not queued; the call simply returns while one is running.
        if (busy) return;
        busy = true;
        // The waiting page is shown before the thread starts, so the user sees it even if the task
        // ends at once.
        showPage("ChatBridge MIDP1", "Connecting... Please wait.");
        new Thread(new RequestTask(this, action)).start();
    }

    private void testSecureConnection() {
        HttpConnection connection = null;
        try {
            // Sends a bare GET to /health and reports only the status code; the finally block
            // closes the connection on both success and failure.
            connection = TlsConnector.open(ApiClient.baseUrl + "/health");
            connection.setRequestMethod(HttpConnection.GET);
            int code = connection.getResponseCode();
            showPage("Secure connection",
                    "Built-in TLS response: " + code + "\n" + ApiClient.baseUrl +
                            "\n\nThis test sent no account credentials. Pairing and messaging are tested separately.");
        } catch (Exception e) {
            showPage("Secure connection",
                    "Built-in TLS failed:\n" + e.toString() +
                            "\n\nCheck the Internet access point for Java, then try the MIDP1 diagnostic from my.chatbridge.example." +
                            "\nNo HTTP fallback is used.");
        } finally {
            if (connection != null) { try { connection.close(); } catch (IOException ignored) {} }
        }
    }

    private void testSocket() {
        Connection connection = null;
        try {
            // The third argument asks for timeout exceptions. No bytes are written; the test only
            // reports whether the returned object is a StreamConnection and its class name.
            connection = Connector.open("socket://m.service.example:9543", Connector.READ_WRITE, true);
            boolean stream = connection instanceof StreamConnection;
            showPage("Socket support",
                    "Socket opened.\nStreamConnection: " + (stream ? "yes" : "no") +
                            "\nClass: " + connection.getClass().getName() +
                            "\n\nNo account credentials or messages were sent. This does not test TLS." +
                            (stream ? "\nNext step: Test secure connection."
                                    : "\nA compatible stream transport is still needed."));
        } catch (Exception e) {
            showPage("Socket support",
                    "Socket failed:\n" + e.toString() +
                            "\n\nA missing protocol class means this Java runtime has no socket handler. " +
                            "Other errors may be network or permission failures. No account data was sent.");
        } finally {
            if (connection != null) { try { connection.close(); } catch (IOException ignored) {} }
        }
    }

    /**
     * Returns true for an ok response. An "auth" failure clears the token in memory and in
     * storage, and also the pending pairing code, so the next main menu offers pairing again. An
     * empty errorMessage is replaced by "Request failed: " plus the error kind.
     */
    private boolean checkResponse(ApiResponse response) {
        if (response.ok) return true;
        if (response.errorKind.equals("auth")) { ApiClient.token = null; TokenStore.save(null); pairingCode = null; }
        showPage("ChatBridge MIDP1", response.errorMessage.length() == 0
                ? new StringBuffer("Request failed: ").append(response.errorKind).toString() : response.errorMessage);
        return false;
    }

    private void pairPhone() {
        if (pairingCode == null) {
            ApiResponse response = ApiClient.post("/p/pair/start", "Nokia N-Gage MIDP1 test");
            if (!checkResponse(response)) return;
            pairingCode = response.getLine(1);
            showPage("Pair this phone", "Code: " + response.getLine(0) +
                    "\n\nEnter this code at my.chatbridge.example. Then return to the main menu and choose Pair this phone again to finish. Code expires after 15 minutes.");
        } else {
            ApiResponse response = ApiClient.post("/p/pair/claim", pairingCode);
            if (response.waiting) {
                showPage("Pair this phone", "Waiting for confirmation at my.chatbridge.example. Return and choose Pair this phone again.");
            } else if (!checkResponse(response)) {
                pairingCode = null;
            } else {
                ApiClient.token = response.getLine(0);
                TokenStore.save(ApiClient.token);
                pairingCode = null;
                showServices();
            }
        }
    }

    private void showServices() {
        ApiResponse response = ApiClient.get("/p/home");
        if (!checkResponse(response)) return;
        List menu = new List("Connected services", List.IMPLICIT);
        String[] keys = new String[response.lines.length];
        int count = 0;
        for (int i = 1; i < response.lines.length; i++) {
            String[] fields = ApiClient.splitFields(response.lines[i]);
            String key = ApiClient.getOrEmpty(fields, 0);
            if (((key.equals("wa") || key.equals("tg")) && ApiClient.getOrEmpty(fields, 1).equals("on"))
                    || (key.equals("ai") && ApiClient.getOrEmpty(fields, 1).equals("1"))) {
                keys[count++] = key;
                menu.append(key.equals("wa") ? "WhatsApp" : key.equals("tg") ? "Telegram" : "AI assistant", null);
            }
        }
        if (count == 0) {
            showPage("Connected services", "No active services. Connect your accounts at my.chatbridge.example. AI requires paid access; it is not included in the free trial.");
            return;
        }
        serviceKeys = new String[count]; System.arraycopy(keys, 0, serviceKeys, 0, count);
        // Marking serviceKey as "services" tells commandAction that a selection on listScreen
        // picks a service rather than a chat.
        serviceKey = "services"; listScreen = menu;
        menu.addCommand(backCommand); menu.addCommand(refreshCommand); menu.setCommandListener(this);
        display.setCurrent(menu);
    }

    private void showChats() {
        ApiResponse response = ApiClient.get("/p/chats?k=" + serviceKey);
        if (!checkResponse(response)) return;
        listScreen = new List(serviceKey.equals("tg") ? "Telegram" : "WhatsApp", List.IMPLICIT);
        // Chat keys reuse serviceKeys, and unlike the service list every line from index 0 is a
        // row. Each row reads "field3 (field1) field2" and selects field 0.
        serviceKeys = new String[response.lines.length];
        for (int i = 0; i < serviceKeys.length; i++) {
            String[] fields = ApiClient.splitFields(response.lines[i]);
            serviceKeys[i] = ApiClient.getOrEmpty(fields, 0);
            listScreen.append(ApiClient.getOrEmpty(fields, 3) + " (" + ApiClient.getOrEmpty(fields, 1) + ") " + ApiClient.getOrEmpty(fields, 2), null);
        }
        listScreen.addCommand(backCommand); listScreen.addCommand(refreshCommand); listScreen.setCommandListener(this);
        display.setCurrent(listScreen);
    }

    private void showMessages() {
        ApiResponse response = ApiClient.get("/p/msgs?c=" + chatKey);
        if (!checkResponse(response)) return;
        String[] header = ApiClient.splitFields(response.getLine(0));
        messageForm = new Form(ApiClient.getOrEmpty(header, 0));
        for (int i = 1; i < response.lines.length; i++) {
            String[] fields = ApiClient.splitFields(response.lines[i]);
            // A field 0 of "o" marks the message as the user's own; otherwise field 2 names the
            // sender. A non-empty field 4 or 5 adds a placeholder instead of media.
            String sender = ApiClient.getOrEmpty(fields, 0).equals("o") ? "You" : ApiClient.getOrEmpty(fields, 2);
            messageForm.append(new StringItem(sender, ApiClient.getOrEmpty(fields, 1) + "\n" + ApiClient.getOrEmpty(fields, 3)));
            if (ApiClient.getOrEmpty(fields, 4).length() > 0 || ApiClient.getOrEmpty(fields, 5).length() > 0)
                messageForm.append(new StringItem(null, "[Media attachment: unavailable in this text-only test]"));
        }
        messageForm.addCommand(backCommand); messageForm.addCommand(refreshCommand); messageForm.addCommand(replyCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
    }

    private void showReplyBox(String replyMode) {
        mode = replyMode;
        // A new id is made each time the box opens, such as "ng" + millis + "-" + a random number.
        // The mask clears the sign bit, so the suffix is never negative. A retry after the failure
        // alert returns to the same box and reuses the id.
        messageId = new StringBuffer("ng").append(System.currentTimeMillis()).append("-").append(random.nextInt() & 0x7fffffff).toString();
        replyBox = new TextBox(replyMode.equals("ai") ? "Ask AI" : "Reply", "", 500, TextField.ANY);
        replyBox.addCommand(sendCommand); replyBox.addCommand(backCommand); replyBox.setCommandListener(this);
        display.setCurrent(replyBox);
    }

    private void sendMessage() {
        // Blank or whitespace-only text returns to the box without any request.
        String text = replyBox.getString().trim();
        if (text.length() == 0) { display.setCurrent(replyBox); return; }
        boolean ai = mode.equals("ai");
        // An AI request posts the raw text; a reply posts "c=<chatKey>\nid=<messageId>\n\n<text>".
        ApiResponse response = ApiClient.post(ai ? "/p/ai" : "/p/send",
                ai ? text : new StringBuffer("c=").append(chatKey).append("\nid=").append(messageId).append("\n\n").append(text).toString());
        if (!response.ok) {
            // Auth failures go through checkResponse so the token is dropped. Other failures show
            // an alert that waits for the user and then returns to replyBox with the typed text
            // kept.
            if (response.errorKind.equals("auth")) { checkResponse(response); return; }
            Alert alert = new Alert("Request failed", response.errorMessage, null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER); display.setCurrent(alert, replyBox); return;
        }
        if (ai) showPage("AI assistant", ApiClient.unescape(response.getLine(0)));
        else showMessages();
    }

    public void commandAction(Command command, Displayable screen) {
        // Exit is handled before the busy check, so it works while a request is running.
        if (command == exitCommand) { quitting = true; notifyDestroyed(); return; }
        if (quitting || busy) return;
        // Switches ApiClient to HTTP for the rest of the session and then rebuilds the main menu.
        if (command == httpCommand) { ApiClient.useHttpBaseUrl(); showMainMenu(); return; }
        if (command == backCommand) {
            // Back from a non-AI reply box returns to the cached messageForm without a request.
            // Back from messages reloads the chat list with action 3 using the current serviceKey,
            // and every other screen, including the AI box, goes to the main menu.
            if (screen == replyBox && !mode.equals("ai")) display.setCurrent(messageForm);
            else if (screen == messageForm) startRequest(3);
            else showMainMenu();
            return;
        }
        if (screen == mainMenu && command == List.SELECT_COMMAND) {
            int index = mainMenu.getSelectedIndex();
            if (index == 0) showPage("Device info", "English MIDP 1.0 / CLDC 1.0 compatibility app.\nBuilt-in TLS over sockets. Text only; no media or automatic updates.\n\nPlatform: " + readProperty("microedition.platform") + "\nProfile: " + readProperty("microedition.profiles") + "\nConfiguration: " + readProperty("microedition.configuration") + "\n\nStart with Test secure connection.");
            else if (index == 1) startRequest(0);
            else if (index == 2) startRequest(ApiClient.token == null ? 1 : 2);
            else if (index == 3 && ApiClient.token != null) { TokenStore.save(null); ApiClient.token = null; pairingCode = null; showMainMenu(); }
            else startRequest(6);
        } else if (screen == listScreen) {
            // Refresh repeats the same action numbers used when the list was first opened: 2 for
            // services and 3 for chats.
            if (command == refreshCommand) startRequest(serviceKey.equals("services") ? 2 : 3);
            else if (command == List.SELECT_COMMAND && serviceKeys.length > 0) {
                String selected = serviceKeys[listScreen.getSelectedIndex()];
                // Choosing ai opens the reply box without a request. Any other service replaces
                // serviceKey, so the chat list that action 3 loads changes how later selections on
                // listScreen are read.
                if (serviceKey.equals("services")) { if (selected.equals("ai")) showReplyBox("ai"); else { serviceKey = selected; startRequest(3); } }
                else { chatKey = selected; startRequest(4); }
            }
        } else if (screen == messageForm) {
            if (command == refreshCommand) startRequest(4); else if (command == replyCommand) showReplyBox("reply");
        } else if (screen == replyBox && command == sendCommand) startRequest(5);
    }

    /**
     * The only way busy is set back; nothing in this class clears it after startRequest sets it.
     */
    public static void setBusy(MidpOne app, boolean value) { app.busy = value; }
    /**
     * These wrappers call the matching private step on the given instance, so a caller from
     * another package can run it.
     */
    public static void runSecureTest(MidpOne app) { app.testSecureConnection(); }
    public static void runPairing(MidpOne app) { app.pairPhone(); }
    public static void runServices(MidpOne app) { app.showServices(); }
    public static void runChats(MidpOne app) { app.showChats(); }
    public static void runMessages(MidpOne app) { app.showMessages(); }
    public static void runSend(MidpOne app) { app.sendMessage(); }
    public static void runSocketTest(MidpOne app) { app.testSocket(); }
    public static void showPageFor(MidpOne app, String title, String text) { app.showPage(title, text); }
}
