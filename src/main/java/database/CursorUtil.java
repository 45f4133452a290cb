package database;

import android.database.Cursor;
import android.os.Build;

import java.util.Arrays;

/**
 * Returns the index of a column, also matching backtick-quoted names and, on API 25 and lower,
 * table-prefixed names such as "t.name".
 */
public class CursorUtil {

    /**
     * Returns the index of the named column or throws IllegalArgumentException if not found
     * @param c    The cursor to check
     * @param name The name to lookup
     * @return the index of the named column
     */
    public static int getColumnIndexOrThrow(Cursor c, String name) {
        int index;
        index = c.getColumnIndex(name);
        if (index < 0) {
            index = c.getColumnIndex("`" + name + "`");
        }
        // An empty name is skipped because its suffix "." would match every prefixed column.
        if (index < 0 && Build.VERSION.SDK_INT <= 25 && name.length() != 0) {
            final String[] names = c.getColumnNames();
            final String subName = '.' + name;
            final String subBackName = '.' + name + '`';
            for (int i = 0; i < names.length; ++i) {
                String candidate = names[i];

                int lg = candidate.length();

                lg -= name.length();

                // The candidate must be at least two characters longer than the name: the dot plus
                // one prefix character. For example, "id" matches "u.id".
                if (lg < 2) {
                    continue;
                }
                // The first match wins, so when several tables share the column name the lowest
                // index is returned.
                if (candidate.endsWith(subName)) {
                    index = i;
                    break;
                }
                // Column names may also be quoted with backticks
                else if ((candidate.charAt(0) == '`')
                        && candidate.endsWith(subBackName)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                index = -1;
            }
        }

        if (index < 0) {
            String all;

            try {
                // The column list is only for the message. If listing it fails, the exception is
                // still thrown, just without the list.
                all = Arrays.toString(c.getColumnNames());
            } catch (Exception e) {
                all = "";
            }

            throw new IllegalArgumentException("column '" + name + "' does not exist. Available columns: " + all);
        }
        return index;
    }

}
