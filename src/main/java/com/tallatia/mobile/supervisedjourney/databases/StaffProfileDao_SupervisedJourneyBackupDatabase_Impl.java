/*
 * Stores and reads staff profile rows in the `staff_profile` SQLite table through Room, with rows
 * matched by mobile phone. The constructor builds reusable statements (insert-or-replace, delete
 * and update by mobile phone, delete of every row, and a pin update), and the write methods then
 * run them inside a transaction that commits only if the statement completes without throwing.
 * Each read binds a fresh query and maps the first cursor row into a StaffProfile, or null when
 * nothing matches. The mobile-number lookup wraps this in LiveData that recomputes whenever Room
 * reports the table changed. A further method runs a caller-supplied query and returns the first
 * integer column of its first row.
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

/**
 * Every statement here binds 1-based parameters in the same column order as its SQL text, so
 * changing a column list means changing the matching bind calls too.
 */
@SuppressWarnings("unchecked")
public class StaffProfileDao_SupervisedJourneyBackupDatabase_Impl implements StaffProfileDao {
  /**
   * The database that all adapters and queries run against; it also owns the transactions and the
   * invalidation tracker used by the LiveData lookup.
   */
  private final RoomDatabase __db;

  /**
   * Because of INSERT OR REPLACE, inserting a profile that clashes with an existing row on a
   * unique or primary key replaces that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStaffProfile;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStaffProfile;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStaffProfile;

  /**
   * SharedSQLiteStatement objects compile their SQL once and are lent out by acquire and handed
   * back by release, so each use must pair the two.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteStaffProfile;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePin;

  public StaffProfileDao_SupervisedJourneyBackupDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStaffProfile = new EntityInsertionAdapter<StaffProfile>(__db) {
      @Override
      public String createQuery() {
        // There are eight placeholders in column order, and bind fills positions 1 to 8 from the
        // getters in that same order.
        return "INSERT OR REPLACE INTO `staff_profile`(`mobile_phone`,`firstname`,`middlename`,`lastname`,`staff_id`,`branch_id`,`pin_code`,`partner_script_id`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StaffProfile value) {
        // Each nullable string is bound as SQL NULL through bindNull, so bindString never receives
        // a null.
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
        // Only the mobile phone is bound, so any profile object with a matching phone deletes the
        // row, whatever its other fields hold.
        return "DELETE FROM `staff_profile` WHERE `mobile_phone` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StaffProfile value) {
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
        // OR ABORT makes a constraint clash roll back this statement and throw. The eight new
        // values are followed by a ninth placeholder that picks the row.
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
        // Parameter 9 uses the same getMobilePhone value as parameter 1, so the row is found by
        // the phone the object now holds. For example, an object with phone "0700" updates only
        // the row whose mobile_phone is "0700", which means this path cannot move a row to a new
        // phone.
        if (value.getMobilePhone() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMobilePhone());
        }
      }
    };
    this.__preparedStmtOfDeleteStaffProfile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, this statement removes every row in the table.
        String _query = "DELETE FROM staff_profile";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePin = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The pin comes first and the phone second, and updatePin binds in that order.
        String _query = "UPDATE staff_profile SET pin_code = ? WHERE mobile_phone = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertStaffProfile(StaffProfile staffProfile) {
    // setTransactionSuccessful is reached only if insert returns normally; endTransaction in the
    // finally block then commits, or rolls back after an exception.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStaffProfile.insert(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      // handle runs the delete for this one entity, and a phone with no stored row changes nothing
      // and raises no error.
      __deletionAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStaffProfile(StaffProfile staffProfile) {
    __db.beginTransaction();
    try {
      // The update follows the same commit-or-roll-back pattern, and a phone with no stored row
      // updates nothing.
      __updateAdapterOfStaffProfile.handle(staffProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStaffProfile() {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to its pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStaffProfile.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows that executeUpdateDelete returns is not passed back to the
      // caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStaffProfile.release(_stmt);
    }
  }

  @Override
  public void updatePin(String mobileNumber, String pin) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePin.acquire();
    __db.beginTransaction();
    try {
      // Parameter 1 is the new pin and parameter 2 is the phone. A null mobile number binds NULL,
      // and `mobile_phone = NULL` is never true in SQL, so no row changes.
      int _argIndex = 1;
      if (pin == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, pin);
      }
      _argIndex = 2;
      if (mobileNumber == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, mobileNumber);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePin.release(_stmt);
    }
  }

  @Override
  public LiveData<StaffProfile> findStaffProfileWithMobileNumber(String mobileNumber) {
    // LIMIT 1 keeps the lookup to a single row even if several rows share the phone.
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone = ? LIMIT 1";
    // The query is bound once here and reused on every recompute, so it stays acquired for the
    // life of the LiveData and is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mobileNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobileNumber);
    }
    return new ComputableLiveData<StaffProfile>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected StaffProfile compute() {
        // The observer is created and registered on the first compute only. The tracker holds it
        // weakly while this object holds it strongly, so it lives exactly as long as the
        // LiveData's computing object.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("staff_profile") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate asks ComputableLiveData to run compute again, which re-reads the row
              // after any write to staff_profile.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name because SELECT * gives no fixed order, and
          // getColumnIndexOrThrow throws if any of the eight columns is missing.
          final int _cursorIndexOfMobilePhone = _cursor.getColumnIndexOrThrow("mobile_phone");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("firstname");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middlename");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("lastname");
          final int _cursorIndexOfStaffId = _cursor.getColumnIndexOrThrow("staff_id");
          final int _cursorIndexOfBranchId = _cursor.getColumnIndexOrThrow("branch_id");
          final int _cursorIndexOfPinCode = _cursor.getColumnIndexOrThrow("pin_code");
          final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
          final StaffProfile _result;
          // Only the first row is read; an empty cursor makes the LiveData emit null, for example
          // after the profile is deleted.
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
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every path, but the bound statement is kept for the next
          // recompute.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back only when this object is finalized by the garbage
        // collector.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public StaffProfile verifyPin(String mobileNumber, String pin) {
    // The query has no LIMIT, but only the first matching row is read below.
    final String _sql = "SELECT * FROM staff_profile WHERE mobile_phone = ? AND pin_code = ?";
    // Two argument slots are reserved, for the phone and the pin, in the order they appear in the
    // WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (mobileNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mobileNumber);
    }
    _argIndex = 2;
    if (pin == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pin);
    }
    // Unlike the LiveData lookup, this query runs at once on the calling thread.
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
      // A null result means no row matched both the phone and the pin. A null pin or phone binds
      // NULL, which never equals a stored value, so the result is also null then.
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
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released right after the cursor closes, because nothing reuses it once the
      // result is returned.
      _statement.release();
    }
  }

  @Override
  public int deleteAllStaffProfile(SupportSQLiteQuery query) {
    // Whatever query the caller passes is run as a read. The method returns column 0 of the first
    // row as an int, or 0 when there are no rows; for example, a query yielding one row whose
    // first value is 5 returns 5.
    final Cursor _cursor = __db.query(query);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
