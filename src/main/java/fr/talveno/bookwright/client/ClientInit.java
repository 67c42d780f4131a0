/*
 * Wires the client side of the mod at startup: init installs one ClientHooks instance as the item
 * info, network handler and lectern opener, supplies the creative tab's book list, adds mod-bus
 * listeners and registers ClientEvents on the Forge bus. The listeners register the open key, a
 * per-layer item tint, extra models found in resources and in book definitions, a wrapper around
 * the guide book's baked model, and a reload listener. Each resource reload reloads BookRegistry
 * and then rebuilds the creative tab, whose stacks come from creativeBooks.
 */
package fr.talveno.bookwright.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.talveno.bookwright.Bookwright;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.BookRegistry;
import fr.talveno.bookwright.client.screen.BookScreen;
import fr.talveno.bookwright.common.BookwrightItems;
import fr.talveno.bookwright.common.GuideBookItem;
import fr.talveno.bookwright.common.Network;
import fr.talveno.bookwright.common.ServerEvents;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client registrations on the mod bus: keys, tints, model, resource reload,
 * and installation of the {@link ClientHooks}.
 */
public final class ClientInit {
    private ClientInit() {
    }

    public static void init(IEventBus modBus) {
        ClientHooks hooks = new ClientHooks();
        // A single hooks object serves both the item info and the network handler.
        GuideBookItem.setInfo(hooks);
        Network.setClientHandler(hooks);
        // The lectern opener defers through ClientHooks.later, so the book opens on the next
        // client tick, on the client thread.
        ServerEvents.lecternOpener = id -> ClientHooks.later(() -> hooks.open(id));
        BookwrightItems.setCreativeBooks(ClientInit::creativeBooks);

        modBus.addListener(ClientInit::setup);
        modBus.addListener(ClientInit::keys);
        modBus.addListener(ClientInit::colors);
        modBus.addListener(ClientInit::additionalModels);
        modBus.addListener(ClientInit::bakedModels);
        modBus.addListener(ClientInit::reloadListeners);

        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
    }

    // ---- Setup & keys ---------------------------------------------------------------------

    private static void setup(FMLClientSetupEvent event) {
        BookwrightClientDefaults.register();
    }

    private static void keys(RegisterKeyMappingsEvent event) {
        event.register(ClientKeys.OPEN);
    }

    // ---- Models & tints -------------------------------------------------------------------

    private static void colors(RegisterColorHandlersEvent.Item event) {
        // Default model of a known book: layer 0 = book color, layer 1 = detail color.
        // Custom model or unknown book: fixed tint on layer 0 only.
        event.register((stack, layer) -> {
            ResourceLocation id = GuideBookItem.getBook(stack);
            Book book = id == null ? null : BookRegistry.book(id);
            if (book == null || book.itemModel() != null) {
                // 0xFFFFFFFF is opaque white, which leaves a layer untinted; 0xFF8B5A2B is the
                // fixed layer-0 tint for unknown or custom-model books.
                return layer == 0 ? 0xFF8B5A2B : 0xFFFFFFFF;
            }
            if (layer == 0) {
                return book.itemColor();
            }
            return layer == 1 ? book.itemDetailColor() : 0xFFFFFFFF;
        }, BookwrightItems.GUIDE_BOOK.get());
    }

