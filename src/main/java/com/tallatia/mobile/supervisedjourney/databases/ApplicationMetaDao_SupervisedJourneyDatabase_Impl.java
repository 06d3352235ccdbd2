/*
 * Implements ApplicationMetaDao with Room, reading and writing the application_meta table and
 * updating rows of staff_profile. The constructor builds every insert, delete, update and shared
 * statement once against the single RoomDatabase, and each write method then runs its statement
 * inside a transaction that is always ended in a finally block. Each read method binds its
 * argument into a RoomSQLiteQuery right away and returns a LiveData whose compute() registers a
 * weak invalidation observer on its first run, then runs the query again whenever the watched
 * table changes. Status moves are written as SQL literals: 'finished' rows become 'complete' and
 * 'abandoned' rows become 'incomplete'. Those two target values together make up the history set
 * that is listed and deleted.
 */
package com.tallatia.mobile.supervisedjourney.databases;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tallatia.mobile.supervisedjourney.models.ApplicationMeta;
import com.tallatia.mobile.supervisedjourney.models.StaffProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The adapter fields are declared with raw types while the instances are parameterized subclasses,
 * so calls such as insert(applicationMeta) are unchecked; the suppression silences those warnings
 * for the whole class.
 */
@SuppressWarnings("unchecked")
public class ApplicationMetaDao_SupervisedJourneyDatabase_Impl implements ApplicationMetaDao {
  /**
   * Shared by every adapter, statement and query below; transactions, cursors and the invalidation
   * tracker all come from this one instance, so it must be the database that owns both tables.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting an ApplicationMeta whose applicationMetaId already exists
   * overwrites that row instead of failing on the key conflict.
   */
  private final EntityInsertionAdapter __insertionAdapterOfApplicationMeta;

