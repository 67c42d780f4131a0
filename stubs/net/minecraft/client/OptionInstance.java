// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    OptionInstance(T value) { this.value = value; }

    public T m_231551_() { return value; }
}
