// Stand-in for Citizens: net.citizensnpcs.api.npc.MetadataStore.
package net.citizensnpcs.api.npc;

public interface MetadataStore {

    <T> T get(String key);

    boolean has(String key);

    void set(String key, Object data);

    void setPersistent(String key, Object data);

    void remove(String key);
}
