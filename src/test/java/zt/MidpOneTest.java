/*
 * Drives the zt.MidpOne MIDlet end to end in MicroEmulator's Headless host with a file-backed
 * record store. Tests walk its screens by calling the MIDlet's own commandAction with commands
 * read by reflection, then compare each screen's text. A JAD written once per class points the app
 * at https on port 9543, and a random file on the app class path becomes the /tls-seed.bin
 * resource. Before each test the ~/.microemulator folder is wiped and a fresh ZtServer starts.
 * restart exits and starts again to show what the record store keeps.
 */
package zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ZtServer;

/* One test a job: MidpOne in MicroEmulator's Headless host against the stand-in server. */
public class MidpOneTest {
    /* The download site's part: the per-installation seed that a downloaded jar carries. */
    static final File DOWNLOAD = new File("target/test-download");
    /**
     * Besides the MIDlet's name, class, vendor and version, the JAD carries the ZT-Server base
     * URL.
     */
    static final String JAD = "target/test-download.jad";

    ZtServer server;
    /**
     * The instance found by the latest start; field, screen and command all read through it.
     */
    MIDlet midlet;

    @BeforeClass
    public static void download() throws Exception {
        DOWNLOAD.mkdirs();
        // Fresh random bytes on each run, placed where --appclasspath makes them the seed
        // resource.
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        Files.write(new File(DOWNLOAD, "tls-seed.bin").toPath(), seed);
        Files.writeString(new File(JAD).toPath(), "MIDlet-1: ChatBridge MIDP1,,zt.MidpOne\nMIDlet-Name: ChatBridge MIDP1\n"
                + "MIDlet-Vendor: ChatBridge\nMIDlet-Version: 0.5.6\nZT-Server: https://m.service.example:9543\n");
    }

