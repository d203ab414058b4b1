// Stand-in for the TikTok LIVE service, which can't be reached from here. It replays the events in
// the file that the system property tiktok.events names, one a line:
// event|username|nickname|profile_img|follower|amount|gift_name|msg
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.function.Consumer;

public class TikTokLive {
    public record Event(String event, String username, String nickname, String profile_img,
                        boolean follower, int amount, String gift_name, String msg) {
    }

    // Reads on the caller's thread to the end, so a named pipe feeds events while it is open.
    public static void connect(String username, Consumer<Event> handler) {
        String path = System.getProperty("tiktok.events");
        if (path == null) {
            System.out.println("No events are given for " + username);
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // A '|' in a chat message stays in msg.
                String[] f = line.split("\\|", 8);
                handler.accept(new Event(f[0], f[1], f[2], f[3], Boolean.parseBoolean(f[4]),
                        f[5].isBlank() ? 0 : Integer.parseInt(f[5]), f[6], f[7]));
            }
        } catch (IOException e) {
            System.err.println("Failed to read events from " + path + ": " + e.getMessage());
        }
    }
}
