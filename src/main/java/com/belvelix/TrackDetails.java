package com.belvelix;

/**
 * The tags of a track file.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
