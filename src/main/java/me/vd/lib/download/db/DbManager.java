/*
 * Holds the greenDAO master and session for the download database file. Both live in static
 * fields, so getDaoSession returns null on any instance until init has run. Another call to init
 * replaces them.
 */
package me.vd.lib.download.db;

import android.content.Context;

import me.vd.lib.download.DaoMaster;
import me.vd.lib.download.DaoSession;
import me.vd.lib.log.glog.GLog;

public class DbManager {

    private static volatile DbManager instance;

    public static void init(Context context) {
        GLog.i("DBBaseManager init().");
        DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context, "godap_download.db", null);
        // Opening the database writable creates the file if it does not exist.
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();
    }

    public static DbManager getInstance() {
        if (instance == null) {
            synchronized (DbManager.class) {
                if (instance == null) {
                    instance = new DbManager();
                }
            }
        }
        return instance;
    }

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
