// Stand-in for the game (Minecraft), for running Bookwright outside it.
// The client singleton: public fields the host assigns, setScreen lifecycle, the client's services.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.IOException;
import java.nio.file.Path;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /**
     * Always false here, while the game sets it when running on macOS.
     */
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public Font f_91062_ = new Font();
    public Options f_91066_ = new Options();
    public MouseHandler f_91067_ = new MouseHandler();
    public KeyboardHandler f_91068_ = new KeyboardHandler();
    public MultiPlayerGameMode f_91072_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;

    // Host-only: set by the launcher and returned by the getters; running turns false on stop().
    public final Path gameDir;
    public ResourceManager resourceManager;
    public IntegratedServer singleplayerServer;
    public ClientPacketListener connection;
    public volatile boolean running = true;

    private final Window window = new Window(480, 270);
    private final ToastComponent toasts = new ToastComponent(this);
    /**
     * A fixed user name, where the game takes the profile from its launch arguments.
     */
    private final User user = new User("Player");
    private final LanguageManager languageManager;
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainTarget = new TextureTarget(480, 270, true, false);
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderer = new EntityRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();

    public Minecraft(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        languageManager = new LanguageManager(gameDir);
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /**
     * With no screen given and a level loaded, the screen simply becomes null; the game would open
     * a death screen for a dead player.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85443_(), window.m_85444_());
    }

    public WorldOpenFlows m_231466_() { return new WorldOpenFlows(); }
    public ServerData m_91089_() { return null; }
    public IntegratedServer m_91092_() { return singleplayerServer; }
    public User m_91094_() { return user; }
    public ResourceManager m_91098_() { return resourceManager; }
    public LanguageManager m_91102_() { return languageManager; }
    public SoundManager m_91106_() { return soundManager; }
    public Window m_91268_() { return window; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public EntityRenderDispatcher m_91290_() { return entityRenderer; }
    public ToastComponent m_91300_() { return toasts; }
    public ModelManager m_91304_() { return modelManager; }
    public RenderTarget m_91385_() { return mainTarget; }
    public ClientPacketListener m_91403_() { return connection; }

    public void m_91395_() { running = false; }

    public void m_91399_() {
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
        f_91077_ = null;
        connection = null;
        singleplayerServer = null;
    }
}