    private static void additionalModels(ModelEvent.RegisterAdditional event) {
        // Register every model under models/bookwright, plus the item models named by the books.
        ResourceManager rm = Minecraft.m_91087_().m_91098_();
        // Both scans share this outer try, so a failure while listing resources skips the rest and
        // only logs a warning.
        try {
            for (ResourceLocation rl : rm.m_214159_("models/bookwright", p ->
                    p.m_135815_().endsWith(".json")).keySet()) {
                // The id drops the "models/" prefix and ".json" suffix, e.g.
                // models/bookwright/red.json becomes bookwright/red in the same namespace.
                String path = rl.m_135815_().substring("models/".length(),
                        rl.m_135815_().length() - ".json".length());
                event.register(new ResourceLocation(rl.m_135827_(), path));
            }
            // Models referenced by a book definition ("item.model", or "model").
            for (Map.Entry<ResourceLocation, Resource> e : rm.m_214159_("bookwright/books",
                    p -> p.m_135815_().endsWith("/book.json")).entrySet()) {
                // Each book.json is parsed on its own; the inner catch skips unreadable or
                // malformed files without a log, so one bad book does not stop the scan.
                try (Reader reader = e.getValue().m_215508_()) {
                    JsonElement el = JsonParser.parseReader(reader);
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject o = el.getAsJsonObject();
                    String model = null;
                    // The nested "item"."model" is preferred; the top-level "model" is read
                    // whenever that nested key is absent or "item" is not an object.
                    if (o.has("item") && o.get("item").isJsonObject()
                            && o.getAsJsonObject("item").has("model")) {
                        model = o.getAsJsonObject("item").get("model").getAsString();
                    } else if (o.has("model")) {
                        model = o.get("model").getAsString();
                    }
                    // getAsString throws on a non-string value, which the inner catch absorbs; the
                    // parsed id is null-checked before registering.
                    ResourceLocation m = model == null ? null : ResourceLocation.m_135820_(model);
                    if (m != null) {
                        event.register(m);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            Bookwright.LOG.warn("Bookwright could not list book models: {}", ex.toString());
        }
    }

    private static void bakedModels(ModelEvent.ModifyBakingResult event) {
        // Only the guide_book inventory model is wrapped in BookItemModel; if it is absent from
        // the bake result, nothing changes.
        ModelResourceLocation key = new ModelResourceLocation(Bookwright.id("guide_book"), "inventory");
        BakedModel original = event.getModels().get(key);
        if (original != null) {
            event.getModels().put(key, new BookItemModel(original));
        }
    }

    // ---- Reloads --------------------------------------------------------------------------

    private static void reloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast selects the single-method ResourceManagerReloadListener form, so
        // onResourceReload runs once per resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) ClientInit::onResourceReload);
    }

    private static void onResourceReload(ResourceManager rm) {
        // The registry is reloaded before the tab rebuild so the tab lists the freshly loaded
        // books.
        BookRegistry.reload();
        refreshCreativeTab();
    }

    /** Forces the creative tab to rebuild its contents. */
    public static void refreshCreativeTab() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing to refresh without a player and a level.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Any failure while rebuilding is logged at debug level only, and the tab keeps its
        // previous contents.
        try {
            CreativeModeTab tab = BookwrightItems.TAB.get();
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(
                    mc.f_91074_.f_108617_.m_247016_(),
                    mc.f_91074_.m_36337_() && mc.f_91066_.m_257871_().m_231551_(),
                    mc.f_91073_.m_9598_()));
        } catch (Exception e) {
            Bookwright.LOG.debug("Could not refresh the Bookwright creative tab", e);
        }
    }

    /** Creative tab: one copy per book, sorted by name. */
    private static List<ItemStack> creativeBooks() {
        List<ItemStack> out = new ArrayList<>();
        // A copy is sorted, case-insensitively by name, so the list returned by BookRegistry.all()
        // is never reordered.
        List<Book> books = new ArrayList<>(BookRegistry.all());
        books.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (Book b : books) {
            // Only books that are item-enabled, marked for the creative tab and available get a
            // stack, one each.
            if (b.itemEnabled() && b.inCreativeTab() && b.isAvailable()) {
                out.add(GuideBookItem.forBook(b.id()));
            }
        }
        return out;
    }

    // ---- Deferred opening -----------------------------------------------------------------

    public static void openLater(ResourceLocation book, String view) {
        // The open is deferred to the next client tick via ClientHooks.later, and its boolean
        // result is discarded.
        ClientHooks.later(() -> BookScreen.open(book, view));
    }
}