  /**
   * Matches rows on applicationMetaId alone; the other fields of the passed object play no part in
   * which row is removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfApplicationMeta;

  /**
   * Writes staff_profile rows even though the rest of this DAO works on application_meta; the row
   * to change is found by mobile_phone.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStaffProfile;

  /**
   * Each SharedSQLiteStatement compiles its SQL once and hands out the same statement through
   * acquire() and release(), so callers must release it before another acquire can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateApplicationMetaStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryItems;

  private final SharedSQLiteStatement __preparedStmtOfDeleteInProgressItems;

  private final SharedSQLiteStatement __preparedStmtOfTagItemAsComplete;

  private final SharedSQLiteStatement __preparedStmtOfTagItemAsIncomplete;

  private final SharedSQLiteStatement __preparedStmtOfUpdateApplicationMetaStatusId;

  /**
   * Wires each adapter and shared statement to the given database; nothing here touches the
   * database until a DAO method runs.
   */
  public ApplicationMetaDao_SupervisedJourneyDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplicationMeta = new EntityInsertionAdapter<ApplicationMeta>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the meaning of bind indexes 1 to 5 in bind() below; reordering
        // columns here requires the same reordering there.
        return "INSERT OR REPLACE INTO `application_meta`(`applicationMetaId`,`name`,`reference_number`,`date_modified`,`status_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationMeta value) {
        // Every field is a boxed or reference type, so each one is checked for null and bound as
        // SQL NULL; binding it straight through bindLong would throw on unboxing.
        if (value.getApplicationMetaId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getApplicationMetaId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getReferenceNumber() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getReferenceNumber());
        }
        if (value.getDateModified() == null) {
          stmt.bindNull(4);
        } else {
          // date_modified is stored as a plain integer, and every read query below sorts on it in
          // descending order, so larger values come first.
          stmt.bindLong(4, value.getDateModified());
        }
        if (value.getStatusId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStatusId());
        }
      }
    };
    this.__deletionAdapterOfApplicationMeta = new EntityDeletionOrUpdateAdapter<ApplicationMeta>(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and since `applicationMetaId = NULL` is never true in SQL, such a
        // call deletes no row.
        return "DELETE FROM `application_meta` WHERE `applicationMetaId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationMeta value) {
        if (value.getApplicationMetaId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getApplicationMetaId());
        }
      }
    };
    this.__updateAdapterOfStaffProfile = new EntityDeletionOrUpdateAdapter<StaffProfile>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement and rolls back its changes if a constraint is
        // broken. mobile_phone appears both in SET (index 1) and in WHERE (index 9), so the row
        // changed is the one whose phone equals the object's, and the phone itself is rewritten
        // with the same value.
        return "UPDATE OR ABORT `staff_profile` SET `mobile_phone` = ?,`firstname` = ?,`middlename` = ?,`lastname` = ?,`staff_id` = ?,`branch_id` = ?,`pin_code` = ?,`partner_script_id` = ? WHERE `mobile_phone` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StaffProfile value) {
        if (value.getMobilePhone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMobilePhone());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFirstName());
        }
        if (value.getMiddleName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMiddleName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLastName());
        }
        if (value.getStaffId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getStaffId());
        }
        if (value.getBranchId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBranchId());
        }
        if (value.getPinCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPinCode());
        }
        if (value.getPartnerScriptId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getPartnerScriptId());
        }
        // Index 9 fills the WHERE clause, so this second bind of the same phone value selects the
        // target row.
        if (value.getMobilePhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMobilePhone());
        }
      }
    };
    this.__preparedStmtOfUpdateApplicationMetaStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on reference_number, so every row sharing that reference gets the new status,
        // not only the newest one.
        final String _query = "UPDATE application_meta SET status_id = ? WHERE reference_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes exactly the rows that getAllApplicationMetaHistory lists, because both use the
        // same pair of status values.
        final String _query = "DELETE FROM application_meta WHERE (status_id = 'complete' OR status_id = 'incomplete')";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInProgressItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The trailing space in the literal has no effect on the SQL; only rows with exactly
        // 'in_progress' are removed, so other statuses survive.
        final String _query = "DELETE FROM application_meta WHERE status_id = 'in_progress' ";
        return _query;
      }
    };
    this.__preparedStmtOfTagItemAsComplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // For example, a row with status 'finished' becomes 'complete'. It then drops out of
        // getAllApplicationMetaFinishedAndAbandoned and enters the history list, where
        // deleteHistoryItems can remove it.
        final String _query = "UPDATE application_meta SET status_id = 'complete' WHERE status_id = 'finished' ";
        return _query;
      }
    };
    this.__preparedStmtOfTagItemAsIncomplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Mirrors tagItemAsComplete: 'abandoned' rows become 'incomplete', which moves them into
        // the history set as well.
        final String _query = "UPDATE application_meta SET status_id = 'incomplete' WHERE status_id = 'abandoned' ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateApplicationMetaStatusId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The new value fills the first placeholder and the old value the second, which is the
        // reverse of the order the Java method takes them in.
        final String _query = "UPDATE application_meta SET status_id = ? WHERE status_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertApplicationMeta(ApplicationMeta applicationMeta) {
    // setTransactionSuccessful is reached only if the insert does not throw; endTransaction in
    // finally then commits, or rolls back when the flag was never set.
    __db.beginTransaction();
    try {
      __insertionAdapterOfApplicationMeta.insert(applicationMeta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteApplicationMeta(ApplicationMeta applicationMeta) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is discarded here, so deleting an absent
      // row is silent.
      __deletionAdapterOfApplicationMeta.handle(applicationMeta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      // If no staff_profile row has this mobile_phone, zero rows change and no error is raised.
      __updateAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateApplicationMetaStatus(String statusId, String referenceNumber) {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it goes back for reuse even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateApplicationMetaStatus.acquire();
    __db.beginTransaction();
    try {
      // A null statusId sets status_id to NULL; a null referenceNumber makes the WHERE test `=
      // NULL`, which matches no row.
      if (statusId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, statusId);
      }
      if (referenceNumber == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, referenceNumber);
      }
      // The count of changed rows returned here is dropped; the caller cannot tell whether any
      // reference matched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateApplicationMetaStatus.release(_stmt);
    }
  }

  @Override
  public void deleteHistoryItems() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryItems.acquire();
    __db.beginTransaction();
    try {
      // Takes no arguments, so the shared statement runs as compiled; every observer of
      // application_meta is invalidated by the change.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHistoryItems.release(_stmt);
    }
  }

  @Override
  public void deleteInProgressItems() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInProgressItems.acquire();
    __db.beginTransaction();
    try {
      // Same pattern as deleteHistoryItems, but removes only the in_progress rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInProgressItems.release(_stmt);
    }
  }

  @Override
  public void tagItemAsComplete() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTagItemAsComplete.acquire();
    __db.beginTransaction();
    try {
      // Rewrites every 'finished' row in one statement; running it twice is harmless because no
      // 'finished' rows remain after the first call.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTagItemAsComplete.release(_stmt);
    }
  }

  @Override
  public void tagItemAsIncomplete() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTagItemAsIncomplete.acquire();
    __db.beginTransaction();
    try {
      // Like tagItemAsComplete, this can be repeated without effect once no 'abandoned' rows are
      // left.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTagItemAsIncomplete.release(_stmt);
    }
  }

  @Override
  public void updateApplicationMetaStatusId(String oldStatusId, String newStatusId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateApplicationMetaStatusId.acquire();
    __db.beginTransaction();
    try {
      // newStatusId is bound first because index 1 is the SET value in the shared SQL.
      if (newStatusId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, newStatusId);
      }
      if (oldStatusId == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, oldStatusId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateApplicationMetaStatusId.release(_stmt);
    }
  }

  @Override
  public LiveData<List<StaffProfile>> findStaffProfileWithMobileNumber(String mobileNumber) {
    // LIKE treats % and _ in the argument as wildcards and, in SQLite by default, ignores ASCII
    // case, so a number without wildcards acts as an exact match; a null argument matches nothing.
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone LIKE ?";
    // The query is taken from Room's pool with one argument slot and kept for the life of the
    // returned LiveData; finalize() below gives it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mobileNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobileNumber);
    }
    // compute() runs when the LiveData becomes active and again each time it is invalidated, and
    // its return value is posted to observers.
    return new ComputableLiveData<List<StaffProfile>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<StaffProfile> compute() {
        // The observer is created once per LiveData, on the first compute, and kept in this field.
        // The tracker holds it only weakly, so this field is what keeps it alive while the
        // LiveData exists.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("staff_profile") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to staff_profile marks the data stale, which makes compute() run the
              // query again and emit a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Reads run outside any transaction; the cursor is closed in finally, so an exception
        // while mapping rows still frees it.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws
          // IllegalArgumentException if the table lacks a column.
          final int _cursorIndexOfMobilePhone = _cursor.getColumnIndexOrThrow("mobile_phone");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstname");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middlename");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastname");
          final int _cursorIndexOfStaffId = _cursor.getColumnIndexOrThrow("staff_id");
          final int _cursorIndexOfBranchId = _cursor.getColumnIndexOrThrow("branch_id");
          final int _cursorIndexOfPinCode = _cursor.getColumnIndexOrThrow("pin_code");
          final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
          // The list is presized to the row count; an empty table yields an empty list, not null.
          final List<StaffProfile> _result = new ArrayList<StaffProfile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StaffProfile _item;
            _item = new StaffProfile();
            final String _tmpMobilePhone;
            // getString returns null for NULL columns, so text fields need no separate isNull
            // check.
            _tmpMobilePhone = _cursor.getString(_cursorIndexOfMobilePhone);
            _item.setMobilePhone(_tmpMobilePhone);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            _item.setFirstName(_tmpFirstName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            _item.setMiddleName(_tmpMiddleName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            _item.setLastName(_tmpLastName);
            final String _tmpStaffId;
            _tmpStaffId = _cursor.getString(_cursorIndexOfStaffId);
            _item.setStaffId(_tmpStaffId);
            final String _tmpBranchId;
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId);
            _item.setBranchId(_tmpBranchId);
            final String _tmpPinCode;
            _tmpPinCode = _cursor.getString(_cursorIndexOfPinCode);
            _item.setPinCode(_tmpPinCode);
            final String _tmpPartnerScriptId;
            _tmpPartnerScriptId = _cursor.getString(_cursorIndexOfPartnerScriptId);
            _item.setPartnerScriptId(_tmpPartnerScriptId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs only when the LiveData object is garbage collected, returning the bound query to
      // Room's pool.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ApplicationMeta>> getAll() {
    // In SQLite, NULL sorts below any value, so rows with no date_modified come last in this
    // descending order.
    final String _sql = "SELECT * FROM application_meta ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each run opens a new cursor on the same prebuilt query; with no arguments there is
        // nothing to bind.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfApplicationMetaId = _cursor.getColumnIndexOrThrow("applicationMetaId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfReferenceNumber = _cursor.getColumnIndexOrThrow("reference_number");
          final int _cursorIndexOfDateModified = _cursor.getColumnIndexOrThrow("date_modified");
          final int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("status_id");
          final List<ApplicationMeta> _result = new ArrayList<ApplicationMeta>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ApplicationMeta _item;
            _item = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            // getInt would return 0 for a NULL column, so isNull is checked first to keep a
            // missing id distinct from id 0.
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
            _item.setApplicationMetaId(_tmpApplicationMetaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpReferenceNumber;
            _tmpReferenceNumber = _cursor.getString(_cursorIndexOfReferenceNumber);
            _item.setReferenceNumber(_tmpReferenceNumber);
            final Long _tmpDateModified;
            // Same guard for the date: without it a NULL date_modified would read back as 0 rather
            // than null.
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmpDateModified = null;
            } else {
              _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _item.setDateModified(_tmpDateModified);
            final String _tmpStatusId;
            _tmpStatusId = _cursor.getString(_cursorIndexOfStatusId);
            _item.setStatusId(_tmpStatusId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaWithStatusId(String statusId) {
    // Matching uses LIKE, so for example "in%" returns both 'in_progress' and 'incomplete' rows,
    // and the underscore in 'in_progress' is itself a one-character wildcard.
    final String _sql = "SELECT * FROM application_meta WHERE status_id LIKE ? ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (statusId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, statusId);
    }
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          // Watches application_meta only, so every insert, delete and status change made by this
          // DAO triggers a new run.
          _observer = new InvalidationTracker.Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfApplicationMetaId = _cursor.getColumnIndexOrThrow("applicationMetaId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfReferenceNumber = _cursor.getColumnIndexOrThrow("reference_number");
          final int _cursorIndexOfDateModified = _cursor.getColumnIndexOrThrow("date_modified");
          final int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("status_id");
          final List<ApplicationMeta> _result = new ArrayList<ApplicationMeta>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ApplicationMeta _item;
            _item = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
            _item.setApplicationMetaId(_tmpApplicationMetaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpReferenceNumber;
            _tmpReferenceNumber = _cursor.getString(_cursorIndexOfReferenceNumber);
            _item.setReferenceNumber(_tmpReferenceNumber);
            final Long _tmpDateModified;
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmpDateModified = null;
            } else {
              _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _item.setDateModified(_tmpDateModified);
            final String _tmpStatusId;
            _tmpStatusId = _cursor.getString(_cursorIndexOfStatusId);
            _item.setStatusId(_tmpStatusId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaHistory() {
    // The same two statuses as deleteHistoryItems, so the list this returns is exactly what that
    // method would delete.
    final String _sql = "SELECT * FROM application_meta WHERE ( status_id = 'complete' OR status_id = 'incomplete' ) ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfApplicationMetaId = _cursor.getColumnIndexOrThrow("applicationMetaId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfReferenceNumber = _cursor.getColumnIndexOrThrow("reference_number");
          final int _cursorIndexOfDateModified = _cursor.getColumnIndexOrThrow("date_modified");
          final int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("status_id");
          final List<ApplicationMeta> _result = new ArrayList<ApplicationMeta>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ApplicationMeta _item;
            _item = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
            _item.setApplicationMetaId(_tmpApplicationMetaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpReferenceNumber;
            _tmpReferenceNumber = _cursor.getString(_cursorIndexOfReferenceNumber);
            _item.setReferenceNumber(_tmpReferenceNumber);
            final Long _tmpDateModified;
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmpDateModified = null;
            } else {
              _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _item.setDateModified(_tmpDateModified);
            final String _tmpStatusId;
            _tmpStatusId = _cursor.getString(_cursorIndexOfStatusId);
            _item.setStatusId(_tmpStatusId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<ApplicationMeta> findApplicationMetaByApplicationId(String applicationId) {
    // INSERT OR REPLACE only replaces rows on an id conflict, so several rows can share a
    // reference_number; LIMIT 1 after the descending sort picks the most recently modified one.
    final String _sql = "SELECT * FROM application_meta WHERE reference_number LIKE ? ORDER BY date_modified DESC LIMIT 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (applicationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, applicationId);
    }
    return new ComputableLiveData<ApplicationMeta>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected ApplicationMeta compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfApplicationMetaId = _cursor.getColumnIndexOrThrow("applicationMetaId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfReferenceNumber = _cursor.getColumnIndexOrThrow("reference_number");
          final int _cursorIndexOfDateModified = _cursor.getColumnIndexOrThrow("date_modified");
          final int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("status_id");
          final ApplicationMeta _result;
          // An empty result leaves _result null, so observers receive null rather than an
          // exception when no reference matches.
          if(_cursor.moveToFirst()) {
            _result = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
            // Field mapping matches the list queries, but only the first cursor row is read.
            _result.setApplicationMetaId(_tmpApplicationMetaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
            final String _tmpReferenceNumber;
            _tmpReferenceNumber = _cursor.getString(_cursorIndexOfReferenceNumber);
            _result.setReferenceNumber(_tmpReferenceNumber);
            final Long _tmpDateModified;
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmpDateModified = null;
            } else {
              _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _result.setDateModified(_tmpDateModified);
            final String _tmpStatusId;
            _tmpStatusId = _cursor.getString(_cursorIndexOfStatusId);
            _result.setStatusId(_tmpStatusId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaFinishedAndAbandoned() {
    // Lists exactly the rows that tagItemAsComplete and tagItemAsIncomplete will move into the
    // history set.
    final String _sql = "SELECT * FROM application_meta WHERE ( status_id = 'abandoned' OR status_id = 'finished' ) ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Each returned LiveData registers its own observer; there is no sharing between calls
          // to this method.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfApplicationMetaId = _cursor.getColumnIndexOrThrow("applicationMetaId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfReferenceNumber = _cursor.getColumnIndexOrThrow("reference_number");
          final int _cursorIndexOfDateModified = _cursor.getColumnIndexOrThrow("date_modified");
          final int _cursorIndexOfStatusId = _cursor.getColumnIndexOrThrow("status_id");
          final List<ApplicationMeta> _result = new ArrayList<ApplicationMeta>(_cursor.getCount());
          // moveToNext starts before the first row, so every row in sorted order is visited once.
          while(_cursor.moveToNext()) {
            final ApplicationMeta _item;
            _item = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
            _item.setApplicationMetaId(_tmpApplicationMetaId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpReferenceNumber;
            _tmpReferenceNumber = _cursor.getString(_cursorIndexOfReferenceNumber);
            _item.setReferenceNumber(_tmpReferenceNumber);
            final Long _tmpDateModified;
            if (_cursor.isNull(_cursorIndexOfDateModified)) {
              _tmpDateModified = null;
            } else {
              _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            }
            _item.setDateModified(_tmpDateModified);
            final String _tmpStatusId;
            _tmpStatusId = _cursor.getString(_cursorIndexOfStatusId);
            _item.setStatusId(_tmpStatusId);
            _result.add(_item);
          }
          // Returned even when empty; observers then see an empty list once no finished or
          // abandoned rows remain.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in the other queries, the pooled statement is released only through garbage
        // collection of this LiveData.
        _statement.release();
      }
    }.getLiveData();
  }
}
