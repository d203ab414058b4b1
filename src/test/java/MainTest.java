/*
 * Two tests capture all console output in one buffer. The first feeds Main's first-start dialog
 * through stdin, checks the generated config.yml and format.yml, then starts again with edited
 * files. The second joins a real server, a client socket and TikTokEventListener over files in a
 * temporary folder. It replays events from the file named by tiktok.events and checks the client,
 * the output files and the console.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The original streams are kept so restoreConsole can put them back; otherwise later tests
     * would print into this buffer.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void captureConsole() {
        System.setOut(new PrintStream(console, true));
        // Error lines go to the same buffer, so failure messages can be asserted with contains
        // like normal output.
        System.setErr(System.out);
    }

    @After
    public void restoreConsole() {
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    public void firstStartWritesBothFilesAndAQuotedPortIsReported() throws Exception {
        // Surefire runs in target/scratch, away from the project's root.
        Path config = Path.of("config.yml");
        Path format = Path.of("format.yml");
        Files.deleteIfExists(config);
        Files.deleteIfExists(format);
        // A name without @ is asked again; port 0 lets the system pick a free one.
        System.setIn(new ByteArrayInputStream("alice\n@alice\n0\n".getBytes()));
        Main.main(new String[0]);
        // Three pieces mean "include @" was printed exactly twice.
        assertEquals(3, console.toString().split("include @").length);
        assertTrue(console.toString().contains("WebSocket server running on port 0"));
        // The value is quoted because a plain YAML scalar cannot start with @.
        assertTrue(Files.readString(config).contains("TIKTOK_USERNAME: '@alice'"));
        assertTrue(Files.readString(format).contains("text: $userinfo sent x$amount $gift_name"));

        // A later start keeps an edited format.yml and reports a quoted port in Main's words.
        Files.writeString(config, Files.readString(config).replace("port: 0", "port: '3000'"));
        Files.writeString(format, "events: {}\n");
        Main.main(new String[0]);
        // An existing format.yml must survive a start unchanged.
        assertEquals("events: {}\n", Files.readString(format));
        assertTrue(console.toString().contains("Failed to load config or start server: "));
    }

    @Test
    public void eventsReachClientFilesAndConsoleAsConfigured() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // Shares are sent only to the client, and only for followers. Gifts use all three outputs,
        // chat writes only its file, and cli_enable false is not a map, so it counts as off.
        Path config = Files.writeString(dir.resolve("config.yml"), "TIKTOK_USERNAME: '@me'\nevents:\n"
                + "  shares: {follower_only_share: true, ws_enable: {userinfo: true}}\n"
                + "  gifts:\n    ws_enable: {userinfo: true, amount: true, gift_name: true}\n"
                + "    file_enable: {profile_img: true, userinfo: true, output_path: '" + dir + "'}\n"
                + "    cli_enable: {userinfo: true, user_style: nickname, amount: true}\n"
                + "  chat: {file_enable: {userinfo: false, output_path: '" + dir + "'}, cli_enable: false}\n");
        Path format = Files.writeString(dir.resolve("format.yml"), "events:\n"
                + "  gifts: {file_format: {text: $userinfo$gift_name}, cli_format: {text: $date $time $userinfo x$amount}}\n"
                + "  chat: {file_format: {text: $userinfo > $msg}, cli_format: {text: $msg}}\n");
        // Three bytes are enough for Files.mismatch to prove the downloaded copy matches.
        Files.write(dir.resolve("erin.png"), new byte[] {1, 2, 3});
        // The folder exists, so dir.toUri() ends in a slash and the file URI points at erin.png;
        // the empty amount of share and chat becomes 0.
        Path events = Files.writeString(dir.resolve("events.txt"), "shares|@nf|Nf|x|false|||\n"
                + "gifts|@erin|Erin|" + dir.toUri() + "erin.png|true|3|Rose|\nchat|@carl|Carl|x|true|||hi\n");

        WebSocketServerApp server = new WebSocketServerApp(0);
        server.start();
        // start binds on another thread, and until then getPort still reports the requested 0.
        while (server.getPort() <= 0) {
            Thread.sleep(10);
        }
        // Only the first text message completes the future; later complete calls would not change
        // it.
        CompletableFuture<String> first = new CompletableFuture<>();
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + server.getPort()),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                        first.complete(text.toString());
                        // ws.request is never called again, so no further messages arrive, which
                        // is all this test needs.
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // The client's handshake can finish before the server registers the connection, and a
        // broadcast made earlier would miss it.
        while (server.getConnections().isEmpty()) {
            Thread.sleep(10);
        }
        // The property must be set before the constructor, since connect reads it. Clearing it
        // afterwards is safe because replay has finished by then.
        System.setProperty("tiktok.events", events.toString());
        new TikTokEventListener(ConfigLoader.loadConfig(config.toString()),
                FormatLoader.loadFormat(format.toString()), server);
        System.clearProperty("tiktok.events");

        // The share by a non-follower would have come first.
        assertEquals("{\"event\":\"gifts\",\"userinfo\":\"@erin\",\"amount\":3,\"gift_name\":\"Rose\"}",
                first.get(5, TimeUnit.SECONDS));
        server.stop();
        // user_style is unset here, so userinfo is the username, and the unflagged $gift_name
        // becomes empty.
        assertEquals("@erin", Files.readString(dir.resolve("gifts.txt")));
        // -1 means the two files have no differing byte.
        assertEquals(-1, Files.mismatch(dir.resolve("erin.png"), dir.resolve("profile_img.jpg")));
        assertEquals(" > hi", Files.readString(dir.resolve("chat.txt")));
        String lines = console.toString();
        // (?s) lets .* cross lines. The nickname style gives Erin, and the gift's amount 3 gives
        // x3.
        assertTrue(lines.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Erin x3\n.*"));
        // chat's cli_enable is false, so the message never reaches the console on its own line.
        assertFalse(lines.contains("hi\n"));
    }
}
