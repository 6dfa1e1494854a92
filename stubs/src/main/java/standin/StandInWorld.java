// Stand-in for the Minecraft server's world: block types at integer coordinates, and the lines of sign blocks.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Material> types = new HashMap<>();
    private final Map<List<Integer>, String[]> signLines = new HashMap<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // In this stub the UID is derived from the name, so two worlds with the same name share a
        // UID; a CraftBukkit world keeps a random UID in its uid.dat file.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private static List<Integer> key(int x, int y, int z) {
        List<Integer> key = new ArrayList<>(3);
        key.add(x);
        key.add(y);
        key.add(z);
        return key;
    }

    static boolean isSign(Material type) {
        return type == Material.SIGN_POST || type == Material.WALL_SIGN;
    }

    synchronized Material getType(int x, int y, int z) {
        Material type = types.get(key(x, y, z));
        // A block that was never set reads as AIR in this stub, where a real world would hold
        // generated terrain.
        return type == null ? Material.AIR : type;
    }

    synchronized void setType(int x, int y, int z, Material type) {
        List<Integer> key = key(x, y, z);
        if (type == null || type == Material.AIR)
            types.remove(key);
        else
            types.put(key, type);
        if (!isSign(type))
            signLines.remove(key);
        else
            signLines.putIfAbsent(key, new String[] {"", "", "", ""});
    }

    synchronized String[] getLines(int x, int y, int z) {
        String[] lines = signLines.get(key(x, y, z));
        return lines == null ? new String[] {"", "", "", ""} : lines.clone();
    }

    // Writes the lines of a sign block and prints them.
    void setLines(int x, int y, int z, String[] lines) {
        String[] copy = new String[4];
        for (int i = 0; i < 4; i++)
            copy[i] = i < lines.length && lines[i] != null ? lines[i] : "";
        synchronized (this) {
            signLines.put(key(x, y, z), copy);
        }
        // Every sign write is printed to the server's output sink, which a real world does not do.
        server.outputSink().print("sign " + x + " " + y + " " + z + ": " + String.join(" | ", copy));
    }

    // The sign blocks, for rootDir/world/signs.yml.
    synchronized List<Map<String, Object>> saveSigns() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<List<Integer>, String[]> entry : signLines.entrySet()) {
            Map<String, Object> sign = new HashMap<>();
            sign.put("x", entry.getKey().get(0));
            sign.put("y", entry.getKey().get(1));
            sign.put("z", entry.getKey().get(2));
            sign.put("type", types.get(entry.getKey()).name());
            List<String> lines = new ArrayList<>();
            for (String line : entry.getValue())
                lines.add(line);
            sign.put("lines", lines);
            list.add(sign);
        }
        return list;
    }

    synchronized void loadSigns(List<?> list) {
        for (Object o : list) {
            Map<?, ?> sign = (Map<?, ?>) o;
            List<Integer> key = key(((Number) sign.get("x")).intValue(), ((Number) sign.get("y")).intValue(), ((Number) sign.get("z")).intValue());
            types.put(key, Material.valueOf(String.valueOf(sign.get("type"))));
            String[] lines = {"", "", "", ""};
            List<?> saved = (List<?>) sign.get("lines");
            for (int i = 0; saved != null && i < 4 && i < saved.size(); i++)
                lines[i] = String.valueOf(saved.get(i));
            signLines.put(key, lines);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StandInWorld && uid.equals(((StandInWorld) obj).uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid);
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
