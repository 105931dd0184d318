/*
 * Holds a keyed table of nodes plus two node slots, all reached through static accessors that take
 * the filter as their first argument. markMatches shows the nodes whose key matches a name and
 * hides the rest.
 */
package unnamed;

final class NameFilter {
   private Node second;
   private KeyedList table;
   private Node first;

   private NameFilter(CutsceneController controller, byte unused) {
      this.table = new KeyedList();
   }

   // marks each entry visible when its key equals the given name
   static void markMatches(NameFilter filter, String name) {
      ListCursor values = filter.table.valueCursor();
      ListCursor keys = filter.table.keyCursor();

      // Both cursors step together for size() entries, so values and keys must stay paired. An
      // entry whose key differs is hidden, and several equal keys all stay visible.
      for(int remaining = filter.table.size(); remaining != 0; --remaining) {
         ((Node)values.value()).visible = name.equals(keys.value());
         values.moveNext();
         keys.moveNext();
      }

   }

   static Node getFirst(NameFilter filter) {
      return filter.first;
   }

   static Node getSecond(NameFilter filter) {
      return filter.second;
   }

   NameFilter(CutsceneController controller) {
      this(controller, (byte)0);
   }

   static Node setFirst(NameFilter filter, Node node) {
      return filter.first = node;
   }

   static Node setSecond(NameFilter filter, Node node) {
      return filter.second = node;
   }

   static KeyedList getTable(NameFilter filter) {
      return filter.table;
   }
}
