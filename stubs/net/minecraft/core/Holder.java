// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import org.jetbrains.annotations.Nullable;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    // Host-only: a holder for a value, with its key when it has one.
    static <T> Holder<T> of(@Nullable ResourceKey<T> key, T value) {
        return new Holder<>() {
            public T m_203334_() {
                return value;
            }

            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.ofNullable(key);
            }

            public String toString() {
                return "Holder{" + (key == null ? value : key.m_135782_()) + "}";
            }
        };
    }
}
