/*
 * Single-method callback interface; implementers act when quitApplication is called.
 */
package unnamed;

public interface AppQuitListener {
   void quitApplication();
}
