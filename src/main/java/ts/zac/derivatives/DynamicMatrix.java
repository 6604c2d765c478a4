/*
 * Growable table of three-cell string rows; set extends it, and get reads existing cells.
 */
package ts.zac.derivatives;

import java.util.ArrayList;
import java.util.List;

class DynamicMatrix
{
    private final List<String[]> rows = new ArrayList<String[]>();

    public void set(int row, int column, String value)
    {
        // Setting row 2 on an empty table adds three rows of null cells; the column must stay
        // below three.
        while (rows.size() <= row)
        {
            rows.add(new String[3]);
        }

        rows.get(row)[column] = value;
    }

    public String get(int row, int column)
    {
        return rows.get(row)[column];
    }

    public int length()
    {
        return rows.size();
    }
}
