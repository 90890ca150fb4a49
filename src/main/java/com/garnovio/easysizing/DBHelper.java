/*
 * Keeps a local SQLite table, dataTbl, of three text columns (vehicle number, attribute, chassis).
 * Rows are added in bulk from a prebuilt VALUES clause and removed all at once. Two LIKE lookups,
 * one on vehicle number and one on chassis, return the matches as sorted maps. Home clears the
 * table through deleteData when the server reports the device inactive.
 */
package com.garnovio.easysizing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.TreeMap;

public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "easysizing.db";
    private String[] newSearchModelList;
    private String[] newSearchVehList;
    Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: both lookups read columns by index after "select *", 0 VehicleNo,
        // 1 attrib, 2 Chassis.
        db.execSQL("create table dataTbl( VehicleNo TEXT, attrib TEXT,Chassis TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when DATABASE_VERSION is raised above the stored version; dropping discards
        // every cached row, so the table starts empty afterwards.
        db.execSQL("DROP TABLE IF EXISTS dataTbl");
        onCreate(db);
    }

    // data is a ready-made VALUES clause, e.g. "('a','b','c'),('d','e','f')"
    public void insertData (String data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("INSERT INTO dataTbl (VehicleNo,attrib,Chassis) VALUES " +data+ ";");
    }



    public void deleteData () {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("dataTbl", null, null);
    }

    public TreeMap<String, String> getData (String searchVeh) {
        SQLiteDatabase db = this.getReadableDatabase();
        // searchVeh is a LIKE pattern, so the caller supplies any % or _ wildcards. Keys are
        // VehicleNo, so rows sharing a number collapse to the last one read. An empty result gives
        // an empty map, since the cursor starts after last.
        Cursor resData = db.rawQuery("select * from dataTbl where VehicleNo like ?", new String[]{String.valueOf(searchVeh)});

        resData.moveToFirst();
        TreeMap<String, String> vehLst = new TreeMap<String, String>();

        while (!resData.isAfterLast()) {
            newSearchModelList = null;
            vehLst.put(resData.getString(0), resData.getString(1));
            resData.moveToNext();
        }
        resData.close();
        return vehLst;
    }

    public TreeMap<String, String> getDatabyChasis (String searchVeh) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resData = db.rawQuery("select * from dataTbl where Chassis like ?", new String[]{String.valueOf(searchVeh)});

        resData.moveToFirst();
        TreeMap<String, String> vehLst = new TreeMap<String, String>();

        while (!resData.isAfterLast()) {
            newSearchModelList = null;
            Log.i("chk0", resData.getString(2));
            Log.i("chk00", resData.getString(1));
            // Keyed by chassis; the value joins attrib and vehicle number with "~", e.g. attrib
            // "X" and VehicleNo "AB1" give "X~AB1".
            vehLst.put(resData.getString(2), resData.getString(1) + "~" + resData.getString(0));
            resData.moveToNext();
        }
        resData.close();
        return vehLst;
    }

}
