/*
 * Screens implement only onItemClick; the default onCelebrityClicked forwards the celebrity to it
 * as a plain Object.
 */
package app.kiss.listeners;

import hub.mtel.kissmatch.domain.Celebrity;

/**
 * Click on a celebrity row. The adapter reports onCelebrityClicked, which hands the celebrity to
 * onItemClick, the method the screen implements.
 */
public interface CelebrityClickListener {

    void onItemClick(Object item);

    default void onCelebrityClicked(Celebrity celebrity) {
        onItemClick(celebrity);
    }
}
