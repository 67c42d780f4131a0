// Stand-in for the game (Minecraft), for running Bookwright outside it.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name, List.of(false, true));
    }
}
