/*
 * Turns station groups into rows for the local list. Each group row starts collapsed, with every
 * station row stored in its children, so the initial list holds group rows only.
 */
package model;

import java.util.ArrayList;

/**
 * A row of the local list: type 0 is a group and type 1 a station. A group whose children list is
 * empty is open, with its station rows after it in the list; a collapsed group keeps its station
 * rows in children.
 */
public class ListItem {
    public int type;
    public String title;
    public String imageUrl;
    public Station station;
    /**
     * Stays empty for station rows. Group rows fill it when they are built collapsed.
     */
    public ArrayList<ListItem> children = new ArrayList<>();

    public ListItem(int type, String title, String imageUrl, Station station) {
        this.type = type;
        this.title = title;
        this.imageUrl = imageUrl;
        this.station = station;
    }

    /**
     * One group row per group, in order, each collapsed with a station row per station in its
     * children.
     */
    public static ArrayList<ListItem> fromGroups(ArrayList<StationGroup> groups) {
        ArrayList<ListItem> rows = new ArrayList<>();
        for (StationGroup group : groups) {
            // Type 0 with a null station marks a group row. Type 1 rows below carry their station.
            ListItem row = new ListItem(0, group.getName(), group.getImageUrl(), null);
            for (Station station : group.getStations()) {
                row.children.add(new ListItem(1, station.getName(), station.getImageUrl(), station));
            }
            rows.add(row);
        }
        return rows;
    }
}
