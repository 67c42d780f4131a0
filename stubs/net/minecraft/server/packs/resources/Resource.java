// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String packId;
    private final IoSupplier opener;

    // Host-only: a file of the pack named packId, opened on demand.
    public Resource(String packId, IoSupplier opener) {
        this.packId = packId;
        this.opener = opener;
    }

    public String sourcePackId() {
        return packId;
    }

    public InputStream m_215507_() throws IOException {
        return opener.open();
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    public interface IoSupplier {
        InputStream open() throws IOException;
    }
}
