// Replacement of the device's contacts provider (ContactsContract): the phones and e-mails of the contacts added to it.
package ru.gs.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers queries of Phone.CONTENT_URI and Email.CONTENT_URI with the rows added through {@link #addPhone} and
 * {@link #addEmail}, in the columns the query asks for (display name, number or address, type, label).
 * Register it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {

    private final List<Object[]> phones = new ArrayList<>();
    private final List<Object[]> emails = new ArrayList<>();

    public ContactsProvider addPhone(String name, String number, int type) {
        phones.add(new Object[]{name, number, type, null});
        return this;
    }

    public ContactsProvider addEmail(String name, String address, int type) {
        emails.add(new Object[]{name, address, type, null});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selectionArgs and sortOrder are ignored in this stub, so every added row
        // comes back in the order it was added, unlike the platform contacts provider, which
        // filters and sorts by them.
        boolean phone = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        if (!phone && !uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) return null;
        String[] known = phone
                ? new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL}
                : new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL};
        String[] columns = projection != null ? projection : known;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : phone ? phones : emails) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                for (int k = 0; k < known.length; k++) if (known[k].equals(columns[i])) values[i] = row[k];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // getType gives null in this stub, unlike the platform contacts provider, which returns
        // the MIME type of the URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The contacts are added with addPhone and addEmail");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The contacts are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The contacts are read only");
    }
}
