// Stand-in for the game (Forge), for running Bookwright outside it.
// Entries made on RegisterEvent and added to the game registry of the key (items, creative tabs...).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(ResourceKey<? extends Registry<T>> key, String modid) {
        this.key = key;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put(obj, sup);
        return obj;
    }

    public void register(IEventBus bus) {
        // Fires on every RegisterEvent, lacking Forge's check that the event's registry key
        // matches, so each post runs addEntries again.
        bus.addListener((RegisterEvent e) -> addEntries());
    }

    @SuppressWarnings("unchecked")
    private void addEntries() {
        registered = true;
        MappedRegistry<T> registry = BuiltInRegistries.registry(key);
        entries.forEach((obj, sup) -> {
            T value = sup.get();
            ((RegistryObject<T>) obj).set(value);
            if (registry != null) {
                registry.register(obj.id, value);
            }
        });
    }
}
