// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/**
 * Lacks the game's getContents, getSiblings and visual-order methods; only style, copy and four
 * factories exist.
 */
public interface Component extends FormattedText, Message {
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    Style m_7383_();

    MutableComponent m_6881_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    static MutableComponent m_237119_() {
        return new MutableComponent(null, null, null);
    }
}
