/*
 * Keeps a folder under the config directory that the game loads as an extra pack for both
 * resources and data. ensure creates the folder layout and writes a pack.mcmeta and a README only
 * when they are absent, so user edits are never overwritten. onAddPackFinders calls ensure, wraps
 * the folder as a pack placed at the top of the order, and adds it to the event's repository; this
 * runs once for each pack type the event is fired for.
 */
package fr.talveno.bookwright.common;

import fr.talveno.bookwright.Bookwright;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public final class ConfigPack {

    private ConfigPack() {}

    public static Path root() {
        // Resolves to <config dir>/bookwright/pack; both ensure and onAddPackFinders use this
        // path, so they always agree on the folder.
        return FMLPaths.CONFIGDIR.get().resolve("bookwright").resolve("pack");
    }

    public static void ensure() {
        Path root = root();
        try {
            // createDirectories also builds missing parents and does nothing when the folder
            // already exists, so repeated calls are harmless.
            Files.createDirectories(root.resolve("assets"));
            Files.createDirectories(root.resolve("data"));

            Path meta = root.resolve("pack.mcmeta");
            // The existence check means a pack.mcmeta edited by the user is kept across restarts.
            if (!Files.exists(meta)) {
                Files.writeString(meta, """
                        {
                          "pack": {
                            "pack_format": 15,
                            "description": "Bookwright config pack (books, themes, templates)"
                          }
                        }
                        """, StandardCharsets.UTF_8);
            }
            Path readme = root.resolve("README.txt");
            if (!Files.exists(readme)) {
                Files.writeString(readme, """
                        Bookwright config pack
                        ======================
                        Everything in this folder is loaded as a resource pack (assets/) and a data pack (data/),
                        always enabled and above mod resources.

                        Create a book:
                          assets/<namespace>/bookwright/books/<book>/book.json
                          assets/<namespace>/bookwright/books/<book>/en_us/entries/<entry>.md
                          assets/<namespace>/bookwright/books/<book>/en_us/categories/<category>.json

                        Add pages to another mod's book: create a folder for a new book id with
                          "extend": "othermod:their_book" in its book.json.

                        Themes:     assets/<namespace>/bookwright/themes/<theme>.json
                        Templates:  assets/<namespace>/bookwright/templates/<template>.md
                        Structures: assets/<namespace>/bookwright/structures/<structure>.json or .nbt

                        In game: /bwc reload reloads books, /bwc dev on shows problems and reloads on save.
                        Open the "Bookwright" guide (/bwc open bookwright:guide) for the full documentation.
                        """, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O failure is only logged; the caller goes on to register the pack anyway.
            Bookwright.LOG.warn("Bookwright could not create the config pack folder: {}", e.toString());
        }
    }

    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Calling ensure first means the folder and its metadata exist before the pack is built
        // from them.
        ensure();
        PackType type = event.getPackType();
        Path root = root();
        // The event supplies the pack type, so the same folder and id serve as the resource pack
        // on one firing and the data pack on another.
        Pack pack = Pack.m_245429_(
                "bookwright_config",
                Component.m_237113_("Bookwright config pack"),
                true,
                id -> new PathPackResources(id, root, false),
                type,
                Pack.Position.TOP,
                PackSource.f_10528_);
        // A null pack means the folder could not be turned into one; nothing is added and the
        // reason is logged.
        if (pack != null) {
            event.addRepositorySource(consumer -> consumer.accept(pack));
        } else {
            Bookwright.LOG.warn("Bookwright config pack at {} has an invalid pack.mcmeta", root);
        }
    }
}
