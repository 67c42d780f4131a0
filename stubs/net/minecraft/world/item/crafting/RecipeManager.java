// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecipeManager {
    private static final Logger LOG = LoggerFactory.getLogger(RecipeManager.class);
    private final Map<ResourceLocation, Recipe<?>> recipes = new LinkedHashMap<>();

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) {
        return Optional.ofNullable(recipes.get(id));
    }

    public Collection<Recipe<?>> m_44051_() {
        return recipes.values();
    }

    // Host-only: replaces the recipes with data/<ns>/recipes/**.json of the given data packs (unsupported types skipped).
    public void load(ResourceManager data) {
        recipes.clear();
        List<Map.Entry<ResourceLocation, Resource>> found = new ArrayList<>(
                data.m_214159_("recipes", p -> p.m_135815_().endsWith(".json")).entrySet());
        found.sort(Comparator.comparing(e -> e.getKey().toString()));
        for (Map.Entry<ResourceLocation, Resource> e : found) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("recipes/".length(), path.length() - 5));
            // Forge recipe conditions are not read, so a recipe that Forge would skip for a failed
            // condition still loads here.
            try (Reader reader = e.getValue().m_215508_()) {
                Recipe<?> recipe = fromJson(id, JsonParser.parseReader(reader).getAsJsonObject());
                if (recipe != null) recipes.put(id, recipe);
            } catch (Exception ex) {
                LOG.warn("Skipping recipe {}: {}", id, ex.toString());
            }
        }
    }

    private static Recipe<?> fromJson(ResourceLocation id, JsonObject json) throws Exception {
        String type = new ResourceLocation(json.get("type").getAsString()).toString();
        switch (type) {
            case "minecraft:crafting_shaped": {
                List<String> pattern = new ArrayList<>();
                json.getAsJsonArray("pattern").forEach(r -> pattern.add(r.getAsString()));
                Map<Character, Ingredient> key = new HashMap<>();
                for (Map.Entry<String, JsonElement> k : json.getAsJsonObject("key").entrySet())
                    key.put(k.getKey().charAt(0), Ingredient.fromJson(k.getValue()));
                // Rows of unequal length are padded with blanks and the pattern has no
                // three-by-three limit, whereas Minecraft throws in either case.
                int first = Integer.MAX_VALUE, last = -1, top = -1, bottom = -1;
                for (int r = 0; r < pattern.size(); r++)
                    for (int c = 0; c < pattern.get(r).length(); c++)
                        if (pattern.get(r).charAt(c) != ' ') {
                            first = Math.min(first, c);
                            last = Math.max(last, c);
                            if (top < 0) top = r;
                            bottom = r;
                        }
                if (last < 0) throw new IllegalArgumentException("empty pattern");
                NonNullList<Ingredient> ings = new NonNullList<>();
                for (int r = top; r <= bottom; r++)
                    for (int c = first; c <= last; c++) {
                        String row = pattern.get(r);
                        char ch = c < row.length() ? row.charAt(c) : ' ';
                        if (ch != ' ' && !key.containsKey(ch)) throw new IllegalArgumentException("undefined key '" + ch + "'");
                        ings.add(ch == ' ' ? Ingredient.f_43901_ : key.get(ch));
                    }
                return new ShapedRecipe(id, last - first + 1, bottom - top + 1, ings, stack(json.get("result"), 1));
            }
            case "minecraft:crafting_shapeless": {
                NonNullList<Ingredient> ings = new NonNullList<>();
                // Empty ingredients are kept and their number is unchecked; Minecraft drops empty
                // ones and rejects a shapeless recipe with none or more than nine.
                json.getAsJsonArray("ingredients").forEach(i -> ings.add(Ingredient.fromJson(i)));
                return new ShapelessRecipe(id, ings, stack(json.get("result"), 1));
            }
            case "minecraft:smelting":
                return cooking(RecipeType.f_44108_, id, json, 200);
            case "minecraft:blasting":
                return cooking(RecipeType.f_44109_, id, json, 100);
            case "minecraft:smoking":
                return cooking(RecipeType.f_44110_, id, json, 100);
            case "minecraft:campfire_cooking":
                return cooking(RecipeType.f_44111_, id, json, 100);
            case "minecraft:stonecutting":
                return new StonecutterRecipe(id, Ingredient.fromJson(json.get("ingredient")),
                        stack(json.get("result"), json.has("count") ? json.get("count").getAsInt() : 1));
            case "minecraft:smithing_transform":
                return new SmithingTransformRecipe(id, Ingredient.fromJson(json.get("template")), Ingredient.fromJson(json.get("base")),
                        Ingredient.fromJson(json.get("addition")), stack(json.get("result"), 1));
            default:
                return null;
        }
    }

    private static AbstractCookingRecipe cooking(RecipeType<?> type, ResourceLocation id, JsonObject json, int defaultTime) throws Exception {
        return new AbstractCookingRecipe(type, id, Ingredient.fromJson(json.get("ingredient")), stack(json.get("result"), 1),
                json.has("experience") ? json.get("experience").getAsFloat() : 0,
                json.has("cookingtime") ? json.get("cookingtime").getAsInt() : defaultTime);
    }

    // "id" or {"item": id, "count": n, "nbt": snbt-or-object}.
    private static ItemStack stack(JsonElement json, int count) throws Exception {
        if (json.isJsonPrimitive()) return new ItemStack(item(json.getAsString()), count);
        JsonObject o = json.getAsJsonObject();
        ItemStack stack = new ItemStack(item(o.get("item").getAsString()), o.has("count") ? o.get("count").getAsInt() : count);
        if (o.has("nbt")) {
            JsonElement nbt = o.get("nbt");
            stack.m_41751_(TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString()));
        }
        return stack;
    }

    static Item item(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        // minecraft:air passes this check because air is registered, while Minecraft refuses air
        // as an ingredient item.
        if (!BuiltInRegistries.f_257033_.m_7804_(rl)) throw new IllegalArgumentException("Unknown item '" + id + "'");
        return BuiltInRegistries.f_257033_.m_7745_(rl);
    }
}
