/*
 * Keeps each sonar counter with its ships as a chain; expire drops a chain whose counter is at 0
 * or below, along with its marker.
 */
package classes;

import java.util.Vector;

/** The counters of the sonar weapon (kind 0) and the ships each still waits for. */
final class ChainTracker {
    /** Chains, null until the first. */
    Vector chains;

    void addChain(Bullet counter, MonsterSprite[] ships) {
        if (chains == null) {
            chains = new Vector(4);
        }
        Chain chain = new Chain();
        chain.marker = counter;
        chain.pieces = ships;
        chains.addElement(chain);
    }

    /** Drops the chains whose counter has reached 0, and their counters. */
    void expire() {
        // The walk runs backwards so indices stay valid while elements go; expire needs an
        // addChain first, since chains starts null.
        for (int i = chains.size() - 1; i >= 0; i--) {
            Chain chain = (Chain) chains.elementAt(i);
            if (chain.marker.count <= 0) {
                GameMain.instance.world.remove(chain.marker);
                chains.removeElementAt(i);
            }
        }
    }
}
