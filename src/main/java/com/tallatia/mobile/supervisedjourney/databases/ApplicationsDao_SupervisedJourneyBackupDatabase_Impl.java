/*
 * Room DAO for the applications table, built on the RoomDatabase passed to the constructor. Three
 * statement adapters, created once, bind an Applications object's six string fields to positional
 * parameters. Insert, delete and update each run their adapter inside a transaction that commits
 * only if the adapter returns without throwing. The lookup returns LiveData that runs its SELECT
 * when computed and maps the first row to an Applications object or null. On first compute it
 * registers an observer on the table, so any later write to applications recomputes the value.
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
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tallatia.mobile.supervisedjourney.models.Applications;

import java.util.Set;

/**
 * The adapter fields are raw types, so calling them with Applications would otherwise raise
 * unchecked warnings.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ApplicationsDao_SupervisedJourneyBackupDatabase_Impl implements ApplicationsDao {
  // Shared by every adapter and query here; it supplies transactions, cursors and the invalidation
  // tracker.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfApplications;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfApplications;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfApplications;

  // Only sets up the adapters; nothing touches the table until a DAO method runs.
  public ApplicationsDao_SupervisedJourneyBackupDatabase_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfApplications = new EntityInsertionAdapter<Applications>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes a row that conflicts on a unique key, such as an existing
        // application_id, and inserts the new row instead of failing.
        return "INSERT OR REPLACE INTO `applications`(`application_id`,`meta_id`,`observations_data`,`staff_profile_id`,`partner_script_id`,`steps`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Applications value) {
        if (value.getApplicationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getApplicationId());
        }
        if (value.getMetaId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMetaId());
        }
        if (value.getObservationsData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getObservationsData());
        }
        if (value.getStaffProfileId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStaffProfileId());
        }
        if (value.getPartnerScriptId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPartnerScriptId());
        }
        if (value.getSteps() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSteps());
        }
      }
    };
    this.__deletionAdapterOfApplications = new EntityDeletionOrUpdateAdapter<Applications>(__db) {
      @Override
      public String createQuery() {
        // Only the object's application_id is used, so its other fields may differ from the stored
        // row; a null id binds NULL and deletes nothing.
        return "DELETE FROM `applications` WHERE `application_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Applications value) {
        if (value.getApplicationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getApplicationId());
        }
      }
    };
    this.__updateAdapterOfApplications = new EntityDeletionOrUpdateAdapter<Applications>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation roll back this statement and throw. New values
        // take parameters 1 to 6, and the key for WHERE takes parameter 7.
        return "UPDATE OR ABORT `applications` SET `application_id` = ?,`meta_id` = ?,`observations_data` = ?,`staff_profile_id` = ?,`partner_script_id` = ?,`steps` = ? WHERE `application_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Applications value) {
        if (value.getApplicationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getApplicationId());
        }
        if (value.getMetaId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMetaId());
        }
        if (value.getObservationsData() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getObservationsData());
        }
        if (value.getStaffProfileId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getStaffProfileId());
        }
        if (value.getPartnerScriptId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPartnerScriptId());
        }
        if (value.getSteps() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSteps());
        }
        // Index 7 comes from the same getter as index 1, so the id itself never changes. An object
        // with id "A1" rewrites only row A1, and an id with no row updates nothing.
        if (value.getApplicationId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getApplicationId());
        }
      }
    };
  }

  @Override
  public void insertApplication(Applications applications) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfApplications.insert(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteApplication(Applications applications) {
    __db.beginTransaction();
    try {
      // An object whose id matches no row deletes nothing and raises no error.
      __deletionAdapterOfApplications.handle(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateApplication(Applications applications) {
    __db.beginTransaction();
    try {
      // The adapter's count of changed rows is discarded, so a missing row is not reported to the
      // caller.
      __updateAdapterOfApplications.handle(applications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<Applications> findApplicationWithApplicationId(String applicationId) {
    // The id is matched exactly. LIMIT 1 keeps only the first match.
    final String _sql = "SELECT * FROM applications where application_id = ? LIMIT 1";
    // Takes a pooled query with one argument slot; it is held until finalize() releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL. = NULL matches nothing, so the LiveData yields null.
    if (applicationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, applicationId);
    }
    // compute() runs when the LiveData is first observed and again after each invalidate(),
    // delivering a fresh object each time.
    return new ComputableLiveData<Applications>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Applications compute() {
        // The observer is created and registered only on the first compute. Because it is added
        // weakly, the _observer field keeps it alive for as long as this LiveData exists.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("applications") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // A commit that touches any row of applications, not only the matching one, triggers
              // a recompute.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are found by name because SELECT * returns them in table order. A missing
          // column throws IllegalArgumentException.
          final int _cursorIndexOfApplicationId = _cursor.getColumnIndexOrThrow("application_id");
          final int _cursorIndexOfMetaId = _cursor.getColumnIndexOrThrow("meta_id");
          final int _cursorIndexOfObservationsData = _cursor.getColumnIndexOrThrow("observations_data");
          final int _cursorIndexOfStaffProfileId = _cursor.getColumnIndexOrThrow("staff_profile_id");
          final int _cursorIndexOfPartnerScriptId = _cursor.getColumnIndexOrThrow("partner_script_id");
          final int _cursorIndexOfSteps = _cursor.getColumnIndexOrThrow("steps");
          final Applications _result;
          // LIMIT 1 gives at most one row; with none, moveToFirst is false and observers receive
          // null.
          if(_cursor.moveToFirst()) {
            _result = new Applications();
            final String _tmpApplication_id;
              // getString returns null for a NULL column, so null fields written by the adapters
              // read back as null.
              _tmpApplication_id = _cursor.getString(_cursorIndexOfApplicationId);
            _result.setApplicationId(_tmpApplication_id);
            final String _tmpMeta_id;
              _tmpMeta_id = _cursor.getString(_cursorIndexOfMetaId);
            _result.setMetaId(_tmpMeta_id);
            final String _tmpObservations_data;
              _tmpObservations_data = _cursor.getString(_cursorIndexOfObservationsData);
            _result.setObservationsData(_tmpObservations_data);
            final String _tmpStaff_profile_id;
              _tmpStaff_profile_id = _cursor.getString(_cursorIndexOfStaffProfileId);
            _result.setStaffProfileId(_tmpStaff_profile_id);
            final String _tmpPartner_script_id;
              _tmpPartner_script_id = _cursor.getString(_cursorIndexOfPartnerScriptId);
            _result.setPartnerScriptId(_tmpPartner_script_id);
            final String _tmpSteps;
              _tmpSteps = _cursor.getString(_cursorIndexOfSteps);
            _result.setSteps(_tmpSteps);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in finally, even when mapping throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back only when the collector finalizes this object, whose timing
        // the collector decides.
        _statement.release();
      }
    }.getLiveData();
  }
}
