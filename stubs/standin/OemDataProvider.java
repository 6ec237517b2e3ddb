// Stands in for the OEM service's oem_data provider (content://oem_data), the one OEMData reads
// and writes: key/value rows (name, value, type) in tables named by the URI's first path segment;
// "all" covers every table. Selections are null or "<column> = ?".
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OemDataProvider extends ContentProvider {
    private static final List<String> COLUMNS = Arrays.asList("name", "value", "type");
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    /** table -> name -> row {name, value, type} */
    private final Map<String, Map<String, String[]>> mTables = new TreeMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] columns = projection != null ? projection : COLUMNS.toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows(uri, selection, args)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row[column(columns[i])];
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("all")) throw new IllegalArgumentException("insert into a table: " + uri);
        String name = values.getAsString("name");
        mTables.computeIfAbsent(table, t -> new LinkedHashMap<>())
                .put(name, new String[] {name, values.getAsString("value"), values.getAsString("type")});
        getContext().getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendPath(name).build();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String[]> rows = rows(uri, selection, args);
        for (String[] row : rows) {
            for (String key : values.keySet()) {
                if (!key.equals("name")) row[column(key)] = values.getAsString(key);
            }
        }
        if (!rows.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        List<String[]> rows = rows(uri, selection, args);
        for (Map<String, String[]> table : mTables.values()) table.values().removeAll(rows);
        if (!rows.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int column(String name) {
        int i = COLUMNS.indexOf(name);
        if (i < 0) throw new IllegalArgumentException("no column " + name);
        return i;
    }

    private List<String[]> rows(Uri uri, String selection, String[] args) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        int column = -1;
        if (selection != null) {
            Matcher m = SELECTION.matcher(selection);
            if (!m.matches()) throw new IllegalArgumentException("selection " + selection);
            column = column(m.group(1));
        }
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String[]>> t : mTables.entrySet()) {
            if (!table.equals("all") && !table.equals(t.getKey())) continue;
            for (String[] row : t.getValue().values()) {
                if (column < 0 || args[0].equals(row[column])) rows.add(row);
            }
        }
        return rows;
    }
}
