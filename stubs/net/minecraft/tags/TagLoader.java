// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Host-only: reads data/<ns>/tags/<dir>/**.json from the data packs into tag contents.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Unlike the game's loader, which drops a whole tag and logs an error when a required entry is
 * missing, this stub records the required flag but never reads it: unknown ids and unknown tag
 * references are skipped alike, so the tag still loads with whatever resolved.
 */
public final class TagLoader {
    private TagLoader() {
    }

    public static <T> Map<TagKey<T>, List<T>> load(ResourceManager rm, Registry<T> registry,
                                                   ResourceKey<? extends Registry<T>> key, String dir) {
        String root = "tags/" + dir;
        // Each tag's entries ("#ns:tag" or "ns:id", flag required), in pack order with "replace" honoured.
        Map<ResourceLocation, List<Object[]>> raw = new LinkedHashMap<>();
        for (ResourceLocation file : rm.m_214159_(root, p -> p.m_135815_().endsWith(".json")).keySet()) {
            String p = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), p.substring(root.length() + 1, p.length() - 5));
            List<Object[]> entries = new ArrayList<>();
            for (Resource res : rm.getResourceStack(file)) {
                try (Reader r = res.m_215508_()) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                    if (!o.has("values")) continue;
                    for (JsonElement v : o.getAsJsonArray("values")) {
                        if (v.isJsonObject()) {
                            JsonObject vo = v.getAsJsonObject();
                            boolean required = !vo.has("required") || vo.get("required").getAsBoolean();
                            entries.add(new Object[] {vo.get("id").getAsString(), required});
                        } else {
                            entries.add(new Object[] {v.getAsString(), true});
                        }
                    }
                } catch (Exception e) {
                    org.slf4j.LoggerFactory.getLogger(TagLoader.class).warn("Bad tag file {}: {}", file, e.toString());
                }
            }
            raw.put(id, entries);
        }
        Map<TagKey<T>, List<T>> out = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) {
            Set<T> values = new LinkedHashSet<>();
            resolve(id, raw, registry, values, new HashSet<>());
            out.put(TagKey.m_203882_(key, id), new ArrayList<>(values));
        }
        return out;
    }

    private static <T> void resolve(ResourceLocation tag, Map<ResourceLocation, List<Object[]>> raw, Registry<T> registry,
                                    Set<T> out, Set<ResourceLocation> visiting) {
        if (!visiting.add(tag) || !raw.containsKey(tag)) return;
        for (Object[] e : raw.get(tag)) {
            String s = (String) e[0];
            ResourceLocation rl = ResourceLocation.m_135820_(s.startsWith("#") ? s.substring(1) : s);
            if (rl == null) continue;
            if (s.startsWith("#")) {
                resolve(rl, raw, registry, out, visiting);
            } else if (registry.m_7804_(rl)) {
                out.add(registry.m_7745_(rl));
            }
        }
        visiting.remove(tag);
    }
}
