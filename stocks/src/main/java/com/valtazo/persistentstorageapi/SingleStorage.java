package com.valtazo.persistentstorageapi;

/**
 * Storage of single objects, each kept under its own identifier.
 *
 * @param <T>  the type of the stored objects
 * @param <ID> the type of their identifiers
 */
public interface SingleStorage<T, ID> {

    /**
     * @return the object stored under the identifier, or null if there is none
     */
    T get(ID identifier);

    /**
     * Stores the object under its own identifier, replacing what was stored there.
     */
    void save(T object);

    /**
     * Replaces the object stored under the identifier.
     */
    void update(ID identifier, T object);

    /**
     * Removes the object stored under the identifier.
     */
    void delete(ID identifier);

}
