// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * Stacks handed to the output below are only appended, so equal stacks given twice both stay;
 * Minecraft's tab builder throws on such a repeat.
 */
public class CreativeModeTab {
    // Host-only: title, icon supplier, the contents of the last build, and buildContents().
    public final Component title;
    public final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> contents = List.of();

    private CreativeModeTab(Builder b) {
        this.title = b.title;
        this.icon = b.icon;
        this.generator = b.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void m_269498_(ItemDisplayParameters params) {
        List<ItemStack> out = new ArrayList<>();
        generator.accept(params, out::add);
        contents = out;
    }

    public List<ItemStack> contents() {
        return contents;
    }

    public List<ItemStack> buildContents() {
        m_269498_(new ItemDisplayParameters(new FeatureFlagSet(), false, null));
        return contents;
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public interface Output {
        void m_246342_(ItemStack stack);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }
}
