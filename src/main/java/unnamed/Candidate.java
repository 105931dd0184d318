/*
 * Holds one scored attack option: target, weapon, score and attacking cell.
 */
package unnamed;

final class Candidate {

  Unit unit;
  Weapon weapon;
  int score;
  byte cellX;
  byte cellY;

}
