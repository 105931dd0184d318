/*
 * Holds two int values, first and second, which start at zero.
 */
package unnamed;

final class Pair {

	Pair(String story){

	}
	
	int first;
	int second;
}
