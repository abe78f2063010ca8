// Stand-in for the game server's API: the entities of one world and their components.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(ECS_TYPE externalData) { this.externalData = externalData; }

    public ECS_TYPE getExternalData() { return externalData; }

    public Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, new HashMap<>());
        return ref;
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        entities.remove(ref);
        ref.valid = false;
    }

    /** The entities that hold a component of this type. */
    public List<Ref<ECS_TYPE>> getEntitiesWith(ComponentType<ECS_TYPE, ?> type) {
        List<Ref<ECS_TYPE>> refs = new ArrayList<>();
        entities.forEach((ref, components) -> { if (components.containsKey(type)) refs.add(ref); });
        return refs;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        if (!ref.isValid() || ref.getStore() != this) throw new IllegalStateException("The entity is not in this store");
        entities.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return (T) entities.get(ref).remove(type);
    }
}
