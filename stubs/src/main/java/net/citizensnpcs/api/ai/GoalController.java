// Stand-in for Citizens: net.citizensnpcs.api.ai.GoalController (the NPC's AI goals).
package net.citizensnpcs.api.ai;

public interface GoalController {

    void clear();
}
