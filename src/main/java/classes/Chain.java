/*
 * Pairs a sonar counter marker with the ships tied to it.
 */
package classes;

/** A sonar counter and the ships around its cell; it counts down as they sink. */
final class Chain {
    MonsterSprite[] pieces;
    Bullet marker;
}
