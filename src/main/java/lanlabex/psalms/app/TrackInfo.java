package lanlabex.psalms.app;

/** The tags of an audio file; a tag the file lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    /** No tag the retriever reads carries a description, so the tag tasks leave it null. */
    public String description;
}
