/*
 * Keeps values under unique string keys in two lists that change together, so a key and its value
 * share an index. Each lookup walks the key list from the start, so its time grows with the size.
 */
package unnamed;

/** Two parallel NodeQueues — one for values, one for string keys. */
public final class KeyedList {

    private ChainList values;
    private ChainList keys;

    public KeyedList() {
        values = new ChainList();
        keys = new ChainList();
    }

    public final boolean add(Object value, String key) {
        // A key already present is refused and false is returned. put does the same, so it never
        // replaces a value.
        if (indexOf(key) != -1) return false;
        values.addLast(value);
        keys.addLast(key);
        return true;
    }

    public final boolean put(Object value, String key) {
        return add(value, key);
    }

    public final boolean remove(String key) {
        int idx;
        // Both lists lose the same index, which keeps them aligned.
        if ((idx = indexOf(key)) != -1) {
            values.removeAt(idx);
            keys.removeAt(idx);
            return true;
        }
        return false;
    }

    public final int indexOf(String key) {
        ListCursor keyIter = keys.iterator();
        ListCursor keyEnd = keys.endIterator();
        int idx = 0;
        while (!keyIter.sharesNode(keyEnd)) {
            // equals is called on the argument, so a null key throws NullPointerException.
            if (key.equals(keyIter.value())) return idx;
            idx++;
            keyIter.moveNext();
        }
        return -1;
    }

    /** Returns the value for the given key, or null. */
    public final Object get(String key) {
        ListCursor keyIter = keys.iterator();
        ListCursor keyEnd = keys.endIterator();
        ListCursor valIter = values.iterator();
        while (!keyIter.sharesNode(keyEnd)) {
            if (key.equals(keyIter.value())) {
                return valIter.value();
            }
            // The value cursor moves in step with the key cursor, so on a match it points at the
            // paired value.
            valIter.moveNext();
            keyIter.moveNext();
        }
        return null;
    }

    public final void clear() {
        values.clear();
        keys.clear();
    }

    public final int size() {
        return values.size();
    }

    public final ListCursor valueCursor() {
        return values.iterator();
    }

    public final ListCursor keyCursor() {
        return keys.iterator();
    }
}
