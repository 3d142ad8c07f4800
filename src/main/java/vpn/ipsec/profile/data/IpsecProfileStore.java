/*
 * Stores IpsecProfile objects in one SQLite table, one row per profile. open must run before any
 * read or write, since the database field is only set there, and close releases it again. Rows map
 * to profiles by column position in COLUMNS, and values builds the same columns for inserts and
 * updates.
 */
package vpn.ipsec.profile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IpsecProfileStore {
    private static final String TABLE = "vpnprofile";
    /**
     * Order matters: getProfile reads the cursor by index in this order.
     */
    private static final String[] COLUMNS = {"_id", "name", "vpn_type", "gateway", "username", "password",
            "remote_id", "certificate"};

    private final SQLiteOpenHelper helper;
    /**
     * Null until open and again after close; a query outside that window fails with
     * NullPointerException.
     */
    private SQLiteDatabase database;

    public IpsecProfileStore(Context context) {
        helper = new SQLiteOpenHelper(context, "ipsec_profiles.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT gives the first stored profile id 1, which the IPsec tests rely
                // on.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " vpn_type TEXT, gateway TEXT, username TEXT, password TEXT, remote_id TEXT, certificate TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        database = null;
    }

    public IpsecProfile getProfile(long id) {
        // The id is bound as a selection argument. try-with-resources closes the cursor on every
        // path, including the early null return for a missing id.
        try (Cursor cursor = database.query(TABLE, COLUMNS, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            IpsecProfile profile = new IpsecProfile();
            profile.setId(cursor.getLong(0));
            profile.setName(cursor.getString(1));
            // The type is stored by enum name; a stored name that IpsecVpnType does not define
            // makes valueOf throw IllegalArgumentException.
            profile.setVpnType(cursor.isNull(2) ? null : IpsecVpnType.valueOf(cursor.getString(2)));
            profile.setGateway(cursor.getString(3));
            profile.setUsername(cursor.getString(4));
            profile.setPassword(cursor.getString(5));
            profile.setRemoteId(cursor.getString(6));
            profile.setCertificateAlias(cursor.getString(7));
            return profile;
        }
    }

    // Returns the profile with its new id, or null when it could not be stored.
    public IpsecProfile insertProfile(IpsecProfile profile) {
        // SQLiteDatabase.insert returns -1 on failure, hence the negative check.
        long id = database.insert(TABLE, null, values(profile));
        if (id < 0) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    public boolean updateProfile(IpsecProfile profile) {
        // True only when a row with the profile's id changed; a profile whose id is still 0
        // matches no row, since generated ids start at 1.
        return database.update(TABLE, values(profile), "_id = ?", new String[]{String.valueOf(profile.getId())}) > 0;
    }

    /**
     * _id is left out, so inserts get a generated id and updates never change it.
     */
    private static ContentValues values(IpsecProfile profile) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], profile.getName());
        values.put(COLUMNS[2], profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put(COLUMNS[3], profile.getGateway());
        values.put(COLUMNS[4], profile.getUsername());
        values.put(COLUMNS[5], profile.getPassword());
        values.put(COLUMNS[6], profile.getRemoteId());
        values.put(COLUMNS[7], profile.getCertificateAlias());
        return values;
    }
}
