package ch.welritra.meteoschweiz.orts;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Suggests the places that match the typed search text. Choosing one sends a SEARCH intent with
 * the place's postal code in {@link SearchManager#EXTRA_DATA_KEY}.
 */
public class OrtSuggestionProvider extends ContentProvider {

    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The search framework hands the typed text as the last path segment, after
     * {@link SearchManager#SUGGEST_URI_PATH_QUERY}.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String text = uri.getLastPathSegment();
        if (text != null && !text.equals(SearchManager.SUGGEST_URI_PATH_QUERY)
                && !text.trim().isEmpty()) {
            for (Ort ort : Search.startingWith(text)) {
                cursor.addRow(new Object[]{ort.getPlz(), ort.toString(), String.valueOf(ort.getPlz())});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
