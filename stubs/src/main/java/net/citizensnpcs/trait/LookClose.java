// Stand-in for Citizens: net.citizensnpcs.trait.LookClose (the NPC turns to nearby players).
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

/**
 * This stub only stores the two flags and never turns the NPC. Citizens' real trait turns the NPC
 * toward nearby players.
 */
public class LookClose extends Trait {

    private boolean enabled;
    private boolean randomLook;

    public LookClose() {
        super("lookclose");
    }

    public void lookClose(boolean lookClose) {
        this.enabled = lookClose;
    }

    public boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    public void setRandomLook(boolean enableRandomLook) {
        this.randomLook = enableRandomLook;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRandomLook() {
        return randomLook;
    }
}
