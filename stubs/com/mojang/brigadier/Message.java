// Stand-in for the game (brigadier), for running Bookwright outside it.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
