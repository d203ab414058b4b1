import java.io.IOException;
import java.util.Map;

public class FormatLoader {
    // Plain YAML, loaded as config.yml is.
    public static Map<String, Object> loadFormat(String path) throws IOException {
        return ConfigLoader.loadConfig(path);
    }
}
