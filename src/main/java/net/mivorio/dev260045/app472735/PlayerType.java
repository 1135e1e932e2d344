package net.mivorio.dev260045.app472735;

/** How the player treats its items. Only live streaming is used. */
public enum PlayerType {
    STREAM
}
