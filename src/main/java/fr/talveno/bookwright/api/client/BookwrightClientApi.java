package fr.talveno.bookwright.api.client;

import fr.talveno.bookwright.client.ClientHooks;
import fr.talveno.bookwright.client.Extensions;
import fr.talveno.bookwright.client.Progress;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.book.Condition;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.screen.BookScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Client-side extension entry points.
 */
public final class BookwrightClientApi {
    /**
     * Static entry points only, so there are no instances.
     */
    private BookwrightClientApi() {
    }

    // ---- content -----------------------------------------------------------

    /**
     * Register a custom block tag. The name is stored lowercase.
     */
    public static void registerBlockTag(String name, ElementFactory factory, boolean container) {
        // Lowercased with the ROOT locale so the stored key does not depend on the user's default
        // locale, where the Turkish locale, for instance, maps 'I' to a dotless i.
        Extensions.blockTag(name.toLowerCase(Locale.ROOT), factory, container);
    }

    /** Register a custom inline tag. */
    public static void registerInlineTag(String name, InlineFactory factory) {
        // The inline tag name is lowercased too, the same way as block tags.
        Extensions.inlineTags().put(name.toLowerCase(Locale.ROOT), factory);
    }

    /**
     * Register the test for a condition type. The type is stored lowercase.
     */
    public static void registerCondition(String type, BiPredicate<String, ResourceLocation> test) {
        Extensions.conditions().put(type.toLowerCase(Locale.ROOT), test);
    }

    /**
     * Expose a value as a named variable.
     */
    public static void registerVariable(String name, Supplier<String> value) {
        // Unlike tags and condition types, the variable name is stored exactly as given, so
        // lookups are case-sensitive.
        Extensions.variables().put(name, value);
    }

    /**
     * Register how a recipe renders, keyed by recipe class.
     */
    public static <R extends Recipe<?>> void registerRecipeRenderer(
            Class<R> type, RecipeRenderer<R> renderer) {
        Extensions.recipeRenderer(type, renderer);
    }

    /**
     * Register how a recipe renders, keyed by recipe type id.
     */
    public static void registerRecipeRenderer(ResourceLocation recipeType, RecipeRenderer<?> renderer) {
        Extensions.recipeRenderer(recipeType, renderer);
    }

    // ---- lifecycle ---------------------------------------------------------

    /** Run after every (re)load of the book data. */
    public static void onReload(Runnable listener) {
        // Listeners are only ever added here and cannot be removed through this API.
        Extensions.reloadListeners().add(listener);
    }

    /**
     * Run when a book screen opens.
     */
    public static void onOpen(BiConsumer<ResourceLocation, ResourceLocation> listener) {
        Extensions.openListeners().add(listener);
    }

    // ---- queries -----------------------------------------------------------

    /** Open a book, optionally at a view. */
    public static boolean openBook(ResourceLocation book, String view) {
        return BookScreen.open(book, view);
    }

    /** Open the entry that documents an item. */
    public static boolean openEntryFor(ItemStack stack) {
        return ClientHooks.openEntryFor(stack);
    }

    /** Reload the book data. */
    public static void reload() {
        BookRegistry.reload();
    }

    /** Ids of all loaded books. */
    public static List<ResourceLocation> books() {
        // Returns a fresh list, so changing it leaves the registry untouched.
        List<ResourceLocation> out = new ArrayList<>();
        for (Book b : BookRegistry.all()) out.add(b.id());
        return out;
    }

    /** Whether the entry's unlock condition currently passes. */
    public static boolean isUnlocked(ResourceLocation book, ResourceLocation entry) {
        Book b = BookRegistry.book(book);
        // A missing book or entry yields false rather than an exception.
        Entry e = b == null ? null : b.entries().get(entry);
        return e != null && e.isUnlocked();
    }

    /** Whether the entry is marked read. */
    public static boolean isRead(ResourceLocation book, ResourceLocation entry) {
        return Progress.get().isRead(book, entry);
    }

    /** Mark the entry read (or clear it) in this client's progress. */
    public static void markRead(ResourceLocation book, ResourceLocation entry, boolean read) {
        // Passing false clears the read mark instead of setting it.
        if (read) Progress.get().markRead(book, entry);
        else Progress.get().markUnread(book, entry);
    }

    /** Evaluate a condition expression. */
    public static boolean test(String condition, ResourceLocation book) {
        // The expression is parsed again on every call. A null id, or an id that BookRegistry.book
        // does not resolve, passes a null book to the test.
        return Condition.parse(condition).test(book == null ? null : BookRegistry.book(book));
    }
}
