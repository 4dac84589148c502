package com.talsaza.pirith;

/** The playlist manager's builder for expanding a playlist. */
public class PlaylistExpander extends PlaylistBuilder {
    public PlaylistExpander(String id, String title) {
        super(id, title);
    }
}
