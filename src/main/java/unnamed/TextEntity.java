/*
 * A NamedEntity whose getType always reports 1; subclasses supply the rest.
 */
package unnamed;

public abstract class TextEntity extends NamedEntity {
   protected TextEntity(String name) {
      super(name);
   }

   public final byte getType() {
      return 1;
   }
}
