/*
 * Turns each LIVE event into up to three outputs, chosen per event name in config.yml: a JSON
 * broadcast to WebSocket clients, a text file with an optional profile picture, and a console
 * line. The constructor keeps both events sections and hands onEvent to TikTokLive.connect. For
 * each enabled output, fields picks the flagged values and fill puts them into that output's
 * template from format.yml.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;

public class TikTokEventListener {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$(date|time|userinfo|amount|gift_name|msg)");

    private final Map<String, Object> events;
    private final Map<String, Object> formats;
    private final WebSocketServerApp wsServer;

    public TikTokEventListener(Map<String, Object> config, Map<String, Object> format, WebSocketServerApp wsServer) {
        this.events = section(config, "events");
        this.formats = section(format, "events");
        this.wsServer = wsServer;
        String username = (String) config.get("TIKTOK_USERNAME");
        System.out.println("Following the LIVE of " + username);
        // With the shown connect, events are read on this thread, so the constructor returns only
        // after every event has been handled.
        TikTokLive.connect(username, this::onEvent);
    }

    private void onEvent(TikTokLive.Event e) {
        Map<String, Object> settings = section(events, e.event());
        // Since && binds tighter than ||, an unconfigured event is dropped, and a share is dropped
        // only when follower_only_share is true and the sharer is not a follower.
        if (settings == null || e.event().equals("shares")
                && Boolean.TRUE.equals(settings.get("follower_only_share")) && !e.follower()) {
            return;
        }
        Map<String, Object> ws = section(settings, "ws_enable");
        if (ws != null) {
            // The LinkedHashMap keeps event as the first JSON key, followed by the fields in the
            // order fields added them.
            Map<String, Object> json = new LinkedHashMap<>(Map.of("event", e.event()));
            json.putAll(fields(ws, e));
            wsServer.broadcast(new Gson().toJson(json));
        }
        Map<String, Object> file = section(settings, "file_enable");
        if (file != null) {
            Map<String, Object> values = fields(file, e);
            Path dir = Path.of((String) file.get("output_path"));
            Path text = dir.resolve(e.event() + ".txt");
            try {
                Files.createDirectories(dir);
                // writeString truncates, so the file holds only the latest event of this name.
                Files.writeString(text, fill(e.event(), "file_format", values));
            } catch (IOException ex) {
                System.err.println("Failed to write " + text + ": " + ex);
            }
            // fill only added date and time to values, so this key still reflects the profile_img
            // flag.
            if (values.containsKey("profile_img")) {
                Path img = dir.resolve("profile_img.jpg");
                try (InputStream in = new URL(e.profile_img()).openStream()) {
                    Files.copy(in, img, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    System.err.println("Failed to save " + e.profile_img() + " to " + img + ": " + ex);
                }
            }
        }
        Map<String, Object> cli = section(settings, "cli_enable");
        if (cli != null) {
            System.out.println(fill(e.event(), "cli_format", fields(cli, e)));
        }
    }

    // The fields that one output's flags switch on.
    private static Map<String, Object> fields(Map<String, Object> flags, TikTokLive.Event e) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("userinfo", "nickname".equals(flags.get("user_style")) ? e.nickname() : e.username());
        values.put("profile_img", e.profile_img());
        values.put("amount", e.amount());
        values.put("gift_name", e.gift_name());
        // Only fields whose flag is exactly true survive. msg is added afterwards, so a chat
        // message is always kept: with userinfo false, "$userinfo > $msg" gives " > hi".
        values.keySet().removeIf(key -> !Boolean.TRUE.equals(flags.get(key)));
        if (e.event().equals("chat")) {
            values.put("msg", e.msg());
        }
        return values;
    }

    // One pass, so a $word inside a value stays as it is.
    private String fill(String event, String kind, Map<String, Object> values) {
        LocalDateTime now = LocalDateTime.now();
        values.put("date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        values.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        String text = (String) section(section(formats, event), kind).get("text");
        // Each placeholder is looked up in values, and absent ones become empty. quoteReplacement
        // keeps a $ or backslash inside a value literal. E.g. "$userinfo$gift_name" with only
        // userinfo flagged gives "@erin".
        return PLACEHOLDER.matcher(text)
                .replaceAll(m -> Matcher.quoteReplacement(String.valueOf(values.getOrDefault(m.group(1), ""))));
    }

    // A missing section, or one that is not a map (e.g. cli_enable: false), is off.
    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> map, String key) {
        // A null map yields null, so nested calls like section(section(formats, event), kind)
        // chain without separate checks.
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
