// Stand-in host: the English language table, read from the mod's en_us.json as the game would.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Lang {
    private static Map<String, String> table;

    private Lang() {
    }

    public static synchronized String get(String key) {
        if (table == null) {
            table = new HashMap<>();
            // Only this mod's table is read, unlike the game, which merges every namespace's
            // en_us.json.
            try (Reader reader = new InputStreamReader(Lang.class.getResourceAsStream("/assets/laziness/lang/en_us.json"), StandardCharsets.UTF_8)) {
                table.putAll(new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType()));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read en_us.json", e);
            }
        }
        return table.getOrDefault(key, key);
    }
}
