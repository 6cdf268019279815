/*
 * Looks up stations by id with a linear scan. containsId, getById and removeById all use
 * indexOfId, so each acts on the first match only, and removeById leaves any later station with
 * the same id in place.
 */
package model;

import java.util.ArrayList;

/**
 * A list of stations looked up by id. Each lookup finds the first station with the id.
 */
public class StationList extends ArrayList<Station> {

    public int indexOfId(String id) {
        for (int i = 0; i < size(); i++) {
            // Ids are compared with equals on the stored id: a station whose id is null throws
            // here, while a null argument simply matches nothing.
            if (get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsId(String id) {
        return indexOfId(id) != -1;
    }

    /**
     * Null when no station has the id.
     */
    public Station getById(String id) {
        int pos = indexOfId(id);
        return pos != -1 ? get(pos) : null;
    }

    public void removeById(String id) {
        int pos = indexOfId(id);
        if (pos != -1) {
            remove(pos);
        }
    }
}
