// Stand-in for the game (Minecraft), for running Bookwright outside it.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public class InputConstants {
    public static Key m_84827_(int keysym, int scancode) { return new Key(Type.KEYSYM, keysym); }

    public enum Type { KEYSYM }

    public static final class Key {
        private final Type type;
        public final int value; // host-only: the GLFW key code

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return Objects.hash(type, value); }
    }
}
