/*
 * Replaces the overrides of a wrapped item model so that a guide book stack renders with the model
 * its book names. At render time the override reads the book id from the stack and looks the book
 * up in BookRegistry. If the book names an item model that the model manager can supply, it
 * returns that model after the model's own overrides resolve. In every other case it defers to the
 * wrapped model's overrides.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.common.GuideBookItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps the baked guide book model and swaps in the per-book
 * {@code item_model} at render time, falling back to the original overrides.
 */
public final class BookItemModel extends BakedModelWrapper<BakedModel>
{
    private final ItemOverrides overrides;

    public BookItemModel(BakedModel original)
    {
        super(original);
        // Captured once at construction so the replacement override can still delegate to the
        // wrapped model's own overrides.
        ItemOverrides base = original.m_7343_();
        this.overrides = new ItemOverrides()
        {
            @Override
            public @Nullable BakedModel m_173464_(BakedModel model, ItemStack stack,
                                                  @Nullable ClientLevel level,
                                                  @Nullable LivingEntity entity, int seed)
            {
                ResourceLocation id = GuideBookItem.getBook(stack);
                Book book = id == null ? null : BookRegistry.book(id);
                if (book != null && book.itemModel() != null)
                {
                    ModelManager mm = Minecraft.m_91087_().m_91304_();
                    BakedModel custom = mm.getModel(book.itemModel());
                    // A null result, or the same model that m_119409_ returns, means the book's
                    // model is not usable, so control falls through to the base overrides.
                    if (custom != null && custom != mm.m_119409_())
                    {
                        BakedModel resolved = custom.m_7343_().m_173464_(custom, stack, level, entity, seed);
                        // The custom model's own overrides may return null; the custom model
                        // itself is then used unchanged.
                        return resolved == null ? custom : resolved;
                    }
                }
                return base.m_173464_(model, stack, level, entity, seed);
            }
        };
    }

    @Override
    public ItemOverrides m_7343_()
    {
        return this.overrides;
    }
}
