import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class ConfigLoader {
    // A missing file or bad YAML throws, so Main's catch reports it.
    public static Map<String, Object> loadConfig(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new Yaml().load(in);
        }
    }
}
