/*
 * Holds one station's fields and list flags, with plain getters and setters. withSourceList copies
 * every field one by one, so listing a station under another label leaves the original unchanged.
 * The three search getters all go through fold, which decomposes the text to NFD, drops every
 * character that is not ASCII, and lower-cases the rest with a fixed locale. Searching on name,
 * comment and place therefore ignores accents and case.
 */
package model;

import java.text.Normalizer;
import java.util.Locale;

/**
 * A radio station as read from the station files (see StationFiles), plus the flags the lists
 * keep for it. Stations travel between the screens and the service as JSON, so every field here
 * is written and read back.
 */
public class Station {
    private String id;
    private String name;
    private String comment;
    private String website;
    private String imageUrl;
    private String streamUrl;
    private String newStreamUrl;
    /**
     * This field has a getter but no setter, so it is only ever set by deserialisation or by the
     * copy.
     */
    private String cookie;
    // The list the station was read from: a group name, or the featured or favorites label.
    private String sourceList;
    private boolean favorite;
    /**
     * This field has a setter but no getter.
     */
    private boolean fromFavorites;
    private boolean selected;
    private boolean playing;

    /**
     * A copy of this station listed under label: label becomes the copy's source list, which the
     * search rows show as the place, and the station keeps its own name. The station itself is
     * left unchanged.
     */
    public Station withSourceList(String label) {
        // Every field must be listed here by hand; a field added to the class but left out of this
        // list comes back null or false in the copy.
        Station copia = new Station();
        copia.id = id;
        copia.name = name;
        copia.comment = comment;
        copia.website = website;
        copia.imageUrl = imageUrl;
        copia.streamUrl = streamUrl;
        copia.newStreamUrl = newStreamUrl;
        copia.cookie = cookie;
        copia.sourceList = label;
        copia.favorite = favorite;
        copia.fromFavorites = fromFavorites;
        copia.selected = selected;
        copia.playing = playing;
        return copia;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getNewStreamUrl() {
        return newStreamUrl;
    }

    public void setNewStreamUrl(String newStreamUrl) {
        this.newStreamUrl = newStreamUrl;
    }

    public String getCookie() {
        return cookie;
    }

    public String getSourceList() {
        return sourceList;
    }

    public void setSourceList(String sourceList) {
        this.sourceList = sourceList;
    }

    /** The name folded as the search folds its query: accents dropped, lower case. */
    public String getSearchName() {
        return fold(name);
    }

    /** The comment folded as the search folds its query. */
    public String getSearchComment() {
        return fold(comment);
    }

    /** The station's place (its source list) folded as the search folds its query. */
    public String getAddress() {
        // Note that the "address" is the folded source list, such as a group name, not a postal
        // address.
        return fold(sourceList);
    }

    private static String fold(String text) {
        // Example: "Fünf FM" decomposes to "Fu" plus a combining diaeresis plus "nf FM", the mark
        // is removed as non-ASCII, and lower-casing gives "funf fm". Letters with no ASCII base,
        // such as Cyrillic, vanish entirely. Locale.US keeps "I" becoming "i" on every device. A
        // null field makes Normalizer.normalize throw a NullPointerException.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase(Locale.US);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFromFavorites(boolean fromFavorites) {
        this.fromFavorites = fromFavorites;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
