/*
 * Holds a group's name, image URL and stations. The station list starts as an empty StationList,
 * so getStations returns null only after setStations(null).
 */
package model;

/**
 * A group of the local stations file: its name, its image and its stations.
 */
public class StationGroup {
    private String name;
    private String imageUrl;
    private StationList stations = new StationList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public StationList getStations() {
        return stations;
    }

    public void setStations(StationList stations) {
        this.stations = stations;
    }
}
