/*
 * Implements StaffProfileDao on a RoomDatabase and maps StaffProfile objects to rows of the
 * staff_profile table keyed by mobile_phone. The constructor builds one adapter or shared
 * statement per write operation. Each holds its SQL and, for whole entities, the binding of
 * getters to numbered placeholders. The write methods then run these inside a transaction on the
 * shared database. Reads bind a one-off RoomSQLiteQuery, copy the first cursor row column by
 * column into a new StaffProfile, and yield null when nothing matches.
 * findStaffProfileWithMobileNumber wraps that read in LiveData that runs again whenever
 * staff_profile is invalidated by a write.
 */
package com.tallatia.mobile.supervisedjourney.databases;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tallatia.mobile.supervisedjourney.models.StaffProfile;

import java.util.Set;

public class StaffProfileDao_SupervisedJourneyDatabase_Impl implements StaffProfileDao {
  /**
   * Database every statement runs against; its transactions wrap each write, and its invalidation
   * tracker drives the LiveData lookup.
   */
  private final RoomDatabase __db;

  /**
   * Upsert adapter: because of INSERT OR REPLACE, inserting a profile whose mobile_phone already
   * exists replaces that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStaffProfile;

  /**
   * Deletes by primary key, so only mobile_phone is bound and the other fields of the passed
   * profile play no part.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStaffProfile;

  /**
   * Rewrites every column of the row whose mobile_phone matches; OR ABORT makes a constraint
   * conflict fail the statement.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStaffProfile;

  /**
   * Reusable statement that clears the whole table; acquire and release let repeated calls share
   * one compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteStaffProfile;

  /**
   * Reusable statement that sets pin_code for one mobile_phone; placeholder 1 is the pin and 2 the
   * phone, the reverse of updatePin's argument order.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePin;

  public StaffProfileDao_SupervisedJourneyDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStaffProfile = new EntityInsertionAdapter<StaffProfile>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `staff_profile`(`mobile_phone`,`firstname`,`middlename`,`lastname`,`staff_id`,`branch_id`,`pin_code`,`partner_script_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Placeholders 1 to 8 follow the column list in createQuery, and a null getter binds SQL
      // NULL, so this order must stay in step with that list.
      @Override
      public void bind(SupportSQLiteStatement stmt,
          StaffProfile value) {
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
      }
    };
    this.__deletionAdapterOfStaffProfile = new EntityDeletionOrUpdateAdapter<StaffProfile>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `staff_profile` WHERE `mobile_phone` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          StaffProfile value) {
        if (value.getMobilePhone() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMobilePhone());
        }
      }
    };
    this.__updateAdapterOfStaffProfile = new EntityDeletionOrUpdateAdapter<StaffProfile>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `staff_profile` SET `mobile_phone` = ?,`firstname` = ?,`middlename` = ?,`lastname` = ?,`staff_id` = ?,`branch_id` = ?,`pin_code` = ?,`partner_script_id` = ? WHERE `mobile_phone` = ?";
      }

      // Binds the same eight values as the insert, then the object's mobile_phone again at 9 for
      // the WHERE clause. Because key and filter come from one getter, the row changed is the one
      // matching the object's current phone, and an object with no matching row updates nothing.
      @Override
      public void bind(SupportSQLiteStatement stmt,
          StaffProfile value) {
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
        if (value.getMobilePhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMobilePhone());
        }
      }
    };
    // DELETE with no WHERE clause removes every staff profile.
    this.__preparedStmtOfDeleteStaffProfile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM staff_profile";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE staff_profile SET pin_code = ? WHERE mobile_phone = ?";
        return _query;
      }
    };
  }

  /**
   * setTransactionSuccessful is reached only if insert returns normally, so an exception makes
   * endTransaction roll the insert back.
   */
  @Override
  public void insertStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStaffProfile.insert(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle returns the number of rows deleted, which is dropped here; a profile whose phone
   * matches no row is a silent no-op.
   */
  @Override
  public void deleteStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * As with delete, the affected-row count is discarded, so updating a profile that is not stored
   * changes nothing and reports nothing.
   */
  @Override
  public void updateStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      __updateAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The shared statement is released in finally after the transaction ends, so it goes back for
   * reuse even when execution throws.
   */
  @Override
  public void deleteStaffProfile() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStaffProfile.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStaffProfile.release(_stmt);
    }
  }

  /**
   * pinCode goes to placeholder 1 and mobilePhone to 2, matching the SQL's SET-then-WHERE order;
   * for example updatePin("0700", "1234") runs SET pin_code = '1234' WHERE mobile_phone = '0700'.
   * An unknown phone changes no row and nothing is reported.
   */
  @Override
  public void updatePin(String mobilePhone, String pinCode) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePin.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (pinCode == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, pinCode);
      }
      _argIndex = 2;
      if (mobilePhone == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, mobilePhone);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePin.release(_stmt);
    }
  }

  @Override
  public LiveData<StaffProfile> findStaffProfileWithMobileNumber(String mobilePhone) {
    // The statement is bound once here and reused by every recompute of the LiveData below; LIMIT
    // 1 caps the result at one row.
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mobilePhone == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobilePhone);
    }
    return new ComputableLiveData<StaffProfile>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected StaffProfile compute() {
        // The observer is registered on the first compute and reused by later ones, so at most one
        // is added per LiveData.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("staff_profile") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to staff_profile marks the LiveData stale, so compute runs again and
              // posts a fresh result.
              invalidate();
            }
          };
          // Registered weakly, so the tracker does not keep this LiveData reachable once nothing
          // else refers to it.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Indexes are looked up by name, so the mapping works with SELECT * whatever the column
          // order; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfMobilePhone = _cursor.getColumnIndexOrThrow("mobile_phone");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstname");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middlename");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastname");
          final int _cursorIndexOfStaffId = _cursor.getColumnIndexOrThrow("staff_id");
          final int _cursorIndexOfBranchId = _cursor.getColumnIndexOrThrow("branch_id");
          final int _cursorIndexOfPinCode = _cursor.getColumnIndexOrThrow("pin_code");
          final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
          final StaffProfile _result;
          // Only the first row is read; with no match the LiveData value becomes null.
          if(_cursor.moveToFirst()) {
            _result = new StaffProfile();
            final String _tmpMobilePhone;
            _tmpMobilePhone = _cursor.getString(_cursorIndexOfMobilePhone);
            _result.setMobilePhone(_tmpMobilePhone);
            final String _tmpFirstName;
            _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            _result.setFirstName(_tmpFirstName);
            final String _tmpMiddleName;
            _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
            _result.setMiddleName(_tmpMiddleName);
            final String _tmpLastName;
            _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            _result.setLastName(_tmpLastName);
            final String _tmpStaffId;
            _tmpStaffId = _cursor.getString(_cursorIndexOfStaffId);
            _result.setStaffId(_tmpStaffId);
            final String _tmpBranchId;
            _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId);
            _result.setBranchId(_tmpBranchId);
            final String _tmpPinCode;
            _tmpPinCode = _cursor.getString(_cursorIndexOfPinCode);
            _result.setPinCode(_tmpPinCode);
            final String _tmpPartnerScriptId;
            _tmpPartnerScriptId = _cursor.getString(_cursorIndexOfPartnerScriptId);
            _result.setPartnerScriptId(_tmpPartnerScriptId);
          }  else  {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released only when this object is garbage collected, because every
      // recompute needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Returns the profile only when a row matches both phone and pin, otherwise null; a null
   * argument binds NULL, and = NULL is never true in SQL, so that also gives null. It runs
   * synchronously on the calling thread.
   */
  @Override
  public StaffProfile verifyPin(String mobilePhone, String pinCode) {
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone = ? AND pin_code = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mobilePhone == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobilePhone);
    }
    _argIndex = 2;
    if (pinCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pinCode);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfMobilePhone = _cursor.getColumnIndexOrThrow("mobile_phone");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstname");
      final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middlename");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastname");
      final int _cursorIndexOfStaffId = _cursor.getColumnIndexOrThrow("staff_id");
      final int _cursorIndexOfBranchId = _cursor.getColumnIndexOrThrow("branch_id");
      final int _cursorIndexOfPinCode = _cursor.getColumnIndexOrThrow("pin_code");
      final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
      final StaffProfile _result;
      // Several rows could only come back if mobile_phone repeated; just the first is used.
      if(_cursor.moveToFirst()) {
        _result = new StaffProfile();
        final String _tmpMobilePhone;
        _tmpMobilePhone = _cursor.getString(_cursorIndexOfMobilePhone);
        _result.setMobilePhone(_tmpMobilePhone);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpMiddleName;
        _tmpMiddleName = _cursor.getString(_cursorIndexOfMiddleName);
        _result.setMiddleName(_tmpMiddleName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final String _tmpStaffId;
        _tmpStaffId = _cursor.getString(_cursorIndexOfStaffId);
        _result.setStaffId(_tmpStaffId);
        final String _tmpBranchId;
        _tmpBranchId = _cursor.getString(_cursorIndexOfBranchId);
        _result.setBranchId(_tmpBranchId);
        final String _tmpPinCode;
        _tmpPinCode = _cursor.getString(_cursorIndexOfPinCode);
        _result.setPinCode(_tmpPinCode);
        final String _tmpPartnerScriptId;
        _tmpPartnerScriptId = _cursor.getString(_cursorIndexOfPartnerScriptId);
        _result.setPartnerScriptId(_tmpPartnerScriptId);
      }  else  {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released at once here, unlike the LiveData query, because this statement serves one call
      // only.
      _statement.release();
    }
  }

  /**
   * Runs whatever query the caller supplies and returns the integer in column 0 of its first row,
   * or 0 when there is no row; a SELECT COUNT(*) passed in would return that count.
   */
  @Override
  public int deleteAllStaffProfile(SupportSQLiteQuery query) {
    final Cursor _cursor = __db.query(query);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      }  else  {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
