// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Host-only: the strings merged from every pack's assets/<ns>/lang/, the chosen language's over en_us's.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class Language {
    /**
     * Starts empty, so lookups give back the key until loadFrom runs; the game's default instance
     * is read from its bundled en_us file.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static Language getInstance() {
        return instance;
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    public static void loadFrom(ResourceManager rm, String lang) {
        Map<String, String> map = new HashMap<>();
        for (String code : List.of("en_us", lang).stream().distinct().toList()) {
            for (ResourceLocation file : rm.m_214159_("lang", p -> p.m_135815_().equals("lang/" + code + ".json")).keySet()) {
                for (Resource res : rm.getResourceStack(file)) {
                    try (Reader r = res.m_215508_()) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                            // Strings are kept as written, whereas the game's loader also rewrites
                            // %d and %f placeholders to %s.
                            if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (Exception e) {
                        org.slf4j.LoggerFactory.getLogger(Language.class).warn("Bad language file {}: {}", file, e.toString());
                    }
                }
            }
        }
        instance = new Language(Map.copyOf(map));
    }
}
