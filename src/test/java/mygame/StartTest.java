/*
 * Checks the program from outside by running it in a child JVM per test and reading two logs. One
 * log is the request log of a local HTTP server, started once per class from stubs/PortalStub.java
 * on a free port. The other is the child's console output. A daemon thread per process copies each
 * output line into a synchronized list, and waitUntil polls those lists until a condition holds or
 * a deadline passes. startPortal must run before any run call, because base carries the chosen
 * port into the child through the vf.portal property. The portal log is cleared before each test
 * and the child is killed after it. Inside the child, Driver answers the dialogs on a second
 * thread while Main.main runs.
 */
package mygame;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1-5 and 10: the program runs in a child JVM through Main.main against the portal's
 * stand-in (stubs/PortalStub.java), whose request log shows what the program asked for. Driver,
 * in the child, answers the dialogs as a user would, by clicking their buttons.
 */
public class StartTest {
    /**
     * The java binary of the JVM running the tests, so the child runs on the same Java.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Synchronized because reader threads add lines while test code reads them. Any iteration over
     * the list must hold its lock, as requests does.
     */
    static final List<String> portalLog = Collections.synchronizedList(new ArrayList<>());
    static Process portal;
    static String base;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    Process program;

    @BeforeAll
    static void startPortal() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. The socket is closed at once so the server can
        // bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port + "/vf";
        // Java runs the single source file directly. The port is its only argument, and stderr is
        // merged so errors also land in the log.
        portal = new ProcessBuilder(JAVA, "stubs/PortalStub.java", "" + port).redirectErrorStream(true).start();
        read(portal, portalLog);
        // The server prints its banner line only after it has started, so a non-empty log means it
        // is listening.
        waitUntil(() -> !portalLog.isEmpty(), 30);
    }

    @AfterAll
    static void stopPortal() {
        portal.destroy();
    }

    @BeforeEach
    void clearLog() {
        // Also removes the banner and the requests of earlier tests, so counts like the six demo
        // files start from zero.
        portalLog.clear();
    }

    @AfterEach
    void stopProgram() {
        // Forcible, because the fair and its dialogs would otherwise keep the child alive after a
        // test.
        program.destroyForcibly();
    }

    /**
     * The reader is a daemon so it never keeps the test JVM alive. An IOException when the stream
     * closes just ends it.
     */
    static void read(Process process, List<String> lines) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The failure message carries the portal log, the main evidence of what the child did.
            assertTrue(System.currentTimeMillis() < end, "timed out; portal log: " + portalLog);
            Thread.sleep(100);
        }
    }

    /** Starts the program with Driver doing the given action; prefix goes before the java command. */
    void run(Map<String, String> env, List<String> prefix, String... action) throws IOException {
        // The prefix wraps the java command; browse passes dbus-run-session -- so the child gets a
        // session bus.
        List<String> command = new ArrayList<>(prefix);
        // The child uses the tests' class path, so both Driver and Main can be found.
        command.addAll(List.of(JAVA, "-Dvf.portal=" + base, "-cp", System.getProperty("java.class.path"), Driver.class.getName()));
        command.addAll(List.of(action));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // OpenAL Soft reads ALSOFT_DRIVERS, and null selects its silent backend. Entries in env
        // are added afterwards and can override it.
        builder.environment().put("ALSOFT_DRIVERS", "null");
        builder.environment().putAll(env);
        program = builder.start();
        read(program, output);
    }

    List<String> requests(String part) {
        synchronized (portalLog) {
            // Streaming iterates over the list, so it must hold the list's lock while it runs.
            return portalLog.stream().filter(l -> l.contains(part)).toList();
        }
    }

    @Test
    void job1TabsShowThePortalPages() throws Exception {
        run(Map.of(), List.of(), "pages");
        // Driver prints each page as one line starting with "page ", so three such lines mean all
        // three tabs have loaded.
        waitUntil(() -> output.stream().filter(l -> l.startsWith("page ")).count() == 3, 30);
        List<String> pages = output.stream().filter(l -> l.startsWith("page ")).toList();
        assertTrue(pages.get(0).contains("Welcome to the Virtual Fair"), pages.get(0));
        assertTrue(pages.get(1).contains("Each poster is one slide and one audio clip"), pages.get(1));
        assertTrue(pages.get(2).contains("Create virtual fairs, generate user codes"), pages.get(2));
    }

    /** Starts the demo fair, and waits until each of its slides and clips has been fetched. */
    void startDemoFair() throws Exception {
        run(Map.of(), List.of(), "start", "demo");
        // Three posters, each with a slide and a clip under /fairs/demo/, make six requests.
        waitUntil(() -> requests("/fairs/demo/").size() == 6, 60);
    }

    @Test
    void job2StartAsksThePortalForTheFairAndLoadsIt() throws Exception {
        startDemoFair();
        List<String> log = new ArrayList<>(portalLog);
        // The index of the exact request line lets the checks below require each file to be
        // fetched after the poster list.
        int rest = log.indexOf("GET /vf/rest.php?code=demo");
        assertTrue(rest >= 0, log.toString());
        for (String file : List.of("1.png", "1.ogg", "2.png", "2.ogg", "3.png", "3.ogg")) {
            // A file never fetched has index -1, which is below rest and so also fails.
            assertTrue(log.indexOf("GET /vf/fairs/demo/" + file) > rest, file + " in " + log);
        }
    }

    @Test
    void job2EmptyCodeStartsNoFairAndEnds() throws Exception {
        run(Map.of(), List.of(), "start", "");
        assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the program did not end: " + output);
        assertEquals(0, program.exitValue());
        // An empty code still asks for the poster list, exactly once, but fetches no files.
        assertEquals(List.of("GET /vf/rest.php?code="), requests("rest.php"));
        assertEquals(List.of(), requests("/fairs/"));
    }

    @Test
    void job3ExitEndsTheProgram() throws Exception {
        run(Map.of(), List.of(), "exit");
        assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the program did not end: " + output);
        assertEquals(0, program.exitValue());
        // Exit ends the program without asking for any poster list.
        assertEquals(List.of(), requests("rest.php"));
    }

    /** Clicks the button of the given tab with a recording browser as the desktop's browser. */
    List<String> browse(String tab) throws Exception {
        Path dir = Files.createTempDirectory("browser");
        Path log = dir.resolve("opened.txt");
        Path script = dir.resolve("browser");
        // The script appends each URL it is given, one per line, so the test can see every URL the
        // program opened.
        Files.writeString(script, "#!/bin/sh\necho \"$1\" >> " + log + "\n");
        script.toFile().setExecutable(true);
        Files.createDirectories(dir.resolve("data/applications"));
        // The desktop entry and mimeapps.list, found through the XDG variables below, make the
        // script the handler for http and https links.
        Files.writeString(dir.resolve("data/applications/recorder.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Recorder\nExec=" + script + " %u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mimeapps.list"), "[Default Applications]\n"
                + "x-scheme-handler/http=recorder.desktop\nx-scheme-handler/https=recorder.desktop\n");
        run(Map.of("XDG_DATA_HOME", dir.resolve("data").toString(), "XDG_CONFIG_HOME", dir.resolve("config").toString()),
                List.of("dbus-run-session", "--"), tab);
        File opened = log.toFile();
        // Waits both for a URL to be recorded and for Driver's report that the first tab is
        // selected again after the click.
        waitUntil(() -> opened.exists() && output.contains("tab 0"), 30);
        // A short pause lets any further URL be recorded, so the exact list check below also
        // catches extra opens.
        Thread.sleep(500);
        return Files.readAllLines(log);
    }

    @Test
    void job4UploadOpensThePortalAndReturnsHome() throws Exception {
        // Exactly one URL, the portal's home page.
        assertEquals(List.of(base), browse("upload"));
    }

    @Test
    void job5AdministrationOpensTheAdminPageAndReturnsHome() throws Exception {
        assertEquals(List.of(base + "/admin"), browse("admin"));
    }

    @Test
    void job10EscapeEndsTheFair() throws Exception {
        startDemoFair();
        // Gives the fair time to take keyboard focus before Escape is sent.
        Thread.sleep(1500);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        assertTrue(program.waitFor(30, TimeUnit.SECONDS), "the fair did not end: " + output);
        assertEquals(0, program.exitValue());
    }

    /** Runs Main.main and answers its dialogs: pages, exit, upload, admin, or start with a code. */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            // The answering thread is a daemon, so it does not keep the JVM running once Main
            // ends. Errors are only printed, and then the test's own wait times out.
            Thread user = new Thread(() -> {
                try {
                    answer(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            user.setDaemon(true);
            user.start();
            Main.main(new String[0]);
        }

        static void answer(String[] args) throws Exception {
            Window dialog = showing(VirtualFairApp.class);
            // Any text matches a component that is not a button, so this finds the first tabbed
            // pane.
            JTabbedPane tabs = find(dialog, JTabbedPane.class, "");
            switch (args[0]) {
                case "pages":
                    for (Component page : all(dialog, JEditorPane.class)) {
                        JEditorPane pane = (JEditorPane) page;
                        // The page loads in the background: wait until it has text that stops growing.
                        int length = -1;
                        // Loops while the length changed since the last read or is still zero. For
                        // example, lengths 0, 0, 500, 500 end on the second 500.
                        while (length != pane.getDocument().getLength() || length == 0) {
                            length = pane.getDocument().getLength();
                            Thread.sleep(300);
                        }
                        // Runs of whitespace become single spaces, so each page prints as one line
                        // and the tests can look for phrases in it.
                        System.out.println("page " + pane.getDocument().getText(0, length).replaceAll("\\s+", " "));
                    }
                    break;
                case "exit":
                    click(find(dialog, AbstractButton.class, "EXIT"));
                    break;
                case "upload":
                case "admin":
                    // The tab is chosen on the event thread before its button is clicked.
                    // Afterwards the selected index is printed, so the test can see the dialog
                    // return to tab 0.
                    SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(args[0].equals("upload") ? 1 : 2));
                    click(find(dialog, AbstractButton.class, args[0].equals("upload") ? "UPLOAD SLIDE AND AUDIO" : "ADMINISTRATION OF VIRTUAL FAIRS"));
                    SwingUtilities.invokeAndWait(() -> System.out.println("tab " + tabs.getSelectedIndex()));
                    break;
                default:
                    // Any other action is taken as start, and args[1] is the code to type.
                    SwingUtilities.invokeAndWait(() -> find(dialog, JTextField.class, "").setText(args[1]));
                    click(find(dialog, AbstractButton.class, "START"));
                    // START has disposed the dialog, so the window showing now is jME's settings
                    // dialog: Xvfb reports no refresh rate, so run in a window.
                    Window settings = showing(Window.class);
                    click(find(settings, AbstractButton.class, "Fullscreen?"));
                    click(find(settings, AbstractButton.class, "Continue"));
            }
        }

        /**
         * Polls with no limit of its own; the tests' timeouts bound how long it can wait. It
         * returns the first showing window of the type.
         */
        static Window showing(Class<? extends Window> type) throws InterruptedException {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        return w;
                    }
                }
                Thread.sleep(100);
            }
        }

        /**
         * Walks the tree depth-first, adding each component before anything nested in it, so
         * results follow the order of the layout.
         */
        static List<Component> all(Container parent, Class<?> type) {
            List<Component> found = new ArrayList<>();
            for (Component c : parent.getComponents()) {
                if (type.isInstance(c)) {
                    found.add(c);
                }
                if (c instanceof Container) {
                    found.addAll(all((Container) c, type));
                }
            }
            return found;
        }

        /** The first component of the type whose text, for a button, is the given text. */
        static <T extends Component> T find(Container parent, Class<T> type, String text) {
            // Throws NoSuchElementException when nothing matches, which the answering thread
            // prints.
            return type.cast(all(parent, type).stream()
                    .filter(c -> !(c instanceof AbstractButton) || ((AbstractButton) c).getText().equals(text))
                    .findFirst().orElseThrow());
        }

        static void click(AbstractButton button) throws Exception {
            // Clicks on the event thread and waits until the click's listeners have run.
            SwingUtilities.invokeAndWait(button::doClick);
        }
    }
}
