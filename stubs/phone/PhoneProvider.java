/*
 * Stand-in for the phone's own providers that the app reads and writes (a phone has them, the
 * Robolectric host does not): sms, mms, mms-sms (threads, canonical addresses, pending), logs
 * (call history) and settings (system). One SQLite database serves every authority, as sms, mms
 * and mms-sms share one on a phone.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PhoneProvider extends ContentProvider {

    private static final String[] SCHEMA = {
        "sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER,"
                + " read INTEGER, type INTEGER, reply_path_present INTEGER, body TEXT, locked INTEGER,"
                + " status INTEGER, pri INTEGER, reserved INTEGER, delivery_date INTEGER)",
        "pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, msg_box INTEGER,"
                + " read INTEGER, m_id TEXT, sub TEXT, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT,"
                + " m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, tr_id TEXT,"
                + " d_rpt INTEGER, locked INTEGER, reserved INTEGER, date_sent INTEGER, sub_cs INTEGER,"
                + " rpt_a INTEGER, resp_st INTEGER, st INTEGER, retr_st INTEGER, retr_txt TEXT,"
                + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, d_tm INTEGER, resp_txt TEXT,"
                + " seen INTEGER)",
        "part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER, ct TEXT, name TEXT,"
                + " chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)",
        "addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER,"
                + " charset INTEGER)",
        "pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER, msg_id INTEGER,"
                + " msg_type INTEGER, err_type INTEGER, err_code INTEGER, retry_index INTEGER,"
                + " last_try INTEGER, due_time INTEGER)",
        "threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT)",
        "canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
        "logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, name TEXT, logtype INTEGER, m_subject TEXT, m_content TEXT,"
                + " is_read INTEGER, new INTEGER, messageid INTEGER, sp_type TEXT, contactid INTEGER)",
        "system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)",
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper open an in-memory database, so the rows last only as
        // long as this provider instance, while a phone's providers keep theirs in a database
        // file.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String table : SCHEMA) {
                    d.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table a URI names, and the row filter its path adds ({table, where}). */
    private String[] route(Uri uri) {
        String a = uri.getAuthority();
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        String last = p.isEmpty() ? "" : p.get(p.size() - 1);
        switch (a) {
            case "sms":
                return new String[] {"sms", p.size() == 1 ? "_id = " + Long.parseLong(first) : null};
            case "logs":
                return new String[] {"logs", null};
            // Every settings path, secure and global included, maps to the one system table here,
            // whereas the platform's settings provider keeps system, secure and global apart.
            case "settings":
                return new String[] {"system", null};
            case "mms":
                if (p.isEmpty()) return new String[] {"pdu", null};
                if (first.equals("part")) {
                    return new String[] {"part", p.size() == 2 ? "_id = " + Long.parseLong(last) : null};
                }
                long id = Long.parseLong(first);
                if (last.equals("part")) return new String[] {"part", "mid = " + id};
                if (last.equals("addr")) return new String[] {"addr", "msg_id = " + id};
                return new String[] {"pdu", "_id = " + id};
            case "mms-sms":
                if (first.equals("pending")) return new String[] {"pending_msgs", null};
                if (first.equals("conversations")) {
                    return new String[] {"threads", "_id = " + Long.parseLong(p.get(1))};
                }
                if (first.equals("canonical-address")) {
                    return new String[] {"canonical_addresses", "_id = " + Long.parseLong(p.get(1))};
                }
                break;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String and(String where, String selection) {
        if (where == null) return selection;
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (uri.getAuthority().equals("mms-sms") && uri.getPathSegments().get(0).equals("threadID")) {
            long thread = threadId(uri.getQueryParameters("recipient"));
            return db.query("threads", projection, "_id = " + thread, null, null, null, null);
        }
        String[] r = route(uri);
        return db.query(r[0], projection, and(r[1], selection), selectionArgs, null, null, sortOrder);
    }

    /** The thread of this set of addresses, created with its canonical addresses when new. */
    private long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : recipients) {
            long id;
            try (Cursor c = db.query("canonical_addresses", new String[] {"_id"}, "address = ?",
                    new String[] {address}, null, null, null)) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("address", address);
                    id = db.insert("canonical_addresses", null, cv);
                }
            }
            ids.add(id);
        }
        List<String> parts = new ArrayList<String>();
        for (Long id : ids) {
            parts.add(id.toString());
        }
        String recipientIds = String.join(" ", parts);
        try (Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipientIds}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("recipient_ids", recipientIds);
        return db.insert("threads", null, cv);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] r = route(uri);
        values = new ContentValues(values);
        if (r[1] != null && !r[0].equals("pdu")) {
            // mms/<id>/part and mms/<id>/addr: the row belongs to message <id>
            String[] key = r[1].split(" = ");
            values.put(key[0], Long.parseLong(key[1]));
        }
        if (r[0].equals("part") && values.getAsString("_data") != null) {
            File dir = getContext().getDir("phone_parts", 0);
            values.put("_data", new File(dir, "PART_" + System.nanoTime()).getAbsolutePath());
        }
        // Inserts, updates and deletes here send no change notification, whereas the phone's
        // providers notify content observers after a change.
        long id = db.insert(r[0], null, values);
        if (id < 0) {
            return null;
        }
        if (r[0].equals("pdu") && Integer.valueOf(130).equals(values.getAsInteger("m_type"))) {
            ContentValues pending = new ContentValues();
            pending.put("msg_id", id);
            db.insert("pending_msgs", null, pending);
        }
        if (r[0].equals("system")) {
            Settings.System.putString(getContext().getContentResolver(),
                    values.getAsString("name"), values.getAsString("value"));
        }
        String base = r[0].equals("part") ? "content://mms/part" : uri.toString();
        return ContentUris.withAppendedId(Uri.parse(base), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        return db.update(r[0], values, and(r[1], selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] r = route(uri);
        String where = and(r[1], selection);
        if (r[0].equals("system")) {
            try (Cursor c = db.query("system", new String[] {"name"}, where, selectionArgs,
                    null, null, null)) {
                while (c.moveToNext()) {
                    Settings.System.putString(getContext().getContentResolver(), c.getString(0), null);
                }
            }
        }
        return db.delete(r[0], where, selectionArgs);
    }

    /** mms/part/<id>: the part's bytes, in the file its _data names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, whereas the phone's SMS and MMS providers return MIME types for
        // their URIs.
        return null;
    }
}
