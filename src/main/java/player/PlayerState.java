package player;

/** The states that PlayerController reports. */
public enum PlayerState {
    LOADING,
    PLAYING,
    PAUSED,
    STOPPED
}
