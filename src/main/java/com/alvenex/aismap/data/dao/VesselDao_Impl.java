/*
 * Implements VesselDao over a RoomDatabase for the own_vessel table. The constructor builds two
 * statement adapters once, one for INSERT OR REPLACE and one for UPDATE by id, and each write runs
 * inside its own transaction. getLatest runs a one-row query, maps its columns to a VesselEntity
 * by name and returns null when no row exists.
 */
package com.alvenex.aismap.data.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvenex.aismap.data.entity.VesselEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VesselDao_Impl implements VesselDao {
  // Database that both adapters and the getLatest query run against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VesselEntity> __insertionAdapterOfVesselEntity;

  private final EntityDeletionOrUpdateAdapter<VesselEntity> __updateAdapterOfVesselEntity;

  public VesselDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVesselEntity = new EntityInsertionAdapter<VesselEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid; a non-zero id
        // such as 5 replaces row 5 if it exists.
        return "INSERT OR REPLACE INTO `own_vessel` (`id`,`latitude`,`longitude`,`course`,`speed`,`heading`,`accuracy`,`fixTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VesselEntity entity) {
        // Binding indices follow the column order in the SQL above, so changing one means changing
        // the other.
        statement.bindLong(1, entity.id);
        statement.bindDouble(2, entity.latitude);
        statement.bindDouble(3, entity.longitude);
        statement.bindDouble(4, entity.course);
        statement.bindDouble(5, entity.speed);
        statement.bindDouble(6, entity.heading);
        statement.bindDouble(7, entity.accuracy);
        statement.bindLong(8, entity.fixTime);
      }
    };
    this.__updateAdapterOfVesselEntity = new EntityDeletionOrUpdateAdapter<VesselEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail this statement and undo its changes.
        return "UPDATE OR ABORT `own_vessel` SET `id` = ?,`latitude` = ?,`longitude` = ?,`course` = ?,`speed` = ?,`heading` = ?,`accuracy` = ?,`fixTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VesselEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindDouble(2, entity.latitude);
        statement.bindDouble(3, entity.longitude);
        statement.bindDouble(4, entity.course);
        statement.bindDouble(5, entity.speed);
        statement.bindDouble(6, entity.heading);
        statement.bindDouble(7, entity.accuracy);
        statement.bindLong(8, entity.fixTime);
        // Index 9 feeds the WHERE clause, so the row is matched by the entity's id; an id with no
        // matching row updates nothing.
        statement.bindLong(9, entity.id);
      }
    };
  }

  @Override
  public long upsert(final VesselEntity vessel) {
    // Room check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted or replacing row, which is the newly assigned id when
      // the entity's id was 0.
      final long _result = __insertionAdapterOfVesselEntity.insertAndReturnId(vessel);
      // Only a transaction marked successful is committed by endTransaction; an exception skips
      // this line and the insert is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VesselEntity vessel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE for this one entity inside the surrounding transaction.
      __updateAdapterOfVesselEntity.handle(vessel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public VesselEntity getLatest() {
    final String _sql = "SELECT * FROM own_vessel ORDER BY id DESC LIMIT 1";
    // The query has no bind arguments; the pooled statement is handed back in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name once, so the mapping still works if the column order
      // changes; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final int _cursorIndexOfFixTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fixTime");
      final VesselEntity _result;
      // The query orders by id descending with LIMIT 1, so the first row is the one with the
      // largest id; an empty table gives null.
      if (_cursor.moveToFirst()) {
        _result = new VesselEntity();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.course = _cursor.getDouble(_cursorIndexOfCourse);
        _result.speed = _cursor.getDouble(_cursorIndexOfSpeed);
        _result.heading = _cursor.getDouble(_cursorIndexOfHeading);
        // Accuracy is read as a float to match the entity field's type.
        _result.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        _result.fixTime = _cursor.getLong(_cursorIndexOfFixTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
