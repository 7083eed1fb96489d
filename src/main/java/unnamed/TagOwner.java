package unnamed;

/** Names the log tag of the player screen. */
public class TagOwner {
}
