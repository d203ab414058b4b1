/*
 * Startup for a command-line program. It makes sure two YAML files exist in the working directory,
 * config.yml (asking the user at the console) and format.yml (written from built-in defaults), and
 * neither existing file is ever overwritten. It then loads both files, starts a WebSocket server
 * on the configured port and hands both maps and the running server to a TikTokEventListener. The
 * first-time setup has to finish before loading, because the loader reads the file it writes.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;

public class Main {
    public static void main(String[] args) {
        // The relative name resolves against the process working directory, so running from a
        // different folder triggers setup again there.
        File configFile = new File("config.yml");
        if (!configFile.exists()) {
            System.out.println("No config.yml found. Starting first-time setup...");
            firstTimeSetup();
        }
        
        
        // Checked separately from config.yml, so deleting only format.yml restores the default
        // templates without asking the user anything.
        File formatFile = new File("format.yml");
        if (!formatFile.exists()) {
            // Each of the five events gets a file_format and a cli_format template, and each event
            // name matches a key under events in the generated config. Tokens such as $userinfo
            // and $amount stay literal text in the file.
            String defaultFormat = """
                events:
                  follow:
                    file_format:
                      text: $userinfo followed
                    cli_format:
                      text: $date | $time | $userinfo | Follow
                  likes:
                    file_format:
                      text: $userinfo liked $amount
                    cli_format:
                      text: $date | $time | $userinfo | Likes x$amount
                  shares:
                    file_format:
                      text: $userinfo Shared
                    cli_format:
                      text: $date | $time | $userinfo | Shared
                  gifts:
                    file_format:
                      text: $userinfo sent x$amount $gift_name
                    cli_format:
                      text: $date | $time | $userinfo | x$amount $gift_name
                  chat:
                    file_format:
                      text: $userinfo > $msg
                    cli_format:
                      text: $date | $time | $userinfo | Message > $msg
                """;
            // A write failure is only reported, and execution goes on to the loading step either
            // way.
            try {
                Files.writeString(formatFile.toPath(), defaultFormat);
                System.out.println("format.yml created with default values.");
            } catch (IOException e) {
                System.err.println("Failed to create format.yml: " + e.getMessage());
            }
        }
        try {
            Map<String, Object> config = ConfigLoader.loadConfig("config.yml");
            Map<String, Object> format = FormatLoader.loadFormat("format.yml");
            // When websocket_port is absent, 3000 is used. The cast succeeds only if the loaded
            // value is an Integer; any other type throws ClassCastException, which the catch below
            // reports.
            int port = (int) config.getOrDefault("websocket_port", 3000);
            WebSocketServerApp wsServer = new WebSocketServerApp(port);
            // The server is started before the listener is created, so the listener receives an
            // already running server.
            wsServer.start();
            System.out.println("WebSocket server running on port " + port);
            // The reference is not stored; the listener gets the config map, the format map and
            // the server.
            new TikTokEventListener(config, format, wsServer);

        } catch (Exception e) {
            // A missing config.yml, for example after setup failed to write it, also ends up here
            // as a single error line.
            System.err.println("Failed to load config or start server: " + e.getMessage());
        }
    }

    private static void firstTimeSetup() {
        // Closing this Scanner also closes System.in, so nothing later in the process can read the
        // console.
        try (Scanner scanner = new Scanner(System.in)) {
            String username;
            // The prompt repeats until the input starts with "@". A lone "@" is accepted, since
            // only the prefix is checked.
            do {
                System.out.print("Enter the TikTok username to follow (include @): ");
                username = scanner.nextLine();
            } while (!username.startsWith("@"));

            System.out.print("Enter websocket port (default 3000): ");
            String portInput = scanner.nextLine();
            int port = 3000;
            // Blank input keeps 3000. Integer.parseInt does not trim, so " 8080" or "abc" prints
            // the message and also falls back to 3000.
            if (!portInput.isBlank()) {
                try {
                    port = Integer.parseInt(portInput);
                } catch (NumberFormatException e) {
                    System.out.println("Invalid port. Using default 3000.");
                }
            }
            // The username is placed inside single quotes and the port unquoted, so "@example"
            // with 8080 becomes TIKTOK_USERNAME: '@example' and websocket_port: 8080. Every event
            // section gets ws_enable, file_enable and cli_enable blocks, and each file_enable
            // block has its own output_path folder.
            String config = "# tiktok username to follow\n" +
            "TIKTOK_USERNAME: '" + username + "'\n\n" +
            "websocket_port: " + port + " # Requires program restart to take effect\n\n" +
            "events:\n" +
            "  follow:\n" +
            "    ws_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "    file_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      output_path: 'C:/Users/Tiktok/Follows'\n" +
            "    cli_enable:\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "  likes:\n" +
            "    ws_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      amount: true\n" +
            "    file_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      amount: true\n" +
            "      output_path: 'C:/Users/Tiktok/Likes'\n" +
            "    cli_enable:\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      amount: true\n" +
            "  shares:\n" +
            "    ws_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "    file_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      output_path: 'C:/Users/Tiktok/Shares'\n" +
            "    cli_enable:\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "    follower_only_share: true\n" +
            "  gifts:\n" +
            "    ws_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      gift_name: true\n" +
            "      amount: true\n" +
            "    file_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      gift_name: true\n" +
            "      amount: true\n" +
            "      output_path: 'C:/Users/Tiktok/Gifts'\n" +
            "    cli_enable:\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "      gift_name: true\n" +
            "      amount: true\n" +
            "  chat:\n" +
            "    ws_enable:\n" +
            "      profile_img: true\n" +
            "      userinfo: true\n" +
            "      user_style: username\n" +
            "    file_enable:\n" +
            "      profile_img: false\n" +
            "      userinfo: false\n" +
            "      user_style: username\n" +
            "      output_path: 'C:/Users/Tiktok/Chat'\n" +
            "    cli_enable:\n" +
            "      userinfo: true\n" +
            "      user_style: username\n";
            // If this write fails, setup returns normally and main goes on, so the load of
            // config.yml fails and is reported by main's catch.
            try {
                Files.writeString(Paths.get("config.yml"), config);
                System.out.println("config.yml created with all event settings. Please edit it for more options as needed.");
            } catch (IOException e) {
                System.err.println("Failed to write config.yml: " + e.getMessage());
            }
        }
    }
}