    @Before
    public void serve() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("user.home"), ".microemulator"))) {
            // Paths are deleted in reverse order, so each folder is already empty when its own
            // delete runs; a missing folder is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (NoSuchFileException none) {
        }
        // A new server per test keeps pairings, tokens and service switches from carrying over.
        server = new ZtServer("stubs/server.p12", "stubs/chats.txt");
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startShowsMenuForTokenAndRefusesJarWithoutSeed() throws Exception {
        start(true);
        assertEquals("ChatBridge MIDP1\nInstallation / device info\nTest secure connection\nPair this phone\n"
                + "Test socket support", text(screen()));
        pair();
        press("backCommand");
        assertEquals("ChatBridge MIDP1\nInstallation / device info\nTest secure connection\nConnected services\n"
                + "Unpair this test app\nTest socket support", text(screen()));
        // Without --appclasspath the seed resource is absent, so only Fresh download required is
        // shown, and Back stays there.
        start(false);
        assertEquals("Fresh download required", screen().getTitle());
        assertEquals("Fresh download required", press("backCommand").getTitle());
    }

    @Test
    public void deviceInfo() throws Exception {
        start(true);
        String page = text(select(0));
        assertTrue(page, page.startsWith("Device info\nEnglish MIDP 1.0 / CLDC 1.0 compatibility app."));
        assertTrue(page, page.contains("\nPlatform: MicroEmulator"));
    }

    @Test
    public void secureConnectionPinnedToServerKey() throws Exception {
        start(true);
        // Index 1 is Test secure connection. The first run handshakes with the pinned key. After
        // the swap to other-key.p12 the key check fails and nothing crosses plain HTTP. With the
        // server stopped, the page still reports the built-in TLS failure.
        assertTrue(text(select(1)).startsWith("Secure connection\nBuilt-in TLS response: 200\n"));
        server.stop();
        server = new ZtServer("src/test/resources/other-key.p12", "stubs/chats.txt");
        server.start();
        press("backCommand");
        String page = text(select(1));
        assertTrue(page, page.startsWith("Secure connection\nBuilt-in TLS failed:\njava.io.IOException: TLS: server key does not match"));
        assertTrue(page, page.contains("No HTTP fallback is used.") && server.plainRequests.isEmpty());
        server.stop();
        press("backCommand");
        assertTrue(text(select(1)).startsWith("Secure connection\nBuilt-in TLS failed:\n"));
    }

    @Test
    public void pairingStoresTokenThatSurvivesRestart() throws Exception {
        start(true);
        // The regex keeps the digits after "Code: "; confirm only accepts a code the server issued
        // that has not expired.
        String code = text(select(2)).replaceAll("(?s).*Code: (\\d+)\n.*", "$1");
        press("backCommand");
        assertTrue(text(select(2)).startsWith("Pair this phone\nWaiting for confirmation"));
        assertTrue(server.confirm(code));
        press("backCommand");
        assertEquals("Connected services", select(2).getTitle());
        // Reads the static token through the MIDlet's class loader; the server must have issued
        // it.
        String token = (String) statics("unnamed.ApiClient").getField("token").get(null);
        assertTrue(server.tokens.contains(token));
        // After the restart the token comes from the record store, so index 2 leads straight to
        // Connected services.
        restart();
        assertEquals("Connected services", select(2).getTitle());
    }

    @Test
    public void connectedServices() throws Exception {
        start(true);
        pair();
        assertEquals("Connected services\nWhatsApp\nTelegram", text(press("refreshCommand")));
        server.setService("wa", false);
        server.setService("tg", false);
        String page = text(press("refreshCommand"));
        assertTrue(page, page.startsWith("Connected services\nNo active services."));
    }

    @Test
    public void chatsOfService() throws Exception {
        start(true);
        pair();
        // Each row shows the chat name, the unread count in brackets and the last message's text.
        String chats = "WhatsApp\nAnna (1) Are we still on for lunch?\nFamily (2) See you on Sunday";
        assertEquals(chats, text(select(0)));
        assertEquals(chats, text(press("refreshCommand")));
        assertEquals("ChatBridge MIDP1", press("backCommand").getTitle());
    }

    @Test
    public void messagesOfChat() throws Exception {
        start(true);
        pair();
        select(0);
        String messages = "Family\nDad: 08:01\nLook at this\n[Media attachment: unavailable in this text-only test]\n"
                + "You: 08:05\nNice!\nMum: 08:07\nSee you on Sunday";
        assertEquals(messages, text(select(1)));
        assertEquals(messages, text(press("refreshCommand")));
        assertEquals("WhatsApp", press("backCommand").getTitle());
    }

    @Test
    public void replyIsSentOnceAndKeptOnFailure() throws Exception {
        start(true);
        pair();
        select(0);
        select(0);
        TextBox box = (TextBox) press("replyCommand");
        // A blank reply is not sent: sendCommand leaves the same TextBox showing.
        box.setString("  ");
        assertSame(box, press("sendCommand"));
        box.setString("Yes, at noon");
        // The id is read before the failed send. The server stores a message only under a new id,
        // so sentIds holding just this id shows that the retry reused it.
        String id = (String) field("messageId");
        server.setTlsBroken(true);
        // With the handshake failing, an Alert appears and the typed text stays for the retry.
        Displayable alert = act(command("sendCommand"), box);
        assertTrue(alert instanceof Alert && "Request failed".equals(alert.getTitle()));
        assertEquals("Yes, at noon", box.getString());
        server.setTlsBroken(false);
        assertEquals("Anna", act(command("sendCommand"), box).getTitle());
        assertTrue(text(press("refreshCommand")).endsWith("\nYes, at noon"));
        assertEquals(Set.of(id), server.sentIds);
    }

    @Test
    public void askAiWhenPaid() throws Exception {
        // Called before start, so the first home reply already carries ai 1 and the menu lists the
        // AI entry.
        server.grantAi();
        start(true);
        pair();
        assertEquals("Connected services\nWhatsApp\nTelegram\nAI assistant", text(screen()));
        TextBox box = (TextBox) select(2);
        box.setString("How long is a day on Mars?");
        String page = text(press("sendCommand"));
        assertTrue(page, page.startsWith("AI assistant\nYou asked: How long is a day on Mars?\n"));
    }

    @Test
    public void unpairDropsToken() throws Exception {
        start(true);
        pair();
        press("backCommand");
        // Index 3 on Connected services is Unpair; the restart below shows the stored token is
        // gone too.
        assertEquals("ChatBridge MIDP1\nInstallation / device info\nTest secure connection\nPair this phone\n"
                + "Test socket support", text(select(3)));
        restart();
        assertEquals("Pair this phone", ((List) screen()).getString(2));
    }

    @Test
    public void socketSupport() throws Exception {
        start(true);
        // Index 3 on the unpaired menu is Test socket support; it succeeds while the server
        // listens and fails after stop.
        assertTrue(text(select(3)).startsWith("Socket support\nSocket opened.\nStreamConnection: yes\n"));
        server.stop();
        press("backCommand");
        assertTrue(text(select(3)).startsWith("Socket support\nSocket failed:\n"));
    }

    @Test
    public void authErrorDropsStoredToken() throws Exception {
        start(true);
        pair();
        // With its token unknown to the server, the next request gets ZT1 err auth; the app then
        // drops the stored token, as the restart confirms.
        server.tokens.clear();
        assertEquals("ChatBridge MIDP1\nThis phone is not paired. Pair it again.", text(press("refreshCommand")));
        assertEquals("Pair this phone", ((List) press("backCommand")).getString(2));
        restart();
        assertEquals("Pair this phone", ((List) screen()).getString(2));
    }

    @Test
    public void httpFallback() throws Exception {
        start(true);
        pair();
        // A failing handshake makes refresh offer httpCommand. Accepting sends later requests to
        // port 80 with consent 1, and the choice survives a restart.
        server.setTlsBroken(true);
        String page = text(press("refreshCommand"));
        assertTrue(page, page.contains("\nHTTPS failed on this phone."));
        press("httpCommand");
        assertEquals("Connected services", select(2).getTitle());
        assertTrue(server.plainRequests.contains("GET /p/home consent=1"));
        server.plainRequests.clear();
        restart();
        assertEquals("Connected services", select(2).getTitle());
        assertTrue(server.plainRequests.contains("GET /p/home consent=1"));
    }

    @Test
    public void exitWhileRequestRuns() throws Exception {
        start(true);
        server.stop();
        // This socket accepts connections but never answers, so the secure-connection request
        // stays running and exit happens while busy is true.
        try (ServerSocket silent = new ServerSocket(9543, 1, InetAddress.getByName("127.0.0.1"))) {
            List menu = (List) screen();
            menu.setSelectedIndex(1, true);
            ((CommandListener) midlet).commandAction(List.SELECT_COMMAND, menu);
            assertTrue((Boolean) field("busy"));
            MIDlet running = midlet;
            ((CommandListener) midlet).commandAction(command("exitCommand"), screen());
            // Exit must end the MIDlet mid-request: another current MIDlet appears and quitting is
            // set.
            assertNotSame(running, await(() -> MIDletBridge.getCurrentMIDlet() != running ? MIDletBridge.getCurrentMIDlet() : null));
            assertTrue((Boolean) field("quitting"));
        }
    }

    /* Starts the MIDlet from the JAD, with the downloaded seed or without it. */
    void start(boolean seeded) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Both runs use the file record store and the JAD's properties; only the seeded run adds
        // the download folder to the class path.
        String[] args = seeded
                ? new String[] {"--rms", "file", "--appclasspath", DOWNLOAD.getPath(), "zt.MidpOne", "--propertiesjad", JAD}
                : new String[] {"--rms", "file", "zt.MidpOne", "--propertiesjad", JAD};
        // Headless.main blocks, so it runs on its own thread; start then waits for a zt.MidpOne
        // instance other than the previous one and for its first screen.
        new Thread(() -> Headless.main(args)).start();
        midlet = await(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != before && m != null && m.getClass().getName().equals("zt.MidpOne") ? m : null;
        });
        await(this::screen);
    }

    /* Exit, then start again: the record store on disk stays. */
    void restart() throws Exception {
        MIDlet old = midlet;
        ((CommandListener) midlet).commandAction(command("exitCommand"), screen());
        // Waits until the old instance is no longer current, so its exit has finished before a new
        // host starts.
        await(() -> MIDletBridge.getCurrentMIDlet() != old ? true : null);
        start(true);
    }

    /* Pairs from the main menu, confirming the shown code at the server; ends on Connected services. */
    void pair() throws Exception {
        String code = text(select(2)).replaceAll("(?s).*Code: (\\d+)\n.*", "$1");
        assertTrue(server.confirm(code));
        press("backCommand");
        assertEquals("Connected services", select(2).getTitle());
    }

    /* The current screen, once the display has shown all that was set before. */
    Displayable screen() throws Exception {
        // callSerially runs after the display's pending work, so getCurrent sees every earlier
        // screen change; after 10 seconds the assert fails.
        CountDownLatch shown = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(shown::countDown);
        assertTrue(shown.await(10, TimeUnit.SECONDS));
        return Display.getDisplay(midlet).getCurrent();
    }

    Displayable select(int index) throws Exception {
        List list = (List) screen();
        // Marks the row and sends List.SELECT_COMMAND, as the phone's select key would.
        list.setSelectedIndex(index, true);
        return act(List.SELECT_COMMAND, list);
    }

    Displayable press(String command) throws Exception {
        return act(command(command), screen());
    }

    /* Presses a command and waits until the request it starts has ended. */
    Displayable act(Command command, Displayable on) throws Exception {
        ((CommandListener) midlet).commandAction(command, on);
        // Polls the MIDlet's private busy flag until it is false, then returns the screen once it
        // has been shown.
        await(() -> (Boolean) field("busy") ? null : true);
        return screen();
    }

    Command command(String name) throws Exception {
        return (Command) field(name);
    }

    Object field(String name) throws Exception {
        // getDeclaredField sees only fields declared on the MIDlet's own class, not inherited
        // ones.
        Field field = midlet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    /* A class of the running MIDlet, as its own class loader has it. */
    Class<?> statics(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static String text(Displayable screen) {
        // A Form gives one line per item, each cast to StringItem, as "label: text" or just the
        // text; a List gives one line per row; any other screen gives only its title.
        StringBuilder text = new StringBuilder(screen.getTitle());
        if (screen instanceof Form) {
            for (int i = 0; i < ((Form) screen).size(); i++) {
                StringItem item = (StringItem) ((Form) screen).get(i);
                text.append('\n').append(item.getLabel() == null ? "" : item.getLabel() + ": ").append(item.getText());
            }
        } else if (screen instanceof List) {
            for (int i = 0; i < ((List) screen).size(); i++) {
                text.append('\n').append(((List) screen).getString(i));
            }
        }
        return text.toString();
    }

    static <T> T await(Callable<T> value) throws Exception {
        // Tries up to 300 times with a 50 ms sleep between tries, about 15 seconds, until the
        // callable returns non-null.
        for (int i = 0; i < 300; i++) {
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
