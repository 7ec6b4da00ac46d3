package IxteNix;

/**
 * A dotted version number such as "2.1.305", compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    /**
     * @return -1, 0 or 1 as this version is lower than, equal to or higher than the other; a
     * missing part counts as 0, so "2.1" equals "2.1.0".
     */
    @Override
    public int compareTo(Version other) {
        // The dot is escaped because split takes a regex. Each part must be a plain integer, or
        // parseLong throws NumberFormatException.
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            // Parts past the end of the shorter version count as 0. Spaces around a part are
            // trimmed before parsing.
            long a = i < mine.length ? Long.parseLong(mine[i].trim()) : 0;
            long b = i < theirs.length ? Long.parseLong(theirs[i].trim()) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
