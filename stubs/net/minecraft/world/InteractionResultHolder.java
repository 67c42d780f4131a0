// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world;

// Host-only: public ctor and the result()/object() accessors.
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean isClientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(isClientSide), object);
    }

    public InteractionResult result() {
        return result;
    }

    public T object() {
        return object;
    }
}
