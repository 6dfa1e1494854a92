// Stand-in for Citizens' NPCs: id, name, traits, spawn location and a metadata store.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.ai.GoalController;
import net.citizensnpcs.api.npc.MetadataStore;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class StandInNPC implements NPC {

    private final StandInServer server;
    private final int id;
    private final String name;
    private final EntityType type;
    private final Map<Class<?>, Trait> traits = new HashMap<>();
    private final Data data = new Data();
    private final GoalController goals = () -> { };
    private boolean isProtected;
    private Location location;

    public StandInNPC(StandInServer server, int id, EntityType type, String name) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    EntityType getType() {
        return type;
    }

    @Override
    public GoalController getDefaultGoalController() {
        return goals;
    }

    @Override
    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    @Override
    public boolean isProtected() {
        return isProtected;
    }

    @Override
    public synchronized <T extends Trait> T getTrait(Class<T> traitClass) {
        Trait trait = traits.get(traitClass);
        if (trait == null) {
            try {
                trait = traitClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create trait " + traitClass.getName(), e);
            }
            // Only links the new trait; Citizens, when it adds a trait, also calls its onAttach
            // and, for a spawned NPC, its onSpawn, which this stub never does.
            trait.linkToNPC(this);
            traits.put(traitClass, trait);
        }
        return traitClass.cast(trait);
    }

    @Override
    public boolean spawn(Location at) {
        this.location = at.clone();
        server.outputSink().print("npc " + id + " spawned \"" + name + "\"");
        return true;
    }

    void setStoredLocation(Location at) {
        this.location = at;
    }

    @Override
    public boolean isSpawned() {
        // True whenever a location is stored, including coordinates restored by
        // StandInCitizens.load without a spawn call, whereas Citizens reports an NPC as spawned
        // only while its entity exists.
        return location != null;
    }

    @Override
    public Location getStoredLocation() {
        return location == null ? null : location.clone();
    }

    @Override
    public Data data() {
        return data;
    }

    static final class Data implements MetadataStore {

        private final Map<String, Object> persistent = new LinkedHashMap<>();
        private final Map<String, Object> transientData = new HashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> T get(String key) {
            return (T) (transientData.containsKey(key) ? transientData.get(key) : persistent.get(key));
        }

        @Override
        public synchronized boolean has(String key) {
            return transientData.containsKey(key) || persistent.containsKey(key);
        }

        @Override
        public synchronized void set(String key, Object value) {
            transientData.put(key, value);
        }

        @Override
        public synchronized void setPersistent(String key, Object value) {
            persistent.put(key, value);
        }

        @Override
        public synchronized void remove(String key) {
            transientData.remove(key);
            persistent.remove(key);
        }

        synchronized Map<String, Object> persistentData() {
            return new LinkedHashMap<>(persistent);
        }
    }
}
