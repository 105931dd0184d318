package unnamed;

/**
 * Directory node holding sub-directory entries and file entries.
 *
 * Has no parent, so no method can retrieve "..".
 */
final class PathNode {



    //
    // Members.
    //

    /**
     * Name of the directory.
     */
    String name;

    /**
     * Child directories.
     */
    KeyedList subdirs = new KeyedList();

    /**
     * Child files.
     */
    KeyedList files = new KeyedList();



    //
    // Constructor.
    //

    /**
     * Builds a new empty node; the given name is not stored.
     */
    PathNode(String name) { }



    //
    // Methods.
    //

    /**
     * Searches for a directory by name.
     */
    private PathNode child(String name) {

        return (PathNode) subdirs.get(name);

    }



    /**
     * Searches for a file by name.
     */
    final Pair find(String name) {

        return (Pair) files.get(name);

    }



    /**
     * Goes directly at an absolute path from this node serving as root.
     *
     * @param location an absolute path, with directory names separated
     * by a slash. No slash should end the string.
     */
    static PathNode resolve(PathNode root, String location) {

        // Any other location has its first character dropped without checking that it is a slash.
        if (location.equals("/")) {

            return root;

        }

        String remaining;
        PathNode directory;

        /* Directory name between two slash signs.
         */
        String key;

        /* Index of the next slash sign.
         */
        int sep;

        // For "/a/b", remaining becomes "a/b". The loop enters "a" and the return looks up "b" in
        // it. For "/a/", the final lookup is for "" in "a".
        remaining = location.substring(1);
        directory = root;

        while ((sep = remaining.indexOf('/')) != -1) {

            key = remaining.substring(0, sep);
            // Each segment must name an existing subdirectory; a missing one gives null.
            if ((directory = directory.child(key)) == null) {

                return null;

            }

            remaining = remaining.substring(sep + 1);

        }

        // Only subdirectories are searched, so a file name never resolves here; use find on the
        // parent.
        return directory.child(remaining);

    }



} // PathNode
