// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The server's advancements (from data/<ns>/advancements/**.json, or made when awarded) and each player's progress.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    // Host-only: list(), load(), getOrCreate(), progress() (kept per player uuid so it outlives a relog).
    private final AdvancementList list = new AdvancementList();
    private final Map<UUID, Map<ResourceLocation, AdvancementProgress>> progress = new HashMap<>();

    public Collection<Advancement> m_136028_() {
        return list.all();
    }

    public AdvancementList list() {
        return list;
    }

    public void load(ResourceManager data) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        found.putAll(data.m_214159_("advancements", p -> p.m_135815_().endsWith(".json")));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("advancements/".length(), path.length() - 5));
            DisplayInfo display = null;
            try (Reader reader = e.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("display")) display = new DisplayInfo(text(json.getAsJsonObject("display").get("title")));
            } catch (Exception ignored) {
                // An unreadable file still defines the advancement, without display.
            }
            // The game logs a file it cannot parse and drops that advancement; here every found
            // file is added, and parents, criteria and rewards are not read.
            list.add(new Advancement(id, display));
        }
    }

    /**
     * Reads only a string, a translate key or a text field, without the game's full component
     * parsing of styles, extra parts and arguments.
     */
    private static Component text(JsonElement json) {
        if (json == null) return Component.m_237119_();
        if (json.isJsonPrimitive()) return Component.m_237113_(json.getAsString());
        JsonObject o = json.getAsJsonObject();
        return o.has("translate") ? Component.m_237115_(o.get("translate").getAsString())
                : Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
    }

    public Advancement getOrCreate(ResourceLocation id) {
        Advancement adv = list.m_139337_(id);
        if (adv == null) list.add(adv = new Advancement(id, null));
        return adv;
    }

    public Map<ResourceLocation, AdvancementProgress> progress(UUID player) {
        return progress.computeIfAbsent(player, k -> new HashMap<>());
    }
}
