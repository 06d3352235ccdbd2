/*
 * Room's concrete database for the supervised journey. createOpenHelper hands RoomOpenHelper a
 * delegate that creates, drops and checks the staff_profile, application_meta and applications
 * tables, and the configured factory builds the SQLite helper from it. The three DAO getters each
 * build their DAO once, on first use, on top of this database. clearAllTables empties all three
 * tables in one transaction and then compacts the file, and the invalidation tracker watches the
 * same three tables for observers.
 */
package com.tallatia.mobile.supervisedjourney.databases;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class SupervisedJourneyDatabase_Impl extends SupervisedJourneyDatabase {
  /**
   * volatile so that a DAO published inside the lock is seen fully built by threads that read it
   * without locking.
   */
  private volatile ApplicationsDao _applicationsDao;

  private volatile ApplicationMetaDao _applicationMetaDao;

  private volatile StaffProfileDao _staffProfileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // This is schema version 1. RoomOpenHelper calls createAllTables and onCreate on a new file,
    // onOpen on every open, and validateMigration after a migration runs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Staff are keyed by mobile_phone, and every column is NOT NULL, so inserts must supply
        // all eight.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `staff_profile` (`mobile_phone` TEXT NOT NULL, `firstname` TEXT NOT NULL, `middlename` TEXT NOT NULL, `lastname` TEXT NOT NULL, `staff_id` TEXT NOT NULL, `branch_id` TEXT NOT NULL, `pin_code` TEXT NOT NULL, `partner_script_id` TEXT NOT NULL, PRIMARY KEY(`mobile_phone`))");
        // The key is an auto-incremented integer, and date_modified is the one nullable data
        // column among all three tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `application_meta` (`applicationMetaId` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT NOT NULL, `reference_number` TEXT NOT NULL, `date_modified` INTEGER, `status_id` TEXT NOT NULL)");
        // No foreign key is declared, so the database does not check that meta_id or
        // staff_profile_id match existing rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `applications` (`application_id` TEXT NOT NULL, `meta_id` TEXT NOT NULL, `observations_data` TEXT NOT NULL, `staff_profile_id` TEXT NOT NULL, `partner_script_id` TEXT NOT NULL, `steps` TEXT NOT NULL, PRIMARY KEY(`application_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the first hash passed to RoomOpenHelper below. On open,
        // Room compares the two and refuses a file whose stored hash differs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f9fa6167eb936cbdb60d36086c9c11c5\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and is rewritten by
        // the next createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `staff_profile`");
        _db.execSQL("DROP TABLE IF EXISTS `application_meta`");
        _db.execSQL("DROP TABLE IF EXISTS `applications`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Called once the tables exist, so each registered callback sees the full schema, in
        // registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored first, then the invalidation tracker is initialised on it,
        // and only then are host callbacks told, so they run against a ready tracker.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // This is the expected layout, one entry per column. The last Column argument is the
        // primary-key position, 1 for the key and 0 otherwise, and the boolean means NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsStaffProfile = new HashMap<String, TableInfo.Column>(8);
        _columnsStaffProfile.put("mobile_phone", new TableInfo.Column("mobile_phone", "TEXT", true, 1));
        _columnsStaffProfile.put("firstname", new TableInfo.Column("firstname", "TEXT", true, 0));
        _columnsStaffProfile.put("middlename", new TableInfo.Column("middlename", "TEXT", true, 0));
        _columnsStaffProfile.put("lastname", new TableInfo.Column("lastname", "TEXT", true, 0));
        _columnsStaffProfile.put("staff_id", new TableInfo.Column("staff_id", "TEXT", true, 0));
        _columnsStaffProfile.put("branch_id", new TableInfo.Column("branch_id", "TEXT", true, 0));
        _columnsStaffProfile.put("pin_code", new TableInfo.Column("pin_code", "TEXT", true, 0));
        _columnsStaffProfile.put("partner_script_id", new TableInfo.Column("partner_script_id", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStaffProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStaffProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStaffProfile = new TableInfo("staff_profile", _columnsStaffProfile, _foreignKeysStaffProfile, _indicesStaffProfile);
        final TableInfo _existingStaffProfile = TableInfo.read(_db, "staff_profile");
        // Any difference in columns, types, nullability or keys from the table as read from the
        // file aborts with both layouts in the message.
        if (! _infoStaffProfile.equals(_existingStaffProfile)) {
          throw new IllegalStateException("Migration didn't properly handle staff_profile(com.tallatia.mobile.supervisedjourney.models.StaffProfile).\n"
                  + " Expected:\n" + _infoStaffProfile + "\n"
                  + " Found:\n" + _existingStaffProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsApplicationMeta = new HashMap<String, TableInfo.Column>(5);
        // notNull is false here because the DDL declares INTEGER PRIMARY KEY AUTOINCREMENT without
        // NOT NULL; changing only one side makes validation fail.
        _columnsApplicationMeta.put("applicationMetaId", new TableInfo.Column("applicationMetaId", "INTEGER", false, 1));
        _columnsApplicationMeta.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsApplicationMeta.put("reference_number", new TableInfo.Column("reference_number", "TEXT", true, 0));
        _columnsApplicationMeta.put("date_modified", new TableInfo.Column("date_modified", "INTEGER", false, 0));
        _columnsApplicationMeta.put("status_id", new TableInfo.Column("status_id", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplicationMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApplicationMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApplicationMeta = new TableInfo("application_meta", _columnsApplicationMeta, _foreignKeysApplicationMeta, _indicesApplicationMeta);
        final TableInfo _existingApplicationMeta = TableInfo.read(_db, "application_meta");
        if (! _infoApplicationMeta.equals(_existingApplicationMeta)) {
          throw new IllegalStateException("Migration didn't properly handle application_meta(com.tallatia.mobile.supervisedjourney.models.ApplicationMeta).\n"
                  + " Expected:\n" + _infoApplicationMeta + "\n"
                  + " Found:\n" + _existingApplicationMeta);
        }
        final HashMap<String, TableInfo.Column> _columnsApplications = new HashMap<String, TableInfo.Column>(6);
        _columnsApplications.put("application_id", new TableInfo.Column("application_id", "TEXT", true, 1));
        _columnsApplications.put("meta_id", new TableInfo.Column("meta_id", "TEXT", true, 0));
        _columnsApplications.put("observations_data", new TableInfo.Column("observations_data", "TEXT", true, 0));
        _columnsApplications.put("staff_profile_id", new TableInfo.Column("staff_profile_id", "TEXT", true, 0));
        _columnsApplications.put("partner_script_id", new TableInfo.Column("partner_script_id", "TEXT", true, 0));
        _columnsApplications.put("steps", new TableInfo.Column("steps", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApplications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApplications = new TableInfo("applications", _columnsApplications, _foreignKeysApplications, _indicesApplications);
        final TableInfo _existingApplications = TableInfo.read(_db, "applications");
        if (! _infoApplications.equals(_existingApplications)) {
          throw new IllegalStateException("Migration didn't properly handle applications(com.tallatia.mobile.supervisedjourney.models.Applications).\n"
                  + " Expected:\n" + _infoApplications + "\n"
                  + " Found:\n" + _existingApplications);
        }
      }
    }, "f9fa6167eb936cbdb60d36086c9c11c5", "7112459cfe025c86b8f31bd07eeeb225");
    // The callback is wired into the helper configuration under the configured database name, and
    // the factory from DatabaseConfiguration decides which SQLite helper is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These are the three tables that observers can watch, and writes to them notify the queries
    // that depend on them.
    return new InvalidationTracker(this, "staff_profile","application_meta","applications");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together; if one fails, the transaction ends without success and
      // none of them take effect.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `staff_profile`");
      _db.execSQL("DELETE FROM `application_meta`");
      _db.execSQL("DELETE FROM `applications`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, even after a failed delete. A full WAL checkpoint moves logged pages into
      // the main file so that VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller's outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ApplicationsDao applicationsDao() {
    // Double-checked: the unlocked read is the fast path, and the second null check inside the
    // lock keeps two racing threads from building two DAOs.
    if (_applicationsDao != null) {
      return _applicationsDao;
    } else {
      synchronized(this) {
        if(_applicationsDao == null) {
          _applicationsDao = new ApplicationsDao_SupervisedJourneyDatabase_Impl(this);
        }
        return _applicationsDao;
      }
    }
  }

  @Override
  public ApplicationMetaDao applicationMetaDao() {
    // Same once-only creation as applicationsDao, for the application meta DAO.
    if (_applicationMetaDao != null) {
      return _applicationMetaDao;
    } else {
      synchronized(this) {
        if(_applicationMetaDao == null) {
          _applicationMetaDao = new ApplicationMetaDao_SupervisedJourneyDatabase_Impl(this);
        }
        return _applicationMetaDao;
      }
    }
  }

  @Override
  public StaffProfileDao staffProfileDao() {
    if (_staffProfileDao != null) {
      return _staffProfileDao;
    } else {
      synchronized(this) {
        if(_staffProfileDao == null) {
          _staffProfileDao = new StaffProfileDao_SupervisedJourneyDatabase_Impl(this);
        }
        return _staffProfileDao;
      }
    }
  }
}
