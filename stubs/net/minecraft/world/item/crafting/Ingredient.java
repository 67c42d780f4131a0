// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Items and item tags (#tags resolve through the item registry's bound tags each time they are read).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of(), List.of());
    private final List<ItemStack> stacks;
    private final List<TagKey<Item>> tags;

    protected Ingredient(List<ItemStack> stacks, List<TagKey<Item>> tags) {
        this.stacks = stacks;
        this.tags = tags;
    }

    public static Ingredient m_43921_(Stream<ItemStack> stacks) {
        return new Ingredient(stacks.filter(s -> !s.m_41619_()).toList(), List.of());
    }

    // Host-only: reads {"item": id}, {"tag": id} or an array of them (unknown items throw).
    public static Ingredient fromJson(JsonElement json) {
        List<ItemStack> stacks = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject o = e.getAsJsonObject();
            // An entry that has both "tag" and "item" is read as the tag here; Minecraft rejects
            // it.
            if (o.has("tag")) tags.add(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(o.get("tag").getAsString())));
            else stacks.add(new ItemStack(RecipeManager.item(o.get("item").getAsString())));
        }
        return stacks.isEmpty() && tags.isEmpty() ? f_43901_ : new Ingredient(stacks, tags);
    }

    public ItemStack[] m_43908_() {
        List<ItemStack> out = new ArrayList<>(stacks);
        for (TagKey<Item> tag : tags)
            BuiltInRegistries.f_257033_.m_203431_(tag).ifPresent(set -> {
                for (Holder<Item> h : set) out.add(new ItemStack(h.m_203334_()));
            });
        return out.toArray(new ItemStack[0]);
    }

    public boolean m_43947_() {
        return stacks.isEmpty() && tags.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        for (ItemStack s : m_43908_()) if (stack.m_150930_(s.m_41720_())) return true;
        return false;
    }
}
