// Stand-in for the game (Minecraft), for running Bookwright outside it.
// An ordered id -> value registry with tags; filled by the host through register/bindTags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder<T>> holders = new LinkedHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    // Host-only: the registry's key, its ids, adding an entry (replacing one with the same id), binding tags.
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    /**
     * The game's registry rejects a duplicate id and any write once frozen, but this stub never
     * freezes and accepts registration at any time.
     */
    public synchronized T register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        holders.put(id, Holder.of(ResourceKey.create(key, id), value));
        return value;
    }

    public synchronized void bindTags(Map<TagKey<T>, List<T>> bound) {
        tags.clear();
        bound.forEach((k, values) -> {
            List<Holder<T>> hs = new ArrayList<>();
            for (T v : values) {
                ResourceLocation id = byValue.get(v);
                if (id != null) hs.add(holders.get(id));
            }
            tags.put(k, new HolderSet.Named<>(k, hs));
        });
    }

    @Override
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        return new HolderLookup.RegistryLookup<>() {
            public Optional<Holder<T>> get(ResourceLocation id) {
                return Optional.ofNullable(holders.get(id));
            }

            public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
                return m_203431_(tag);
            }
        };
    }

    @Override
    @Nullable
    public T m_7745_(@Nullable ResourceLocation name) {
        return name == null ? null : byId.get(name);
    }

    @Override
    public boolean m_7804_(ResourceLocation name) {
        return byId.containsKey(name);
    }

    @Override
    @Nullable
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
