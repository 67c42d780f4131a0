package fr.talveno.bookwright.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/**
 * Key mappings of the mod. OPEN is registered in ClientInit.keys.
 */
public final class ClientKeys {
    public static final String CATEGORY = "key.categories.bookwright";

    /** Key "open": the book of the targeted or held item, or the default book. */
    public static final KeyMapping OPEN =
            new KeyMapping("key.bookwright.open", KeyConflictContext.UNIVERSAL,
                    InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    private ClientKeys() {
    }
}
