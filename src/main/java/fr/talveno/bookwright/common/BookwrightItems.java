/*
 * Declares the deferred registers for the single guide book item and the mod's creative tab, and
 * defines what the tab shows. The tab's display generator reads whichever supplier
 * setCreativeBooks last installed, each time it builds its contents, so the list of book stacks
 * can be provided after registration. register must be called with the mod event bus for either
 * register to take effect.
 */
package fr.talveno.bookwright.common;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BookwrightItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "bookwright");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "bookwright");

    public static final RegistryObject<GuideBookItem> GUIDE_BOOK = ITEMS.register("guide_book",
            () -> new GuideBookItem(new Item.Properties().m_41487_(1)));

    /**
     * Volatile because it is replaced from outside and read when the tab is built; until then it
     * yields an empty list.
     */
    private static volatile Supplier<List<ItemStack>> creativeBooks = List::of;

    /**
     * The icon lambda resolves GUIDE_BOOK only when the icon is built, which happens after item
     * registration.
     */
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("books", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.bookwright"))
            .m_257737_(() -> new ItemStack(GUIDE_BOOK.get()))
            .m_257501_((params, output) -> {
                List<ItemStack> books = creativeBooks.get();
                // With no supplied books the tab shows one untagged guide book so it is never
                // empty; once books are supplied, that untagged stack is left out.
                if (books.isEmpty()) {
                    output.m_246342_(new ItemStack(GUIDE_BOOK.get()));
                }
                for (ItemStack stack : books) {
                    output.m_246342_(stack);
                }
            })
            .m_257652_());

    private BookwrightItems() {}

    public static void setCreativeBooks(Supplier<List<ItemStack>> supplier) {
        creativeBooks = supplier;
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
