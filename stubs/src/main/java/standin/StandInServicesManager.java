// Stand-in for the Minecraft server's services manager (CraftBukkit's SimpleServicesManager).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class StandInServicesManager implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's own services manager, this stub fires no ServiceRegisterEvent when a
        // provider is registered.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(providers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service)
                return (RegisteredServiceProvider<T>) provider;
        }
        return null;
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        // No ServiceUnregisterEvent is fired for the removed providers either, unlike Bukkit.
        providers.removeIf(p -> p.getPlugin().equals(plugin));
    }
}
