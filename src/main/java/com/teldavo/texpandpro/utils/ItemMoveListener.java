package com.teldavo.texpandpro.utils;

/**
 * Told by ItemTouchCallback when a dragged row passes over another.
 */
public interface ItemMoveListener {

    /**
     * @return true if the row was moved, false if the move is refused
     */
    boolean onItemMove(int fromPosition, int toPosition);
}
