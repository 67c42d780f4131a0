/*
 * Draws a toast for newly unlocked entries in the colours of the book's theme, with the entry's
 * accent passed as the fallback to every theme colour lookup. The draw method runs repeatedly with
 * the toast's elapsed time. The played flag limits the theme's unlock sound to the first call, a
 * hint naming the open key fades in after 2500 ms, and the toast asks to be hidden at 6000 ms.
 * count chooses between the singular and the plural title.
 */
package fr.talveno.bookwright.client.screen;

import fr.talveno.bookwright.client.ClientKeys;
import fr.talveno.bookwright.client.book.Book;
import fr.talveno.bookwright.client.book.Entry;
import fr.talveno.bookwright.client.book.Theme;
import fr.talveno.bookwright.client.render.Ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Themed toast shown when entries unlock, using the book's theme colours and
 * the entry's accent colour.
 */
public class UnlockToast implements Toast {
    private final Book book;
    private final Entry entry;
    /**
     * Values above 1 select the plural title, which includes the count.
     */
    private final int count;
    private boolean played;

    public UnlockToast(Book book, Entry entry, int count) {
        this.book = book;
        this.entry = entry;
        this.count = count;
    }

    @Override
    public Toast.Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long time) {
        Theme theme = book.theme();
        int accent = entry.accent();
        if (!played) {
            played = true;
            // The sound is optional; a theme without an "unlock" sound plays nothing, but played
            // is still set, so no later lookup happens.
            ResourceLocation sound = theme.sounds.get("unlock");
            if (sound != null) {
                toasts.m_94929_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(
                                SoundEvent.m_262824_(sound), 1.2F, 0.6F));
            }
        }

        int w = m_7828_();
        int h = m_94899_();
        int frame = theme.color("frame_outer", accent);
        g.m_280509_(0, 0, w, h, frame);
        // The inner fill is inset by 1px, so the frame colour drawn first shows as a 1px edge.
        g.m_280024_(1, 1, w - 1, h - 1, theme.color("background_top", accent),
                theme.color("background_bottom", accent));
        Ui.border(g, 0, 0, w, h, accent);
        g.m_280509_(0, 0, 2, h, accent);

        // Toast time is in milliseconds; dividing by 50 gives the tick units that the icon
        // animation also receives from the library screen.
        entry.icon().render(g, 7, 12, 16, time / 50.0F);
        Font font = toasts.m_94929_().f_91062_;
        Component title = count > 1
                ? Component.m_237110_("bookwright.toast.unlocked_many", count)
                : Component.m_237115_("bookwright.toast.unlocked");
        g.m_280056_(font, Ui.ellipsize(font, title.getString(), w - 34), 30, 6,
                theme.color("heading2", accent), false);
        g.m_280056_(font, Ui.ellipsize(font, entry.displayTitle(), w - 34), 30, 17,
                theme.color("entry_title", accent), false);
        if (time > 2500) {
            // The key name is read on every call, so the hint follows any rebinding.
            String key = ClientKeys.OPEN
                    .m_90863_().getString();
            String hint = Component.m_237110_("bookwright.toast.press", key).getString();
            // After 2500 ms, alpha grows by one step every 3 ms up to 255. For example, 2800 gives
            // 100, and full opacity is reached at 3265. The alpha is never allowed below 4 and is
            // combined with the 0xA0B0C0 colour.
            int a = (int) Math.min(255L, (time - 2500L) / 3);
            g.m_280056_(font, Ui.ellipsize(font, hint, w - 34), 30, 28,
                    (Math.max(4, a) << 24) | 0xA0B0C0, false);
        }
        return time >= 6000 ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }

    @Override
    public int m_7828_() {
        // A fixed 170 by 40 size; text is drawn from x = 30 and ellipsized to w - 34, so it stays
        // inside the frame.
        return 170;
    }

    @Override
    public int m_94899_() {
        return 40;
    }
}
