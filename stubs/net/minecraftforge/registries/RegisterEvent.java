// Stand-in for the game (Forge), for running Bookwright outside it.
// Host-only: posted once on the mod bus by the launcher; every DeferredRegister then fills its entries.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
}
