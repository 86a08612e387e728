package com.solrotra.sdk.oversea.na.module.floatwindow.floatutils.constants;

/**
 * Bit flags a float window returns from getFlags(); StandOutWindow acts on them.
 */
public class WindowFlags {

    /** The window draws its frame around the body. */
    public static final int FLAG_DECORATION = 1;

    /** Dragging the body moves the window. */
    public static final int FLAG_BODY_MOVE = 1 << 1;

    /** Closing the window hides it: it leaves with its hide animation instead of its exit one. */
    public static final int FLAG_HIDE = 1 << 2;

    /** A touch on the body brings the window in front of the other float windows of its host. */
    public static final int FLAG_BRING_TO_FRONT = 1 << 3;
}
