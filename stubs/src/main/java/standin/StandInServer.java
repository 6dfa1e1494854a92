// Stand-in for the Minecraft server (CraftBukkit): loads one plugin, ticks a main thread and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import me.clip.placeholderapi.PlaceholderAPI;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final Pattern PLAYER_COMMAND = Pattern.compile("^([A-Za-z0-9_]{1,16}): ?(.*)$");

    private final File rootDir;
    private final File pluginFile;
    private final File worldDir;
    private final File pluginsDir;
    private final StandInOutput output = new StandInOutput();
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInPluginManager pluginManager;
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInConsoleSender console = new StandInConsoleSender(output);
    private final StandInEconomy economy = new StandInEconomy();
    private final StandInWorld world;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, Set<String>> denied = new HashMap<>();
    private StandInCitizens citizens;
    private volatile boolean started;
    private volatile boolean stopped;

    public StandInServer(File rootDir, File pluginJarOrClassesDir) {
        this.rootDir = rootDir;
        this.pluginFile = pluginJarOrClassesDir;
        this.worldDir = new File(rootDir, "world");
        this.pluginsDir = new File(rootDir, "plugins");
        this.logger = new Logger("Minecraft", null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new StandInLogHandler(output));
        this.scheduler = new StandInScheduler(logger, this::endOfTick);
        this.pluginManager = new StandInPluginManager(logger, scheduler, servicesManager);
        this.world = new StandInWorld(this, "world");
    }

    // ---------------------------------------------------------------- program interface

    public void start() {
        if (started)
            throw new IllegalStateException("Server already started");
        started = true;
        Bukkit.setServer(this);
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll(true);
        worldDir.mkdirs();
        pluginsDir.mkdirs();
        loadWorld();

        StandInVault vault = new StandInVault(pluginsDir, economy);
        citizens = new StandInCitizens(pluginsDir, this);
        StandInPlaceholderAPI placeholderAPI = new StandInPlaceholderAPI(pluginsDir);
        CitizensAPI.setNPCRegistry(citizens);
        try {
            citizens.load(world);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not load plugins/Citizens/saves.yml", e);
        }
        pluginManager.addPlugin(vault);
        pluginManager.addPlugin(citizens);
        pluginManager.addPlugin(placeholderAPI);

        scheduler.start();
        scheduler.runAndWait(() -> {
            for (Plugin plugin : pluginManager.getPlugins())
                pluginManager.enablePlugin(plugin);
            JavaPlugin plugin = loadPlugin();
            if (plugin != null)
                pluginManager.enablePlugin(plugin);
            logger.info("Done! For help, type \"help\"");
        });
    }

    public void console(String line) {
        if (stopped) {
            output.print("(server stopped) " + line);
            return;
        }
        scheduler.runAndWait(() -> handleLine(line));
    }

    public int mark() {
        return output.mark();
    }

    public String await(int from, String contains, long timeoutMillis) {
        return output.await(from, contains, timeoutMillis);
    }

    public List<String> output() {
        return output.copy();
    }

    StandInOutput outputSink() {
        return output;
    }

    public void stop() {
        if (stopped || !started)
            return;
        scheduler.runAndWait(() -> {
            if (stopped)
                return;
            stopped = true;
            logger.info("Stopping server");
            pluginManager.disablePlugins();
            for (StandInPlayer player : onlinePlayers()) {
                player.setOffline();
                synchronized (online) {
                    online.remove(player.getUniqueId());
                }
            }
            logger.info("Saving world");
            saveWorld();
            try {
                citizens.save();
            } catch (IOException | RuntimeException e) {
                logger.log(Level.SEVERE, "Could not save plugins/Citizens/saves.yml", e);
            }
        });
        scheduler.shutdown();
        output.print("Server stopped");
    }

    public static void main(String[] args) throws Exception {
        File root = new File("run");
        File market = null;
        int marketPort = 0;
        File config = null;
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--root":
                    root = new File(args[++i]);
                    break;
                case "--market":
                    market = new File(args[++i]);
                    break;
                case "--market-port":
                    marketPort = Integer.parseInt(args[++i]);
                    break;
                case "--config":
                    config = new File(args[++i]);
                    break;
                default:
                    jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("Usage: java -jar stubs-1.0-server.jar [--root DIR] [--market FILE] [--market-port N] [--config FILE] PLUGIN.jar");
            System.exit(2);
        }
        if (config != null) {
            File target = new File(root, "plugins/" + readDescription(jar).getName() + "/config.yml");
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(config.toPath(), target.toPath());
            }
        }
        Object marketServer = null;
        if (market != null)
            marketServer = startMarket(market, marketPort);

        StandInServer server = new StandInServer(root, jar);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop"))
                break;
            server.console(line);
        }
        server.stop();
        if (marketServer != null)
            marketServer.getClass().getMethod("stop").invoke(marketServer);
        System.exit(0);
    }

    // The market data server is written separately; it is reached by reflection.
    private static Object startMarket(File json, int port) throws Exception {
        Class<?> type;
        try {
            type = Class.forName("standin.MarketServer");
        } catch (ClassNotFoundException e) {
            System.err.println("standin.MarketServer is not available; --market ignored");
            return null;
        }
        Object marketServer = type.getConstructor(File.class, int.class).newInstance(json, port);
        type.getMethod("start").invoke(marketServer);
        System.out.println("Market server on port " + type.getMethod("getPort").invoke(marketServer));
        return marketServer;
    }

    // ---------------------------------------------------------------- plugin loading

    static PluginDescriptionFile readDescription(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(file, "plugin.yml").toPath())) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null)
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /**
     * Only the one jar or class directory passed in is loaded, and a depend entry is met only by a
     * plugin already added, such as the three built-in ones; Bukkit scans every jar in the plugins
     * folder and orders the loading by depend and softdepend.
     */
    private JavaPlugin loadPlugin() {
        PluginDescriptionFile description;
        try {
            description = readDescription(pluginFile);
        } catch (IOException | InvalidDescriptionException e) {
            logger.log(Level.SEVERE, "Could not load '" + pluginFile + "': invalid plugin.yml", e);
            return null;
        }
        for (String depend : description.getDepend()) {
            if (pluginManager.getPlugin(depend) == null) {
                logger.severe("Could not load '" + pluginFile + "' in folder 'plugins': Unknown dependency " + depend
                        + ". Please download and install " + depend + " to run this plugin.");
                return null;
            }
        }
        logger.info("[" + description.getName() + "] Loading " + description.getFullName());
        try {
            PluginClassLoader loader = new PluginClassLoader(StandInServer.class.getClassLoader(), description,
                    new File(pluginsDir, description.getName()), pluginFile);
            JavaPlugin plugin = loader.createPlugin();
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + pluginFile + "' in folder 'plugins'", t);
            return null;
        }
    }

    // ---------------------------------------------------------------- world and known players

    private File playersFile() {
        return new File(worldDir, "players.yml");
    }

    private File signsFile() {
        return new File(worldDir, "signs.yml");
    }

    private void loadWorld() {
        Object players = readYaml(playersFile());
        if (players instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) players).entrySet())
                known.put(UUID.fromString(String.valueOf(entry.getValue())), String.valueOf(entry.getKey()));
        }
        Object signs = readYaml(signsFile());
        if (signs instanceof List)
            world.loadSigns((List<?>) signs);
    }

    private void saveWorld() {
        writeYaml(signsFile(), world.saveSigns());
    }

    private void saveKnownPlayers() {
        Map<String, String> players = new LinkedHashMap<>();
        synchronized (known) {
            for (Map.Entry<UUID, String> entry : known.entrySet())
                players.put(entry.getValue(), entry.getKey().toString());
        }
        writeYaml(playersFile(), players);
    }

    private Object readYaml(File file) {
        if (!file.exists())
            return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not read " + file, e);
            return null;
        }
    }

    private void writeYaml(File file, Object data) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(data, writer);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not write " + file, e);
        }
    }

    static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean isKnown(UUID uuid) {
        synchronized (known) {
            return known.containsKey(uuid);
        }
    }

    private UUID knownByName(String name) {
        synchronized (known) {
            for (Map.Entry<UUID, String> entry : known.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name))
                    return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Every node counts as granted unless perm denied it, whatever the node's default or the
     * player's op status; in Bukkit a node that no plugin registered defaults to op-only.
     */
    boolean hasPermission(String playerName, String node) {
        synchronized (denied) {
            Set<String> nodes = denied.get(playerName.toLowerCase(Locale.ROOT));
            return nodes == null || !nodes.contains(node.toLowerCase(Locale.ROOT));
        }
    }

    private List<StandInPlayer> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    private StandInPlayer exactPlayer(String name) {
        for (StandInPlayer player : onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name))
                return player;
        }
        return null;
    }

    private void endOfTick() {
        for (StandInPlayer player : onlinePlayers())
            player.printInventoryIfChanged();
    }

    // ---------------------------------------------------------------- console lines

    private void handleLine(String raw) {
        // Leading blanks and the line end go; a trailing space stays for `tab`.
        String typed = raw.replaceAll("^\\s+", "").replaceAll("[\\r\\n]+$", "");
        String line = typed.trim();
        if (line.isEmpty())
            return;
        Matcher playerCommand = PLAYER_COMMAND.matcher(line);
        if (playerCommand.matches()) {
            StandInPlayer player = onlinePlayer(playerCommand.group(1));
            if (player != null)
                player.performCommand(playerCommand.group(2).trim());
            return;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join":
                join(words[1]);
                return;
            case "quit":
                quit(words[1]);
                return;
            case "click":
                click(words[1], Integer.parseInt(words[2]));
                return;
            case "sign":
                sign(words);
                return;
            case "break":
                breakBlock(words);
                return;
            case "npc":
                npc(words[1], Integer.parseInt(words[2]));
                return;
            case "anvil":
                anvil(words[1], rest(line, 2));
                return;
            case "tab":
                tab(words[1], rest(typed, 2));
                return;
            case "papi":
                papi(words[1], rest(line, 2));
                return;
            case "eco":
                economy.setBalance(getOfflinePlayer(words[1]).getUniqueId(), Double.parseDouble(words[2]));
                printBalance(words[1]);
                return;
            case "bal":
                printBalance(words[1]);
                return;
            case "perm":
                perm(words[1], words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
                return;
            case "disable":
            case "enable":
                togglePlugin(words[1], words[0].equals("enable"));
                return;
            case "stop":
                stop();
                return;
            default:
                dispatchCommand(console, line);
        }
    }

    // The text after the first n words, as typed (inner spaces kept, trailing space kept).
    private static String rest(String line, int n) {
        int index = 0;
        for (int i = 0; i < n; i++) {
            while (index < line.length() && line.charAt(index) == ' ')
                index++;
            while (index < line.length() && line.charAt(index) != ' ')
                index++;
        }
        return index < line.length() ? line.substring(index + 1) : "";
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = exactPlayer(name);
        if (player == null)
            output.print(name + " is not online");
        return player;
    }

    /**
     * Only PlayerJoinEvent fires; a real login first fires AsyncPlayerPreLoginEvent and
     * PlayerLoginEvent, so listeners that refuse logins in those events are never asked here.
     */
    private void join(String name) {
        if (exactPlayer(name) != null) {
            output.print(name + " is already online");
            return;
        }
        UUID uuid = knownByName(name);
        boolean playedBefore = uuid != null;
        if (uuid == null) {
            uuid = offlineUUID(name);
        }
        synchronized (known) {
            known.put(uuid, name);
        }
        saveKnownPlayers();
        StandInPlayer player = new StandInPlayer(this, name, uuid, playedBefore, world);
        synchronized (online) {
            online.put(uuid, player);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null)
            logger.info(event.getJoinMessage());
    }

    private void quit(String name) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null)
            return;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, name + " left the game");
        pluginManager.callEvent(event);
        synchronized (online) {
            online.remove(player.getUniqueId());
        }
        player.setOffline();
        if (event.getQuitMessage() != null)
            logger.info(event.getQuitMessage());
    }

    private void click(String name, int slot) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null)
            return;
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
    }

    private void sign(String[] words) {
        StandInPlayer player = onlinePlayer(words[1]);
        if (player == null)
            return;
        Block block = world.getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        if (!StandInWorld.isSign(block.getType()))
            block.setType(Material.SIGN_POST);
        String line0 = words.length > 5 ? words[5] : "";
        String line1 = words.length > 6 ? String.join(" ", Arrays.copyOfRange(words, 6, words.length)) : "";
        SignChangeEvent event = new SignChangeEvent(block, player, new String[] {line0, line1, "", ""});
        pluginManager.callEvent(event);
        if (!event.isCancelled() && StandInWorld.isSign(block.getType()))
            world.setLines(block.getX(), block.getY(), block.getZ(), event.getLines());
    }

    private void breakBlock(String[] words) {
        StandInPlayer player = onlinePlayer(words[1]);
        if (player == null)
            return;
        Block block = world.getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (!event.isCancelled())
            block.setType(Material.AIR);
    }

    private void npc(String name, int id) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null)
            return;
        NPC npc = citizens.getById(id);
        if (npc == null) {
            output.print("npc " + id + " not found");
            return;
        }
        pluginManager.callEvent(new NPCRightClickEvent(npc, player));
    }

    private void anvil(String name, String text) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null)
            return;
        InventoryView view = player.getOpenContainer();
        if (view == null || view.getType() != InventoryType.ANVIL) {
            output.print(name + " has no open anvil");
            return;
        }
        ItemStack input = view.getTopInventory().getItem(0);
        ItemStack result = input == null ? new ItemStack(Material.PAPER) : input.clone();
        ItemMeta meta = result.getItemMeta();
        meta.setDisplayName(text);
        result.setItemMeta(meta);
        view.getTopInventory().setItem(2, result);
        pluginManager.callEvent(new InventoryClickEvent(view, 2));
    }

    private void tab(String name, String buffer) {
        CommandSender sender = name.equalsIgnoreCase("CONSOLE") ? console : onlinePlayer(name);
        if (sender == null)
            return;
        if (buffer.startsWith("/"))
            buffer = buffer.substring(1);
        String[] words = buffer.split(" ", -1);
        Command command = commandMap.getCommand(words[0]);
        List<String> completions = Collections.emptyList();
        // Only arguments after a command name are completed; Bukkit's command map also completes
        // the command name itself when no space has been typed yet.
        if (command != null && words.length > 1) {
            try {
                completions = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Exception when " + name + " attempted to tab complete " + buffer, e);
            }
        }
        output.print("tab -> " + (completions == null ? "[]" : completions.toString()));
    }

    private void papi(String name, String text) {
        OfflinePlayer player = getOfflinePlayer(name);
        output.print("papi -> " + PlaceholderAPI.setPlaceholders(player, text));
    }

    private void printBalance(String name) {
        output.print("bal " + name + " = " + economy.formatBalance(getOfflinePlayer(name).getUniqueId()));
    }

    private void perm(String name, String node, boolean value) {
        synchronized (denied) {
            Set<String> nodes = denied.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new HashSet<>());
            if (value)
                nodes.remove(node.toLowerCase(Locale.ROOT));
            else
                nodes.add(node.toLowerCase(Locale.ROOT));
        }
        output.print("perm " + name + " " + node + " = " + value);
    }

    private void togglePlugin(String name, boolean enable) {
        Plugin plugin = null;
        for (Plugin candidate : pluginManager.getPlugins()) {
            if (candidate.getName().equalsIgnoreCase(name))
                plugin = candidate;
        }
        if (plugin == null) {
            output.print("No plugin " + name);
            return;
        }
        if (enable)
            pluginManager.enablePlugin(plugin);
        else
            pluginManager.disablePlugin(plugin);
    }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    // Exact name (any case) first, then the online name that starts with it and is closest in length.
    @Override
    public Player getPlayer(String name) {
        StandInPlayer exact = exactPlayer(name);
        if (exact != null)
            return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : onlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = player.getName().length() - lower.length();
                if (d < delta) {
                    found = player;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    /**
     * A snapshot copy is returned, so later joins and quits do not show in it; CraftServer returns
     * a live unmodifiable view of its player list.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers());
    }

    /**
     * Names never seen fall back to the offline-mode UUID with no profile lookup, whereas
     * CraftServer in online mode may query the account profile service for the real UUID.
     */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = exactPlayer(name);
        if (player != null)
            return player;
        UUID uuid = knownByName(name);
        if (uuid != null) {
            synchronized (known) {
                return new StandInOfflinePlayer(this, known.get(uuid), uuid);
            }
        }
        return new StandInOfflinePlayer(this, name, offlineUUID(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null)
            return player;
        synchronized (known) {
            return new StandInOfflinePlayer(this, known.get(id), id);
        }
    }

    /**
     * Matching is case-sensitive here, whereas CraftServer looks worlds up by their lower-cased
     * name.
     */
    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0 || size > 54)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new StandInInventory(owner, type, type.getDefaultSize(), title);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        try {
            if (commandMap.dispatch(sender, line))
                return true;
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Command exception: /" + line, e.getCause() == null ? e : e.getCause());
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command.");
        return false;
    }

    /**
     * Every online player and the console get the message with no permission check, and the count
     * is the online players plus one; Bukkit sends it only to senders holding
     * bukkit.broadcast.user and counts just those.
     */
    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        for (StandInPlayer player : onlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count + 1;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }
}
