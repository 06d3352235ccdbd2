/*
 * Implements ApplicationMetaDao on a Room database, reading and writing the application_meta table
 * and updating and reading staff_profile. Each write runs in its own transaction, either through
 * an entity adapter that binds a whole model object or through a shared prepared statement for
 * fixed status changes and bulk deletes. Each read returns LiveData built on ComputableLiveData:
 * the query and its argument are fixed when the method is called, then rerun whenever Room reports
 * a change to the observed table, and every cursor row is mapped into a new model object. Status
 * strings form a cycle: rows marked 'finished' or 'abandoned' are retagged 'complete' or
 * 'incomplete' by the tag methods, and the history query and deleteHistoryItems then select those
 * rows, while 'in_progress' rows are removed separately.
 */
package com.tallatia.mobile.supervisedjourney.databases;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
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
 * Every adapter and shared statement is created against the one RoomDatabase passed to the
 * constructor. Apart from those statements, an instance holds no mutable state, so the same DAO
 * serves all callers of that database.
 */
@SuppressWarnings("unchecked")
public class ApplicationMetaDao_SupervisedJourneyBackupDatabase_Impl implements ApplicationMetaDao {
  /**
   * Used for transactions, cursor queries and the invalidation tracker. Every adapter and
   * statement below is bound to it.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole ApplicationMeta. Because of OR REPLACE, a row that conflicts with an existing
   * row on a unique key replaces that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfApplicationMeta;

  /**
   * Deletes by applicationMetaId alone. Every other field of the object passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfApplicationMeta;

  /**
   * Rewrites a staff_profile row, using the mobile phone as the key.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStaffProfile;

  /**
   * A SharedSQLiteStatement keeps one compiled statement and hands it out through acquire. Each
   * caller below must release it, which lets the next call reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateApplicationMetaStatus;

  /**
   * Removes rows in the two history states. This is the same set that getAllApplicationMetaHistory
   * reads.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteHistoryItems;

  /**
   * Clears only 'in_progress' rows. Rows that are finished, abandoned, complete or incomplete are
   * kept.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteInProgressItems;

  /**
   * Retags rows from 'finished' to 'complete'.
   */
  private final SharedSQLiteStatement __preparedStmtOfTagItemAsComplete;

  /**
   * Retags rows from 'abandoned' to 'incomplete'.
   */
  private final SharedSQLiteStatement __preparedStmtOfTagItemAsIncomplete;

