// Stand-in for the game (Minecraft), for running Bookwright outside it.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276633_ = new VertexSorting() {};
}
