/*
 * Gives each session its own copies of the two DAO configurations, each with an identity scope of
 * the requested type. It also creates one DAO per entity, bound to this session, and registers
 * each DAO under its entity class.
 */
package me.vd.lib.download;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public final class DaoSession extends AbstractDaoSession {

    private final DaoConfig browserDownloadTaskConfig;
    private final DaoConfig downloadTaskSegmentConfig;

    private final BrowserDownloadTaskDao browserDownloadTaskDao;
    private final DownloadTaskSegmentDao downloadTaskSegmentDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone gives this session an identity cache of its own. Without it, the cache would
        // sit on the config map that every session of the DaoMaster shares.
        browserDownloadTaskConfig = daoConfigMap.get(BrowserDownloadTaskDao.class).clone();
        browserDownloadTaskConfig.initIdentityScope(type);

        downloadTaskSegmentConfig = daoConfigMap.get(DownloadTaskSegmentDao.class).clone();
        downloadTaskSegmentConfig.initIdentityScope(type);

        browserDownloadTaskDao = new BrowserDownloadTaskDao(browserDownloadTaskConfig, this);
        downloadTaskSegmentDao = new DownloadTaskSegmentDao(downloadTaskSegmentConfig, this);

        registerDao(BrowserDownloadTask.class, browserDownloadTaskDao);
        registerDao(DownloadTaskSegment.class, downloadTaskSegmentDao);
    }
    
    /**
     * Empties both identity caches. Entities already handed out stay in memory, but later loads
     * build new instances from the database.
     */
    public final void clear() {
        browserDownloadTaskConfig.getIdentityScope().clear();
        downloadTaskSegmentConfig.getIdentityScope().clear();
    }

    public final BrowserDownloadTaskDao getBrowserDownloadTaskDao() {
        return browserDownloadTaskDao;
    }

    public final DownloadTaskSegmentDao getDownloadTaskSegmentDao() {
        return downloadTaskSegmentDao;
    }

}