  /**
   * General status rename: the caller supplies both the old value and the new value.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateApplicationMetaStatusId;

  /**
   * Builds every adapter and statement up front. createQuery only supplies the SQL text; Room
   * compiles the statement when it is first used.
   */
  public ApplicationMetaDao_SupervisedJourneyBackupDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplicationMeta = new EntityInsertionAdapter<ApplicationMeta>(__db) {
      @Override
      public String createQuery() {
        // The column order fixes the placeholder indexes used in bind: 1 id, 2 name, 3 reference
        // number, 4 date modified, 5 status.
        return "INSERT OR REPLACE INTO `application_meta`(`applicationMetaId`,`name`,`reference_number`,`date_modified`,`status_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationMeta value) {
        // The getters are boxed and may return null. Binding SQL NULL here avoids unboxing,
        // because passing a null Integer or Long to bindLong would throw a NullPointerException.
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
          // The same long value is what the read queries sort on with ORDER BY date_modified DESC.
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
        return "DELETE FROM `application_meta` WHERE `applicationMetaId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ApplicationMeta value) {
        // A null id binds NULL, and `= NULL` is never true in SQL, so the delete then removes
        // nothing.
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
        // The phone is bound twice: as the SET value at index 1 and as the WHERE key at index 9,
        // both from getMobilePhone. The update therefore rewrites every other column of the row
        // whose phone matches and can never move a profile to a new number. With OR ABORT, a
        // constraint violation makes the statement fail with an exception.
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
        // Index 9 is the WHERE key. A null phone matches no row, so nothing is updated.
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
        // Index 1 is the new status and index 2 is the reference number. Every row carrying that
        // reference number is updated, not just the newest one.
        String _query = "UPDATE application_meta SET status_id = ? WHERE reference_number = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHistoryItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the rows that tagItemAsComplete and tagItemAsIncomplete produced. Finished and
        // abandoned rows that have not been retagged stay in the table.
        String _query = "DELETE FROM application_meta WHERE (status_id = 'complete' OR status_id = 'incomplete')";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInProgressItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM application_meta WHERE status_id = 'in_progress' ";
        return _query;
      }
    };
    this.__preparedStmtOfTagItemAsComplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example: a row with status 'finished' becomes 'complete'. It leaves
        // getAllApplicationMetaFinishedAndAbandoned and shows up in getAllApplicationMetaHistory.
        String _query = "UPDATE application_meta SET status_id = 'complete' WHERE status_id = 'finished' ";
        return _query;
      }
    };
    this.__preparedStmtOfTagItemAsIncomplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example: a row with status 'abandoned' becomes 'incomplete', which moves it into the
        // history set in the same way.
        String _query = "UPDATE application_meta SET status_id = 'incomplete' WHERE status_id = 'abandoned' ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateApplicationMetaStatusId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The SET placeholder comes first, so updateApplicationMetaStatusId binds newStatusId at
        // index 1 and currentStatusId at index 2, the reverse of its parameter order.
        String _query = "UPDATE application_meta SET status_id = ? WHERE status_id = ?";
        return _query;
      }
    };
  }

  /**
   * If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
   * back. Once the transaction ends, Room's invalidation tracker can see the change and rerun the
   * application_meta LiveData queries below.
   */
  @Override
  public void insertApplicationMeta(final ApplicationMeta applicationMeta) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfApplicationMeta.insert(applicationMeta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteApplicationMeta(final ApplicationMeta applicationMeta) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, but that count is dropped, so deleting a
      // missing row is silent.
      __deletionAdapterOfApplicationMeta.handle(applicationMeta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Follows the same transaction pattern as the insert. A failure inside the update, including the
   * OR ABORT case, rolls it back and propagates the exception.
   */
  @Override
  public void updateStaffProfile(final StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      __updateAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateApplicationMetaStatus(String status, String referenceNumber) {
    // The statement is acquired before the transaction and released after endTransaction, inside
    // finally. It therefore goes back for reuse even when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateApplicationMetaStatus.acquire();
    __db.beginTransaction();
    try {
      // Binding happens on every call, which overwrites the previous caller's arguments on the
      // shared statement.
      int _argIndex = 1;
      if (status == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, status);
      }
      // A null reference number binds NULL, which matches no row, so no status changes.
      _argIndex = 2;
      if (referenceNumber == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, referenceNumber);
      }
      // The affected-row count is discarded, so zero matches cannot be told apart from success.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateApplicationMetaStatus.release(_stmt);
    }
  }

  /**
   * Takes no arguments, so it only executes the fixed delete inside a transaction and returns the
   * statement.
   */
  @Override
  public void deleteHistoryItems() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistoryItems.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHistoryItems.release(_stmt);
    }
  }

  /**
   * Same pattern as deleteHistoryItems, applied to in-progress rows.
   */
  @Override
  public void deleteInProgressItems() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInProgressItems.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteInProgressItems.release(_stmt);
    }
  }

  /**
   * Takes no arguments. Calling it when no rows are 'finished' changes nothing.
   */
  @Override
  public void tagItemAsComplete() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTagItemAsComplete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTagItemAsComplete.release(_stmt);
    }
  }

  /**
   * Works like tagItemAsComplete, but for abandoned rows.
   */
  @Override
  public void tagItemAsIncomplete() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTagItemAsIncomplete.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTagItemAsIncomplete.release(_stmt);
    }
  }

  /**
   * Example: ("finished", "complete") has the same effect as tagItemAsComplete. Passing the
   * arguments swapped would instead rename complete rows back to finished.
   */
  @Override
  public void updateApplicationMetaStatusId(String currentStatusId, String newStatusId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateApplicationMetaStatusId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (newStatusId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newStatusId);
      }
      _argIndex = 2;
      // A null currentStatusId matches nothing. A null newStatusId sets status_id to NULL, which
      // removes those rows from every status-filtered query while getAll still returns them.
      if (currentStatusId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, currentStatusId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateApplicationMetaStatusId.release(_stmt);
    }
  }

  /**
   * Uses LIKE, so the argument acts as a pattern: % and _ are wildcards, and SQLite compares ASCII
   * letters without regard to case. A number with no wildcards matches exactly that value. The
   * argument is bound once here and stays fixed for the life of the returned LiveData.
   */
  @Override
  public LiveData<List<StaffProfile>> findStaffProfileWithMobileNumber(String mobileNumber) {
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone LIKE ?";
    // Takes a pooled query object with one argument slot. It is held until finalize below releases
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mobileNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobileNumber);
    }
    // compute runs when the LiveData has an active observer and again after each invalidate call.
    return new ComputableLiveData<List<StaffProfile>>() {
      private Observer _observer;

      @Override
      protected List<StaffProfile> compute() {
        // The observer is created and registered only on the first compute. Because it is
        // registered weakly, the tracker does not keep this LiveData alive. A change to
        // staff_profile calls invalidate, which schedules a fresh compute.
        if (_observer == null) {
          _observer = new Observer("staff_profile") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The cursor is closed in finally, so a mapping failure cannot leak it.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per compute. If a column is missing,
          // getColumnIndexOrThrow throws IllegalArgumentException instead of reading the wrong
          // data.
          final int _cursorIndexOfMobilePhone = _cursor.getColumnIndexOrThrow("mobile_phone");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstname");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middlename");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastname");
          final int _cursorIndexOfStaffId = _cursor.getColumnIndexOrThrow("staff_id");
          final int _cursorIndexOfBranchId = _cursor.getColumnIndexOrThrow("branch_id");
          final int _cursorIndexOfPinCode = _cursor.getColumnIndexOrThrow("pin_code");
          final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
          // The list is sized to the row count. With no matches it is empty, never null.
          final List<StaffProfile> _result = new ArrayList<StaffProfile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final StaffProfile _item;
            _item = new StaffProfile();
            final String _tmpMobilePhone;
            // getString returns null for a NULL column, so String fields need no separate isNull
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

      // Returns the pooled query only when this object is garbage collected. Until then, each
      // returned LiveData holds on to its query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Returns newest first. A NULL date_modified sorts last here, because SQLite orders NULL below
   * every value.
   */
  @Override
  public LiveData<List<ApplicationMeta>> getAll() {
    final String _sql = "SELECT * FROM application_meta ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          // Watches application_meta, so every insert, delete, status update or tag call in this
          // DAO triggers a rerun.
          _observer = new Observer("application_meta") {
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
            // The isNull check is needed because getInt returns 0 for NULL. Without it, a missing
            // id would come back as 0 instead of null.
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
            // The same reasoning applies here: a NULL date stays null instead of becoming 0
            // through getLong.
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

  /**
   * The status is matched with LIKE. 'complete' matches only complete rows, while '%complete'
   * would also match 'incomplete', and a null argument returns an empty list.
   */
  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaWithStatusId(String statusId) {
    final String _sql = "SELECT * FROM application_meta WHERE status_id LIKE ? ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (statusId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, statusId);
    }
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new Observer("application_meta") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs outside any transaction, so each compute sees whatever state the database was in at
        // that moment.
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

  /**
   * Reads exactly the rows that deleteHistoryItems removes, so this list becomes empty after that
   * call.
   */
  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaHistory() {
    final String _sql = "SELECT * FROM application_meta WHERE ( status_id = 'complete' OR status_id = 'incomplete' ) ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new Observer("application_meta") {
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

  /**
   * The argument is matched against reference_number, not the applicationMetaId column. When
   * several rows share that value, the newest by date_modified wins through ORDER BY with LIMIT 1.
   */
  @Override
  public LiveData<ApplicationMeta> findApplicationMetaByApplicationId(String applicationId) {
    final String _sql = "SELECT * FROM application_meta WHERE reference_number LIKE ? ORDER BY date_modified DESC LIMIT 1 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (applicationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, applicationId);
    }
    return new ComputableLiveData<ApplicationMeta>() {
      private Observer _observer;

      @Override
      protected ApplicationMeta compute() {
        if (_observer == null) {
          _observer = new Observer("application_meta") {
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
          // If no row matches, moveToFirst is false, the result is null, and observers receive a
          // null value instead of an exception.
          if(_cursor.moveToFirst()) {
            _result = new ApplicationMeta();
            final Integer _tmpApplicationMetaId;
            if (_cursor.isNull(_cursorIndexOfApplicationMetaId)) {
              _tmpApplicationMetaId = null;
            } else {
              _tmpApplicationMetaId = _cursor.getInt(_cursorIndexOfApplicationMetaId);
            }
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

      // Each returned LiveData keeps its own query object until it is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Lists rows that the tag methods have not yet moved into history. After tagItemAsComplete and
   * tagItemAsIncomplete have both run, this list is empty.
   */
  @Override
  public LiveData<List<ApplicationMeta>> getAllApplicationMetaFinishedAndAbandoned() {
    // The order is newest first, matching the other list queries.
    final String _sql = "SELECT * FROM application_meta WHERE ( status_id = 'abandoned' OR status_id = 'finished' ) ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ApplicationMeta>>() {
      private Observer _observer;

      @Override
      protected List<ApplicationMeta> compute() {
        if (_observer == null) {
          _observer = new Observer("application_meta") {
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
}
