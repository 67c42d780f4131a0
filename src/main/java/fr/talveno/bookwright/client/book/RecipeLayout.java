/*
 * Turns one JSON object into an immutable layout description for a recipe display: a recipe type,
 * optional title and icon, a panel size, an optional background, and pixel points for input slots,
 * output slots, an arrow and catalysts. Only the static parse method builds instances. It returns
 * null when the recipe type is missing or does not parse. Malformed point entries are dropped or
 * become null rather than failing the whole layout, so callers must handle null points.
 */
package fr.talveno.bookwright.client.book;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.talveno.bookwright.client.util.IconSpec;
import fr.talveno.bookwright.client.util.ItemSpec;
import fr.talveno.bookwright.client.util.J;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * A {@code recipe_layout} block parsed into plain data.
 */
public final class RecipeLayout {
    public final ResourceLocation recipeType;
    public final String title;
    public final IconSpec icon;
    public final int width;
    public final int height;
    public final TextureSpec background;
    /** Item-slot positions, in declaration order. */
    public final List<int[]> inputs;
    /**
     * Same {x, y} form as inputs. Entries that are not arrays, have fewer than two elements, or
     * hold non-integer values are silently dropped, so list positions can shift against the JSON.
     */
    public final List<int[]> outputs;
    /**
     * Null when "arrow" is absent or malformed; callers must check before drawing.
     */
    public final int[] arrow; // {x, y}
    public final List<ItemSpec> catalysts;
    /**
     * Null when "catalyst_pos" is absent or malformed, independently of whether catalysts is
     * empty.
     */
    public final int[] catalystPos; // {x, y}

    private RecipeLayout(ResourceLocation recipeType, String title, IconSpec icon, int width, int height,
                         TextureSpec background, List<int[]> inputs, List<int[]> outputs, int[] arrow,
                         List<ItemSpec> catalysts, int[] catalystPos) {
        this.recipeType = recipeType;
        this.title = title;
        this.icon = icon;
        this.width = width;
        this.height = height;
        this.background = background;
        this.inputs = inputs;
        this.outputs = outputs;
        this.arrow = arrow;
        this.catalysts = catalysts;
        this.catalystPos = catalystPos;
    }

    public static RecipeLayout parse(JsonObject o) {
        // The id string comes from "recipe_type", and "type" is passed as its fallback value, so
        // either key can name the recipe type.
        ResourceLocation type = ResourceLocation.m_135820_(J.str(o, "recipe_type", J.str(o, "type", "")));
        // An empty type string also rejects the layout, whatever the parse returned for it. Width
        // and height below default to 120 and 44 when absent.
        if (type == null || J.str(o, "recipe_type", J.str(o, "type", "")).isEmpty()) return null;
        List<ItemSpec> catalysts = new ArrayList<>();
        for (String c : J.list(o, "catalysts")) catalysts.add(ItemSpec.parse(c));
        return new RecipeLayout(
                type,
                J.str(o, "title", null),
                IconSpec.parse(J.str(o, "icon", null), null),
                J.integer(o, "width", 120),
                J.integer(o, "height", 44),
                TextureSpec.parse(o.get("background")),
                points(J.arr(o, "inputs")),
                points(J.arr(o, "outputs")),
                point(J.arr(o, "arrow")),
                catalysts,
                point(J.arr(o, "catalyst_pos")));
    }

    /**
     * Never returns null, so callers can iterate freely. Only nested arrays that yield a valid
     * point are kept.
     */
    private static List<int[]> points(JsonArray a) {
        List<int[]> out = new ArrayList<>();
        if (a == null) return out;
        for (JsonElement e : a) {
            if (e.isJsonArray()) {
                int[] p = point(e.getAsJsonArray());
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    /**
     * Reads just the first two elements, so [3, 7, 9] gives {3, 7}. A list shorter than two, or a
     * getAsInt failure on a non-number, yields null instead of throwing.
     */
    private static int[] point(JsonArray a) {
        if (a == null || a.size() < 2) return null;
        try {
            return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
