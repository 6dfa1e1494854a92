// Stand-in for the Citizens plugin: present and enabled; its NPC registry, kept in plugins/Citizens/saves.yml.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class StandInCitizens extends JavaPlugin implements NPCRegistry {

    private final StandInServer server;
    private final Map<Integer, StandInNPC> npcs = new LinkedHashMap<>();
    private int nextId;

    public StandInCitizens(File pluginsDir, StandInServer server) {
        super(new PluginDescriptionFile("Citizens", "2.0", StandInCitizens.class.getName()), new File(pluginsDir, "Citizens"), null);
        this.server = server;
    }

    @Override
    public synchronized NPC createNPC(EntityType type, String name) {
        StandInNPC npc = new StandInNPC(server, nextId++, type, name);
        npcs.put(npc.getId(), npc);
        return npc;
    }

    @Override
    public synchronized NPC getById(int id) {
        return npcs.get(id);
    }

    @Override
    public synchronized Iterator<NPC> iterator() {
        return new ArrayList<NPC>(npcs.values()).iterator();
    }

    private File savesFile() {
        return new File(getDataFolder(), "saves.yml");
    }

    synchronized void load(World world) throws IOException {
        File file = savesFile();
        if (!file.exists())
            return;
        Object loaded;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            loaded = new Yaml().load(reader);
        }
        if (!(loaded instanceof Map))
            return;
        Map<?, ?> root = (Map<?, ?>) loaded;
        if (root.get("next-id") instanceof Number)
            nextId = ((Number) root.get("next-id")).intValue();
        Object list = root.get("npcs");
        if (!(list instanceof List))
            return;
        for (Object o : (List<?>) list) {
            Map<?, ?> entry = (Map<?, ?>) o;
            int id = ((Number) entry.get("id")).intValue();
            StandInNPC npc = new StandInNPC(server, id, EntityType.valueOf(String.valueOf(entry.get("type"))), String.valueOf(entry.get("name")));
            if (entry.get("x") instanceof Number) {
                npc.setStoredLocation(new Location(world, ((Number) entry.get("x")).doubleValue(),
                        ((Number) entry.get("y")).doubleValue(), ((Number) entry.get("z")).doubleValue()));
            }
            Object data = entry.get("data");
            if (data instanceof Map) {
                for (Map.Entry<?, ?> d : ((Map<?, ?>) data).entrySet())
                    npc.data().setPersistent(String.valueOf(d.getKey()), d.getValue());
            }
            npcs.put(id, npc);
            nextId = Math.max(nextId, id + 1);
        }
    }

    /**
     * Writes only the id, name, type, coordinates and persistent data of each NPC, while Citizens
     * also saves each NPC's traits; traits added through getTrait are therefore gone after a save
     * and load here.
     */
    synchronized void save() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (StandInNPC npc : npcs.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", npc.getId());
            entry.put("name", npc.getName());
            entry.put("type", npc.getType().name());
            Location at = npc.getStoredLocation();
            if (at != null) {
                entry.put("x", at.getX());
                entry.put("y", at.getY());
                entry.put("z", at.getZ());
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (Map.Entry<String, Object> d : npc.data().persistentData().entrySet()) {
                Object value = d.getValue();
                data.put(d.getKey(), value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
            }
            entry.put("data", data);
            list.add(entry);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("next-id", nextId);
        root.put("npcs", list);
        getDataFolder().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(savesFile().toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(root, writer);
        }
    }
}
