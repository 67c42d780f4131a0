/*
 * Client-side Forge event handlers that drive per-tick work, the open key, tooltip hints,
 * per-connection resets and an optional automated HTML export. Each END-phase client tick runs
 * ClientState.tick, the queued ClientHooks tasks, the auto-export countdown, UnlockTracker and
 * DevWatcher in that order, then drains presses of the open key. Login and logout clear the synced
 * player state, and tag or recipe updates call ItemSpec.bumpEpoch so item references get resolved
 * again. The export is armed at most once, from the first title screen init, by a system property
 * or environment variable, and either runs a tick later or waits 100 ticks after a named world
 * loads.
 */
package fr.talveno.bookwright.client;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.BookwrightConfig;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.compat.JeiBridge;
import fr.talveno.bookwright.client.export.HtmlExporter;
import fr.talveno.bookwright.client.screen.BookScreen;
import fr.talveno.bookwright.client.util.ItemSpec;
import fr.talveno.bookwright.common.GuideBookItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientEvents {
    private ClientEvents() {
    }

    // ---- Tick -----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this work happens once per game tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The counter is advanced first, so the 1200-tick check below already sees this tick's
        // value.
        ClientState.tick();
        // Tasks queued through ClientHooks.later run here, on the client thread, before the
        // auto-export countdown is advanced.
        ClientHooks.runLater();
        tickAutoExport();
        UnlockTracker.tick();
        DevWatcher.tick();

        Minecraft mc = Minecraft.m_91087_();
        // m_90859_ is called in a loop so every queued press is consumed; presses while
        // mc.f_91080_ is non-null are drained but do nothing.
        while (ClientKeys.OPEN.m_90859_()) {
            if (mc.f_91080_ == null) {
                ClientHooks.handleOpenKey();
            }
        }

        // The counter was incremented above, so this is never true at zero; it fires at 1200, 2400
        // and every further multiple of 1200.
        if (ClientState.ticks() % 1200 == 0) {
            Progress.get().saveIfDirty();
        }
    }

    // ---- Open key: open from an item you already have ---------------------------------------

    /** Hint line on items that have a corresponding book entry. */
    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!BookwrightConfig.tooltipHint() || event.getItemStack().m_41619_()
                || event.getItemStack().m_41720_() instanceof GuideBookItem
                // no hint while a book is open
                || Minecraft.m_91087_().f_91080_ instanceof BookScreen) {
            return;
        }
        // A null link means no book entry is tied to this stack, so the tooltip is left unchanged.
        BookRegistry.ItemLink link = BookRegistry.linkFor(event.getItemStack());
        if (link == null) {
            return;
        }
        // The bound key is looked up on every tooltip event, so a rebound key shows up in the hint
        // at once; key name in yellow, entry title in aqua, the whole line dark gray.
        var key = ClientKeys.OPEN.m_90863_();
        event.getToolTip().add(Component.m_237110_("bookwright.tooltip.hint",
                key.m_6881_().m_130940_(ChatFormatting.YELLOW),
                Component.m_237113_(link.entry().displayTitle()).m_130940_(ChatFormatting.AQUA))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** The open key inside a container screen, on the slot you are hovering. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        // Key presses inside a BookScreen pass through untouched; elsewhere both key code and scan
        // code must match the OPEN mapping.
        if (screen instanceof BookScreen
                || !ClientKeys.OPEN.m_90832_(event.getKeyCode(), event.getScanCode())) {
            return;
        }
        // not while typing in a text box
        if (screen.m_7222_() instanceof EditBox eb
                && eb.m_93696_()) {
            return;
        }
        // Starts from the empty stack so each fallback below can test m_41619_; a hovered
        // container slot replaces it when one is under the mouse.
        ItemStack stack = ItemStack.f_41583_;
        if (screen instanceof AbstractContainerScreen<?> acs) {
            Slot slot = acs.getSlotUnderMouse();
            if (slot != null) {
                stack = slot.m_7993_();
            }
        }
        // JEI's hovered item, if applicable and configured
        if (stack.m_41619_() && BookwrightConfig.jeiIntegration()) {
            // JeiBridge is only asked when no slot item was found and the config allows it.
            stack = JeiBridge.hovered();
        }
        if (stack.m_41619_()) {
            return;
        }
        // the key is only consumed when a book actually opens
        if (stack.m_41720_() instanceof GuideBookItem) {
            // A guide book opens its own book with no view; a null id or a failed open leaves the
            // event uncanceled so other handlers still receive the key.
            ResourceLocation id = GuideBookItem.getBook(stack);
            if (id != null && BookScreen.open(id, null)) {
                event.setCanceled(true);
            }
        } else if (ClientHooks.openEntryFor(stack)) {
            event.setCanceled(true);
        }
    }

    // ---- Sync: connection, tags, recipes ----------------------------------------------------

    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Each new connection starts with empty per-world progress, unlock and sync state, and the
        // epoch bump marks item references for resolving again, as the tag handler does.
        Progress.get().resetWorld();
        UnlockTracker.reset();
        ClientState.reset();
        ItemSpec.bumpEpoch();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Progress is saved before resetWorld, so the leaving world's state is written before it
        // is cleared.
        Progress.get().save();
        Progress.get().resetWorld();
        UnlockTracker.reset();
        ClientState.reset();
    }

    /** Tags resolved => item references are resolvable again. */
    @SubscribeEvent
    public static void onTags(TagsUpdatedEvent event) {
        ItemSpec.bumpEpoch();
        // The creative tab is rebuilt after tags change, since its contents depend on resolvable
        // item references.
        ClientInit.refreshCreativeTab();
    }

    @SubscribeEvent
    public static void onRecipes(RecipesUpdatedEvent event) {
        ItemSpec.bumpEpoch();
    }

    // ---- Client commands --------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientCommands(RegisterClientCommandsEvent event) {
        ClientCommands.register(event.getDispatcher());
    }

    // ---- Export of the whole library (automation) -----------------------------------------

    private static boolean autoExportDone;
    /** Game ticks since entry into the export world; -1 = not scheduled. */
    private static int autoExportWorldTicks = -1;

    @SubscribeEvent
    public static void onTitleScreen(ScreenEvent.Init.Post event) {
        // autoExportDone is set before the setting is checked, so only the first TitleScreen init
        // of the session counts; later returns to the title screen never re-arm the export, even
        // when the setting was missing.
        if (autoExportDone || !(event.getScreen() instanceof TitleScreen title)) {
            return;
        }
        autoExportDone = true;
        // The system property takes precedence over the environment variable; a blank value
        // disables the export.
        String spec = setting("bookwright.export", "BOOKWRIGHT_EXPORT");
        if (spec == null || spec.isBlank()) {
            return;
        }
        String world = setting("bookwright.exportWorld", "BOOKWRIGHT_EXPORT_WORLD");
        if (world != null && !world.isBlank()) {
            // Load the world first; the export runs once the player is in it.
            autoExportWorldTicks = 0;
            // autoExportWorldTicks = 0 starts the countdown that tickAutoExport advances; the
            // world load itself is queued through ClientHooks.later so it starts on the next tick,
            // outside the screen init.
            ClientHooks.later(() -> Minecraft.m_91087_().m_231466_()
                    .m_233133_(title, world));
        } else {
            // No world to load: export on the next tick.
            ClientHooks.later(ClientEvents::runAutoExport);
        }
    }

    /**
     * Any non-null property wins, even a blank one; only a null property falls back to the
     * environment variable, which may itself be null.
     */
    private static String setting(String property, String env) {
        String v = System.getProperty(property);
        return v != null ? v : System.getenv(env);
    }

    /** Runs the export 100 ticks after the player has joined the export world. */
    static void tickAutoExport() {
        // While unscheduled (-1), or while mc.f_91074_ is still null during world loading, the
        // counter does not advance.
        if (autoExportWorldTicks < 0 || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // Pre-increment: the first counted tick takes 0 to 1, and the export runs when it reaches
        // 100; setting -1 first makes it run only once.
        if (++autoExportWorldTicks == 100) {
            autoExportWorldTicks = -1;
            runAutoExport();
        }
    }

    private static void runAutoExport() {
        // The spec is read again here; "all" in any case with surrounding spaces selects every
        // registered book, otherwise it is split on commas and each id is trimmed.
        String spec = setting("bookwright.export", "BOOKWRIGHT_EXPORT");
        // Boolean.parseBoolean yields false for null and for anything other than "true" in any
        // case, so quitting only happens when asked for.
        boolean quit = Boolean.parseBoolean(setting("bookwright.exportQuit",
                "BOOKWRIGHT_EXPORT_QUIT"));
        List<Book> books = new ArrayList<>();
        if (spec.trim().equalsIgnoreCase("all")) {
            books.addAll(BookRegistry.all());
        } else {
            for (String id : spec.split(",")) {
                // Unknown ids are logged and skipped, so one bad id does not stop the other books
                // from exporting.
                Book b = BookRegistry.book(ResourceLocation.m_135820_(id.trim()));
                if (b != null) {
                    books.add(b);
                } else {
                    Bookwright.LOG.warn("Bookwright auto-export: unknown book {}", id);
                }
            }
        }
        for (Book b : books) {
            // Each book has its own try block, so a failing export is logged and the remaining
            // books still run.
            try {
                HtmlExporter.Result r = HtmlExporter.export(b, true);
                Bookwright.LOG.info("Bookwright auto-export: {} -> {} ({} pages, {} pictures)",
                        b.id(), r.file(), r.pages(), r.pictures());
            } catch (Exception e) {
                Bookwright.LOG.error("Bookwright auto-export of {} failed", b.id(), e);
            }
        }
        if (quit) {
            Minecraft mc = Minecraft.m_91087_();
            // Leave the world, if any, before stopping the game.
            if (mc.f_91073_ != null) {
                mc.f_91073_.m_7462_();
                mc.m_91399_();
            }
            mc.m_91395_();
        }
    }
}
