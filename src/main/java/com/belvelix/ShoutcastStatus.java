package com.belvelix;

/**
 * A Shoutcast station's figures, as its status page /7.html gives them:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastStatus {
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    public int currentListeners;
    /** Not 0 when the station is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for no status. */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** Reads the status line; a line that is not one throws NumberFormatException. */
    static ShoutcastStatus parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) throw new NumberFormatException("not a status line: " + line);
        ShoutcastStatus status = new ShoutcastStatus();
        status.currentListeners = Integer.parseInt(fields[0].trim());
        status.online = Integer.parseInt(fields[1].trim());
        status.peakListeners = Integer.parseInt(fields[2].trim());
        status.maxListeners = Integer.parseInt(fields[3].trim());
        status.uniqueListeners = Integer.parseInt(fields[4].trim());
        status.bitrate = Integer.parseInt(fields[5].trim());
        status.songTitle = fields[6].trim();
        return status;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
