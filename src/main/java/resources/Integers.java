package resources;

/** Numbers the screens use, by the names the code uses. */
public final class Integers {
    /**
     * This is a boxed Integer, not a compile-time constant, so Java callers read it at run time
     * rather than inlining it.
     */
    public static final Integer maxTracks = res.Integers.MAX_AVAILABLE_TRACKS;
}
