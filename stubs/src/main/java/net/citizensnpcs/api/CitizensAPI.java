// Stand-in for Citizens: net.citizensnpcs.api.CitizensAPI.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {

    private static NPCRegistry registry;

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return registry;
    }

    // Set by the server's Citizens stand-in.
    public static void setNPCRegistry(NPCRegistry npcRegistry) {
        registry = npcRegistry;
    }
}
