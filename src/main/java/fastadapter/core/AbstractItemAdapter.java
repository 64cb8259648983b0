/*
 * Gives an id from nextId, which subclasses supply, to each identifiable whose id is still -1, and
 * leaves any other id unchanged. The list and array forms call distributeId on every element in
 * place and return the same list or array they were given.
 */
package fastadapter.core;

import app.resources.IIdDistributor;
import app.resources.IIdentifiable;

import java.util.List;

/**
 * Assigns ids to identifiables that have none yet.
 */
public abstract class AbstractItemAdapter<Identifiable extends IIdentifiable> implements IIdDistributor<Identifiable>  {
    @Override
    public Identifiable distributeId(Identifiable identifiable) {
        // Only the -1 marker triggers nextId, so calling this twice on an item assigns its id
        // once.
        if (identifiable.getId() == -1L) identifiable.setId(nextId(identifiable));
        return identifiable;
    }

    @Override
    public List<Identifiable> distributeIds(List<Identifiable> identifiables) {
        int size = identifiables.size();
        for (int i = 0; i < size; i++) {
            distributeId(identifiables.get(i));
        }
        return identifiables;
    }

    public Identifiable[] distributeIds(Identifiable... identifiables) {
        for (Identifiable identifiable : identifiables) {
            distributeId(identifiable);
        }
        return identifiables;
    }
}
