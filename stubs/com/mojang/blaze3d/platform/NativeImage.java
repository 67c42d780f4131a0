// Stand-in for the game (Minecraft), for running Bookwright outside it.
// A blank ARGB picture of the asked size that encodes to real PNG bytes.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(int width, int height, boolean useCalloc) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void m_85045_(int level, boolean opaque) {
        // nothing is drawn on the GPU: the picture stays blank
    }

    public void m_85122_() {
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h / 2; y++) {
            int[] top = image.getRGB(0, y, w, 1, null, 0, w), bottom = image.getRGB(0, h - 1 - y, w, 1, null, 0, w);
            image.setRGB(0, y, w, 1, bottom, 0, w);
            image.setRGB(0, h - 1 - y, w, 1, top, 0, w);
        }
    }

    public byte[] m_85121_() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", out)) throw new IOException("no PNG writer");
        return out.toByteArray();
    }

    @Override
    public void close() {}
}
