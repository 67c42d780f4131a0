// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Calls the consumer with each styled part (parent style applied) until it returns a value. */
    <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        m_7451_((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.f_131099_);
        return sb.toString();
    }

    static FormattedText m_130762_(String text, Style style) {
        return new FormattedText() {
            public <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.m_131146_(parent), text);
            }
        };
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
