package lanlabex.psalms.app;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
