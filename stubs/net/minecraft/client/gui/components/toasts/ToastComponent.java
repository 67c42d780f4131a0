// Stand-in for the game (Minecraft), for running Bookwright outside it.
// Keeps the toasts shown; prints a toast's text as a "[toast] ..." line when it is added.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final Minecraft minecraft;
    private final Map<Toast, Long> age = new IdentityHashMap<>();
    public final List<Toast> toasts = new ArrayList<>(); // host-only: toasts on screen, oldest first

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft m_94929_() { return minecraft; }

    public void m_94922_(Toast toast) {
        toasts.add(toast);
        age.put(toast, 0L);
        print(toast);
    }

    /** Host-only: one client tick (50 ms) passes; toasts whose render says HIDE go away. */
    public void tick() {
        for (Toast t : new ArrayList<>(toasts)) {
            long time = age.merge(t, 50L, Long::sum);
            if (draw(t, time).hide()) {
                toasts.remove(t);
                age.remove(t);
            }
        }
    }

    /** Host-only: prints every toast on screen, as drawn at its current age. */
    public void printAll() {
        for (Toast t : toasts) print(t);
    }

    private record Drawn(boolean hide, List<String> texts) {}

    private Drawn draw(Toast t, long time) {
        GuiGraphics g = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        boolean hide = t.m_7172_(g, this, time) == Toast.Visibility.HIDE;
        List<String> texts = new ArrayList<>();
        for (String s : g.drawn) texts.add(s.substring(s.indexOf(' ') + 1));
        return new Drawn(hide, texts);
    }

    private void print(Toast t) {
        host.Console.line("[toast] " + String.join(" | ", draw(t, age.getOrDefault(t, 0L)).texts()));
    }
}
