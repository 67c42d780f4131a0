// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        BufferSource() {}

        public void m_109911_() {}
    }
}
