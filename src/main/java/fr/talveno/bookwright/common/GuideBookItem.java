/*
 * Item for every Bookwright book, where the book id is stored as a string in the stack's NBT under
 * TAG. Name, rarity, glint, tooltip and opening are delegated to the Info hooks once setInfo has
 * installed them, and every override falls back to the plain item behaviour while info is null or
 * the stack has no book. Using it on a block of type Blocks.f_50624_ can place it as that block's
 * book when the lecterns config allows it.
 */
package fr.talveno.bookwright.common;

import fr.talveno.bookwright.BookwrightConfig;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;

public class GuideBookItem extends Item {

    /**
     * Key in the stack's tag holding the book id as text; getBook and forBook must use the same
     * key.
     */
    public static final String TAG = "bookwright:book";

    /** Hooks filled in by the client side. */
    public interface Info {
        Component name(ResourceLocation book);
        Rarity rarity(ResourceLocation book);
        boolean glint(ResourceLocation book);
        void appendLore(ResourceLocation book, List<Component> tooltip, boolean advanced);
        void open(ResourceLocation book);
    }

    /**
     * Null until setInfo is called; volatile because it is set and read from different places.
     */
    private static volatile Info info;

    public GuideBookItem(Item.Properties properties) {
        super(properties);
    }

    public static void setInfo(Info newInfo) {
        info = newInfo;
    }

    public static ResourceLocation getBook(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG)) {
            // A stack without a tag or without this key yields null.
            return ResourceLocation.m_135820_(tag.m_128461_(TAG));
        }
        return null;
    }

    public static ItemStack forBook(ResourceLocation book) {
        ItemStack stack = new ItemStack(BookwrightItems.GUIDE_BOOK.get());
        // forBook always writes the tag, so getBook on its result returns an id equal to book.
        stack.m_41784_().m_128359_(TAG, book.toString());
        return stack;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        ResourceLocation book = getBook(stack);
        if (book != null && info != null) {
            Component name = info.name(book);
            if (name != null) return name;
        }
        return super.m_7626_(stack);
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        ResourceLocation book = getBook(stack);
        if (book != null && info != null) {
            Rarity r = info.rarity(book);
            if (r != null) {
                // A COMMON rarity is raised to RARE when stack.m_41793_() is true; every other
                // rarity from the hook passes through unchanged.
                return stack.m_41793_() && r == Rarity.COMMON ? Rarity.RARE : r;
            }
        }
        return super.m_41460_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        ResourceLocation book = getBook(stack);
        // && binds tighter than ||, so the default glint still applies when there is no book, no
        // hook, or the hook returns false.
        return book != null && info != null && info.glint(book) || super.m_5812_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation book = getBook(stack);
        if (book != null && info != null) {
            info.appendLore(book, tooltip, flag.m_7050_());
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Opening happens only when level.f_46443_ is set; an untagged stack passes a null book to
        // open as is.
        if (level.f_46443_ && info != null) {
            info.open(getBook(stack));
        }
        // The same level flag is passed to the result holder on both sides.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        BlockState state = level.m_8055_(ctx.m_8083_());
        // All three conditions must hold, including the lecterns config and the
        // LecternBlock.f_54467_ property being false; any other block or state returns PASS with
        // nothing done.
        if (state.m_60713_(Blocks.f_50624_) && BookwrightConfig.lecterns() && !state.m_61143_(LecternBlock.f_54467_)) {
            // If the lectern call reports success, the use is consumed; a failed attempt falls
            // through to PASS.
            if (LecternBlock.m_269125_(ctx.m_43723_(), level, ctx.m_8083_(), state, ctx.m_43722_())) {
                return InteractionResult.m_19078_(level.f_46443_);
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }
}
