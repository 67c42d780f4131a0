// Stand-in for the game (brigadier), for running Bookwright outside it.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
