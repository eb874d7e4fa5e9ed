/*
 * Stores, reads and watches vessel records in the `ais_vessels` table through Room, copying each
 * `AISVesselEntity` field to or from a column in one fixed order. The constructor builds three
 * reusable write statements. An insert-or-replace adapter serves `upsert` and `upsertAll`, an
 * update adapter matched on `mmsi` serves `update`, and a shared delete statement serves
 * `deleteStale`. Each write runs inside a transaction that is marked successful only after its
 * statement returns, so a throw rolls it back. `getAll`, `getByMmsi` and the callable behind
 * `observeAll` turn cursor rows back into entities with the same column-by-column mapping.
 */
package com.alvenex.aismap.data.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvenex.aismap.data.entity.AISVesselEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements `AISVesselDao` around one `RoomDatabase`. Every method except `observeAll` calls
 * `assertNotSuspendingTransaction` before touching the database, and each acquired query or
 * statement is handed back to Room when the method is done with it.
 */
@SuppressWarnings("unchecked")
public final class AISVesselDao_Impl implements AISVesselDao {
  /**
   * Database handle shared by all three write adapters and every query; `observeAll` also takes
   * its invalidation tracker from it.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter used by `upsert` and `upsertAll`. Because its SQL is `INSERT OR REPLACE`, a row
   * that clashes with an existing unique key is removed and the new row written in its place,
   * rather than raising a constraint error.
   */
  private final EntityInsertionAdapter<AISVesselEntity> __insertionAdapterOfAISVesselEntity;

  /**
   * Update adapter used by `update`. It rewrites every column of the row whose `mmsi` equals the
   * entity's `mmsi`.
   */
  private final EntityDeletionOrUpdateAdapter<AISVesselEntity> __updateAdapterOfAISVesselEntity;

  /**
   * Single delete statement shared across calls. `deleteStale` must `acquire` it before binding
   * and `release` it afterwards so later calls can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteStale;

  /**
   * Only builds the adapters and the shared statement. No SQL runs here; each `createQuery` string
   * is read when its adapter first compiles the statement.
   */
  public AISVesselDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The bind positions in the `bind` method below must match the column order in this adapter's
    // query.
    this.__insertionAdapterOfAISVesselEntity = new EntityInsertionAdapter<AISVesselEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // 25 columns and 25 placeholders. Placeholder N receives bind index N in `bind`, so
        // adding, removing or reordering a column means changing this string, both `bind` methods
        // and the cursor readers together.
        return "INSERT OR REPLACE INTO `ais_vessels` (`mmsi`,`vesselName`,`callSign`,`imo`,`vesselType`,`latitude`,`longitude`,`course`,`speed`,`heading`,`rateOfTurn`,`length`,`width`,`draft`,`destination`,`etaEpochMs`,`navigationalStatus`,`positionAccuracy`,`signalStrength`,`vesselClass`,`vendorId`,`lastSafetyMessage`,`lastUpdateEpochMs`,`isActive`,`selected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 25 from the entity's fields. Reference-typed `String` fields go
      // through a null check so a null field is stored as SQL NULL, while numeric fields are bound
      // directly and booleans become 1 or 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AISVesselEntity entity) {
        // `mmsi` takes position 1 and may be bound as NULL here. In the update adapter it is also
        // the match key.
        if (entity.mmsi == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.mmsi);
        }
        if (entity.vesselName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.vesselName);
        }
        if (entity.callSign == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.callSign);
        }
        // `imo` is bound with `bindLong` here, while the readers take it back with `getInt`.
        statement.bindLong(4, entity.imo);
        if (entity.vesselType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.vesselType);
        }
        // Positions 6 to 14 carry the position, motion and dimension values as doubles, with no
        // null handling because these fields are primitives.
        statement.bindDouble(6, entity.latitude);
        statement.bindDouble(7, entity.longitude);
        statement.bindDouble(8, entity.course);
        statement.bindDouble(9, entity.speed);
        statement.bindDouble(10, entity.heading);
        statement.bindDouble(11, entity.rateOfTurn);
        statement.bindDouble(12, entity.length);
        statement.bindDouble(13, entity.width);
        statement.bindDouble(14, entity.draft);
        if (entity.destination == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.destination);
        }
        // `etaEpochMs` is stored as a plain long, matching the `getLong` read in the readers.
        statement.bindLong(16, entity.etaEpochMs);
        if (entity.navigationalStatus == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.navigationalStatus);
        }
        // Booleans are stored as integers, 1 for true and 0 for false. The readers treat any
        // nonzero value as true, so this round trip is exact.
        statement.bindLong(18, entity.positionAccuracy ? 1L : 0L);
        // `signalStrength` is stored as an integer and read back with `getInt`.
        statement.bindLong(19, entity.signalStrength);
        if (entity.vesselClass == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.vesselClass);
        }
        if (entity.vendorId == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.vendorId);
        }
        if (entity.lastSafetyMessage == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.lastSafetyMessage);
        }
        // `lastUpdateEpochMs` at position 23 is the value `deleteStale` compares against its
        // threshold.
        statement.bindLong(23, entity.lastUpdateEpochMs);
        // `isActive` and `selected` follow the same 1/0 encoding as `positionAccuracy`.
        statement.bindLong(24, entity.isActive ? 1L : 0L);
        statement.bindLong(25, entity.selected ? 1L : 0L);
      }
    };
    // Update adapter with 26 placeholders. The first 25 match the insert adapter's order for the
    // SET list, and the 26th is the WHERE key.
    this.__updateAdapterOfAISVesselEntity = new EntityDeletionOrUpdateAdapter<AISVesselEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `UPDATE OR ABORT` stops the statement on a constraint violation. When no row has the
        // given `mmsi`, the statement changes nothing and no error is raised.
        return "UPDATE OR ABORT `ais_vessels` SET `mmsi` = ?,`vesselName` = ?,`callSign` = ?,`imo` = ?,`vesselType` = ?,`latitude` = ?,`longitude` = ?,`course` = ?,`speed` = ?,`heading` = ?,`rateOfTurn` = ?,`length` = ?,`width` = ?,`draft` = ?,`destination` = ?,`etaEpochMs` = ?,`navigationalStatus` = ?,`positionAccuracy` = ?,`signalStrength` = ?,`vesselClass` = ?,`vendorId` = ?,`lastSafetyMessage` = ?,`lastUpdateEpochMs` = ?,`isActive` = ?,`selected` = ? WHERE `mmsi` = ?";
      }

      // Binds the same 25 values as the insert adapter in the same order, then binds `mmsi` once
      // more for the WHERE clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AISVesselEntity entity) {
        if (entity.mmsi == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.mmsi);
        }
        if (entity.vesselName == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.vesselName);
        }
        if (entity.callSign == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.callSign);
        }
        statement.bindLong(4, entity.imo);
        if (entity.vesselType == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.vesselType);
        }
        statement.bindDouble(6, entity.latitude);
        statement.bindDouble(7, entity.longitude);
        statement.bindDouble(8, entity.course);
        statement.bindDouble(9, entity.speed);
        statement.bindDouble(10, entity.heading);
        statement.bindDouble(11, entity.rateOfTurn);
        statement.bindDouble(12, entity.length);
        statement.bindDouble(13, entity.width);
        statement.bindDouble(14, entity.draft);
        if (entity.destination == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.destination);
        }
        statement.bindLong(16, entity.etaEpochMs);
        if (entity.navigationalStatus == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.navigationalStatus);
        }
        statement.bindLong(18, entity.positionAccuracy ? 1L : 0L);
        statement.bindLong(19, entity.signalStrength);
        if (entity.vesselClass == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.vesselClass);
        }
        if (entity.vendorId == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.vendorId);
        }
        if (entity.lastSafetyMessage == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.lastSafetyMessage);
        }
        statement.bindLong(23, entity.lastUpdateEpochMs);
        statement.bindLong(24, entity.isActive ? 1L : 0L);
        statement.bindLong(25, entity.selected ? 1L : 0L);
        // Position 26 is the match key. If `mmsi` is null the clause becomes `mmsi = NULL`, which
        // SQL never evaluates as true, so no row is updated.
        if (entity.mmsi == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.mmsi);
        }
      }
    };
    // Statement behind `deleteStale`. It holds one placeholder, which takes the cut-off time.
    this.__preparedStmtOfDeleteStale = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strictly less-than. With a threshold of 1000, a row updated at 999 is
        // deleted and a row updated at 1000 is kept.
        final String _query = "DELETE FROM ais_vessels WHERE lastUpdateEpochMs < ?";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one entity. The `setTransactionSuccessful` call is reached only if
   * `insert` returns normally, and `endTransaction` in `finally` then either commits or rolls
   * back.
   */
  @Override
  public void upsert(final AISVesselEntity entity) {
    // Called before opening the transaction so a misuse is reported before any database work
    // starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAISVesselEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Writes the whole list inside one transaction. If any entity fails, none of the list is kept,
   * and an empty list commits a transaction that changed nothing.
   */
  @Override
  public void upsertAll(final List<AISVesselEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes its single compiled statement once per element, in list
      // order. When two entities clash on a unique key, the later one therefore replaces the
      // earlier one.
      __insertionAdapterOfAISVesselEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row that matches the entity's `mmsi`. The number of changed rows is not
   * passed back to the caller.
   */
  @Override
  public void update(final AISVesselEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // `handle` binds the entity through the update adapter's `bind` and executes the statement.
      __updateAdapterOfAISVesselEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row whose `lastUpdateEpochMs` is below `threshold` and returns how many rows
   * were removed. The outer `finally` returns the shared statement even when the delete throws.
   */
  @Override
  public int deleteStale(final long threshold) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens. The inner `try` only wraps
    // the execution and commit.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStale.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, threshold);
    try {
      __db.beginTransaction();
      try {
        // `executeUpdateDelete` returns the affected row count. With three rows older than the
        // threshold, the call returns 3.
        final int _result = _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteStale.release(_stmt);
    }
  }

  /**
   * Reads every row into a new list, so an empty table gives an empty list rather than null. The
   * cursor and the query are both released in `finally`, whatever happens while reading.
   */
  @Override
  public List<AISVesselEntity> getAll() {
    final String _sql = "SELECT * FROM ais_vessels";
    // A pooled query object with zero arguments, since this SQL has no placeholders. The `release`
    // call in `finally` returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop. `getColumnIndexOrThrow`
      // throws if a column is absent, so a table that lacks one of these columns fails before any
      // row is read.
      final int _cursorIndexOfMmsi = CursorUtil.getColumnIndexOrThrow(_cursor, "mmsi");
      final int _cursorIndexOfVesselName = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselName");
      final int _cursorIndexOfCallSign = CursorUtil.getColumnIndexOrThrow(_cursor, "callSign");
      final int _cursorIndexOfImo = CursorUtil.getColumnIndexOrThrow(_cursor, "imo");
      final int _cursorIndexOfVesselType = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselType");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfRateOfTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "rateOfTurn");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfEtaEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "etaEpochMs");
      final int _cursorIndexOfNavigationalStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "navigationalStatus");
      final int _cursorIndexOfPositionAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "positionAccuracy");
      final int _cursorIndexOfSignalStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "signalStrength");
      final int _cursorIndexOfVesselClass = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselClass");
      final int _cursorIndexOfVendorId = CursorUtil.getColumnIndexOrThrow(_cursor, "vendorId");
      final int _cursorIndexOfLastSafetyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSafetyMessage");
      final int _cursorIndexOfLastUpdateEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateEpochMs");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      // Sized from the cursor's row count so the list does not grow while rows are added.
      final List<AISVesselEntity> _result = new ArrayList<AISVesselEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AISVesselEntity _item;
        // `mmsi` is read first because it is the only constructor argument. Every other field is
        // assigned on the new object afterwards.
        final String _tmpMmsi;
        if (_cursor.isNull(_cursorIndexOfMmsi)) {
          _tmpMmsi = null;
        } else {
          _tmpMmsi = _cursor.getString(_cursorIndexOfMmsi);
        }
        _item = new AISVesselEntity(_tmpMmsi);
        if (_cursor.isNull(_cursorIndexOfVesselName)) {
          _item.vesselName = null;
        } else {
          _item.vesselName = _cursor.getString(_cursorIndexOfVesselName);
        }
        if (_cursor.isNull(_cursorIndexOfCallSign)) {
          _item.callSign = null;
        } else {
          _item.callSign = _cursor.getString(_cursorIndexOfCallSign);
        }
        // `imo` is read as an int, even though the insert adapter wrote it with `bindLong`.
        _item.imo = _cursor.getInt(_cursorIndexOfImo);
        if (_cursor.isNull(_cursorIndexOfVesselType)) {
          _item.vesselType = null;
        } else {
          _item.vesselType = _cursor.getString(_cursorIndexOfVesselType);
        }
        // The double columns are read without a null check, matching how the adapters always bind
        // them as non-null numbers.
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.course = _cursor.getDouble(_cursorIndexOfCourse);
        _item.speed = _cursor.getDouble(_cursorIndexOfSpeed);
        _item.heading = _cursor.getDouble(_cursorIndexOfHeading);
        _item.rateOfTurn = _cursor.getDouble(_cursorIndexOfRateOfTurn);
        _item.length = _cursor.getDouble(_cursorIndexOfLength);
        _item.width = _cursor.getDouble(_cursorIndexOfWidth);
        _item.draft = _cursor.getDouble(_cursorIndexOfDraft);
        if (_cursor.isNull(_cursorIndexOfDestination)) {
          _item.destination = null;
        } else {
          _item.destination = _cursor.getString(_cursorIndexOfDestination);
        }
        // `etaEpochMs` and, further down, `lastUpdateEpochMs` are read back as longs, matching
        // `bindLong` in the adapters.
        _item.etaEpochMs = _cursor.getLong(_cursorIndexOfEtaEpochMs);
        if (_cursor.isNull(_cursorIndexOfNavigationalStatus)) {
          _item.navigationalStatus = null;
        } else {
          _item.navigationalStatus = _cursor.getString(_cursorIndexOfNavigationalStatus);
        }
        final boolean _tmpPositionAccuracy;
        // Decodes the stored integer: 1 gives true and 0 gives false. This mirrors the 1L/0L
        // encoding in `bind`.
        final int _tmp = _cursor.getInt(_cursorIndexOfPositionAccuracy);
        _tmpPositionAccuracy = _tmp != 0;
        _item.positionAccuracy = _tmpPositionAccuracy;
        _item.signalStrength = _cursor.getInt(_cursorIndexOfSignalStrength);
        if (_cursor.isNull(_cursorIndexOfVesselClass)) {
          _item.vesselClass = null;
        } else {
          _item.vesselClass = _cursor.getString(_cursorIndexOfVesselClass);
        }
        if (_cursor.isNull(_cursorIndexOfVendorId)) {
          _item.vendorId = null;
        } else {
          _item.vendorId = _cursor.getString(_cursorIndexOfVendorId);
        }
        if (_cursor.isNull(_cursorIndexOfLastSafetyMessage)) {
          _item.lastSafetyMessage = null;
        } else {
          _item.lastSafetyMessage = _cursor.getString(_cursorIndexOfLastSafetyMessage);
        }
        _item.lastUpdateEpochMs = _cursor.getLong(_cursorIndexOfLastUpdateEpochMs);
        final boolean _tmpIsActive;
        // `isActive` and `selected` are decoded the same way, any nonzero value giving true.
        final int _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_1 != 0;
        _item.isActive = _tmpIsActive;
        final boolean _tmpSelected;
        final int _tmp_2 = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp_2 != 0;
        _item.selected = _tmpSelected;
        // Rows are appended in cursor order. The query has no ORDER BY, so the code imposes no
        // ordering on them.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a `LiveData` whose value is recomputed by the callable below whenever the invalidation
   * tracker reports a change to `ais_vessels`. No query runs when this method is called.
   */
  @Override
  public LiveData<List<AISVesselEntity>> observeAll() {
    final String _sql = "SELECT * FROM ais_vessels";
    // Acquired once here and reused by every run of the callable. It is released only from
    // `finalize`, not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only `ais_vessels`. The `false` argument tells Room not to wrap each recomputation
    // in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"ais_vessels"}, false, new Callable<List<AISVesselEntity>>() {
      @Override
      @Nullable
      public List<AISVesselEntity> call() throws Exception {
        // Unlike `getAll`, this path does not call `assertNotSuspendingTransaction` before
        // querying.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up again on every run, because each run opens a new
          // cursor.
          final int _cursorIndexOfMmsi = CursorUtil.getColumnIndexOrThrow(_cursor, "mmsi");
          final int _cursorIndexOfVesselName = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselName");
          final int _cursorIndexOfCallSign = CursorUtil.getColumnIndexOrThrow(_cursor, "callSign");
          final int _cursorIndexOfImo = CursorUtil.getColumnIndexOrThrow(_cursor, "imo");
          final int _cursorIndexOfVesselType = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselType");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
          final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
          final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
          final int _cursorIndexOfRateOfTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "rateOfTurn");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
          final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
          final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
          final int _cursorIndexOfEtaEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "etaEpochMs");
          final int _cursorIndexOfNavigationalStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "navigationalStatus");
          final int _cursorIndexOfPositionAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "positionAccuracy");
          final int _cursorIndexOfSignalStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "signalStrength");
          final int _cursorIndexOfVesselClass = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselClass");
          final int _cursorIndexOfVendorId = CursorUtil.getColumnIndexOrThrow(_cursor, "vendorId");
          final int _cursorIndexOfLastSafetyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSafetyMessage");
          final int _cursorIndexOfLastUpdateEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateEpochMs");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
          // Presized from the row count, as in `getAll`. An empty table yields an empty list.
          final List<AISVesselEntity> _result = new ArrayList<AISVesselEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AISVesselEntity _item;
            final String _tmpMmsi;
            if (_cursor.isNull(_cursorIndexOfMmsi)) {
              _tmpMmsi = null;
            } else {
              _tmpMmsi = _cursor.getString(_cursorIndexOfMmsi);
            }
            // Each row becomes a new entity built from its `mmsi`. Every other field is filled in
            // afterwards, as in the other readers.
            _item = new AISVesselEntity(_tmpMmsi);
            if (_cursor.isNull(_cursorIndexOfVesselName)) {
              _item.vesselName = null;
            } else {
              _item.vesselName = _cursor.getString(_cursorIndexOfVesselName);
            }
            if (_cursor.isNull(_cursorIndexOfCallSign)) {
              _item.callSign = null;
            } else {
              _item.callSign = _cursor.getString(_cursorIndexOfCallSign);
            }
            _item.imo = _cursor.getInt(_cursorIndexOfImo);
            if (_cursor.isNull(_cursorIndexOfVesselType)) {
              _item.vesselType = null;
            } else {
              _item.vesselType = _cursor.getString(_cursorIndexOfVesselType);
            }
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.course = _cursor.getDouble(_cursorIndexOfCourse);
            _item.speed = _cursor.getDouble(_cursorIndexOfSpeed);
            _item.heading = _cursor.getDouble(_cursorIndexOfHeading);
            _item.rateOfTurn = _cursor.getDouble(_cursorIndexOfRateOfTurn);
            _item.length = _cursor.getDouble(_cursorIndexOfLength);
            _item.width = _cursor.getDouble(_cursorIndexOfWidth);
            _item.draft = _cursor.getDouble(_cursorIndexOfDraft);
            if (_cursor.isNull(_cursorIndexOfDestination)) {
              _item.destination = null;
            } else {
              _item.destination = _cursor.getString(_cursorIndexOfDestination);
            }
            _item.etaEpochMs = _cursor.getLong(_cursorIndexOfEtaEpochMs);
            if (_cursor.isNull(_cursorIndexOfNavigationalStatus)) {
              _item.navigationalStatus = null;
            } else {
              _item.navigationalStatus = _cursor.getString(_cursorIndexOfNavigationalStatus);
            }
            final boolean _tmpPositionAccuracy;
            final int _tmp = _cursor.getInt(_cursorIndexOfPositionAccuracy);
            // Any nonzero stored value gives true, matching the 1/0 written by the adapters.
            _tmpPositionAccuracy = _tmp != 0;
            _item.positionAccuracy = _tmpPositionAccuracy;
            _item.signalStrength = _cursor.getInt(_cursorIndexOfSignalStrength);
            if (_cursor.isNull(_cursorIndexOfVesselClass)) {
              _item.vesselClass = null;
            } else {
              _item.vesselClass = _cursor.getString(_cursorIndexOfVesselClass);
            }
            if (_cursor.isNull(_cursorIndexOfVendorId)) {
              _item.vendorId = null;
            } else {
              _item.vendorId = _cursor.getString(_cursorIndexOfVendorId);
            }
            if (_cursor.isNull(_cursorIndexOfLastSafetyMessage)) {
              _item.lastSafetyMessage = null;
            } else {
              _item.lastSafetyMessage = _cursor.getString(_cursorIndexOfLastSafetyMessage);
            }
            _item.lastUpdateEpochMs = _cursor.getLong(_cursorIndexOfLastUpdateEpochMs);
            final boolean _tmpIsActive;
            final int _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_1 != 0;
            _item.isActive = _tmpIsActive;
            final boolean _tmpSelected;
            final int _tmp_2 = _cursor.getInt(_cursorIndexOfSelected);
            _tmpSelected = _tmp_2 != 0;
            _item.selected = _tmpSelected;
            _result.add(_item);
          }
          // The list returned here becomes the new value of the `LiveData`.
          return _result;
        } finally {
          // Only the cursor is closed. The query object stays acquired so the next invalidation
          // can run it again.
          _cursor.close();
        }
      }

      // Releases the shared query object when the callable is finalized, the only place this
      // method hands it back.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up one vessel by `mmsi`, returning the first matching row or null when there is none.
   */
  @Override
  @Nullable
  public AISVesselEntity getByMmsi(final String mmsi) {
    // `LIMIT 1` caps the result at one row, so at most a single entity is built.
    final String _sql = "SELECT * FROM ais_vessels WHERE mmsi = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null `mmsi` is bound as SQL NULL. Because `mmsi = NULL` is never true in SQL, a null
    // argument always yields a null result.
    if (mmsi == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mmsi);
    }
    __db.assertNotSuspendingTransaction();
    // Queried the same way as in `getAll`, with no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups are done before checking for a row, so a missing column throws even when no
      // vessel matches.
      final int _cursorIndexOfMmsi = CursorUtil.getColumnIndexOrThrow(_cursor, "mmsi");
      final int _cursorIndexOfVesselName = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselName");
      final int _cursorIndexOfCallSign = CursorUtil.getColumnIndexOrThrow(_cursor, "callSign");
      final int _cursorIndexOfImo = CursorUtil.getColumnIndexOrThrow(_cursor, "imo");
      final int _cursorIndexOfVesselType = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselType");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfCourse = CursorUtil.getColumnIndexOrThrow(_cursor, "course");
      final int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
      final int _cursorIndexOfHeading = CursorUtil.getColumnIndexOrThrow(_cursor, "heading");
      final int _cursorIndexOfRateOfTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "rateOfTurn");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "draft");
      final int _cursorIndexOfDestination = CursorUtil.getColumnIndexOrThrow(_cursor, "destination");
      final int _cursorIndexOfEtaEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "etaEpochMs");
      final int _cursorIndexOfNavigationalStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "navigationalStatus");
      final int _cursorIndexOfPositionAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "positionAccuracy");
      final int _cursorIndexOfSignalStrength = CursorUtil.getColumnIndexOrThrow(_cursor, "signalStrength");
      final int _cursorIndexOfVesselClass = CursorUtil.getColumnIndexOrThrow(_cursor, "vesselClass");
      final int _cursorIndexOfVendorId = CursorUtil.getColumnIndexOrThrow(_cursor, "vendorId");
      final int _cursorIndexOfLastSafetyMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSafetyMessage");
      final int _cursorIndexOfLastUpdateEpochMs = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateEpochMs");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "selected");
      final AISVesselEntity _result;
      // `moveToFirst` is false on an empty cursor, which sends control to the branch that returns
      // null.
      if (_cursor.moveToFirst()) {
        final String _tmpMmsi;
        if (_cursor.isNull(_cursorIndexOfMmsi)) {
          _tmpMmsi = null;
        } else {
          _tmpMmsi = _cursor.getString(_cursorIndexOfMmsi);
        }
        // Built exactly as one row is in `getAll`, starting from `mmsi` and then assigning each
        // other field.
        _result = new AISVesselEntity(_tmpMmsi);
        if (_cursor.isNull(_cursorIndexOfVesselName)) {
          _result.vesselName = null;
        } else {
          _result.vesselName = _cursor.getString(_cursorIndexOfVesselName);
        }
        if (_cursor.isNull(_cursorIndexOfCallSign)) {
          _result.callSign = null;
        } else {
          _result.callSign = _cursor.getString(_cursorIndexOfCallSign);
        }
        _result.imo = _cursor.getInt(_cursorIndexOfImo);
        if (_cursor.isNull(_cursorIndexOfVesselType)) {
          _result.vesselType = null;
        } else {
          _result.vesselType = _cursor.getString(_cursorIndexOfVesselType);
        }
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.course = _cursor.getDouble(_cursorIndexOfCourse);
        _result.speed = _cursor.getDouble(_cursorIndexOfSpeed);
        _result.heading = _cursor.getDouble(_cursorIndexOfHeading);
        _result.rateOfTurn = _cursor.getDouble(_cursorIndexOfRateOfTurn);
        _result.length = _cursor.getDouble(_cursorIndexOfLength);
        _result.width = _cursor.getDouble(_cursorIndexOfWidth);
        _result.draft = _cursor.getDouble(_cursorIndexOfDraft);
        if (_cursor.isNull(_cursorIndexOfDestination)) {
          _result.destination = null;
        } else {
          _result.destination = _cursor.getString(_cursorIndexOfDestination);
        }
        _result.etaEpochMs = _cursor.getLong(_cursorIndexOfEtaEpochMs);
        if (_cursor.isNull(_cursorIndexOfNavigationalStatus)) {
          _result.navigationalStatus = null;
        } else {
          _result.navigationalStatus = _cursor.getString(_cursorIndexOfNavigationalStatus);
        }
        final boolean _tmpPositionAccuracy;
        final int _tmp = _cursor.getInt(_cursorIndexOfPositionAccuracy);
        // Nonzero means true, as in the other readers.
        _tmpPositionAccuracy = _tmp != 0;
        _result.positionAccuracy = _tmpPositionAccuracy;
        _result.signalStrength = _cursor.getInt(_cursorIndexOfSignalStrength);
        if (_cursor.isNull(_cursorIndexOfVesselClass)) {
          _result.vesselClass = null;
        } else {
          _result.vesselClass = _cursor.getString(_cursorIndexOfVesselClass);
        }
        if (_cursor.isNull(_cursorIndexOfVendorId)) {
          _result.vendorId = null;
        } else {
          _result.vendorId = _cursor.getString(_cursorIndexOfVendorId);
        }
        if (_cursor.isNull(_cursorIndexOfLastSafetyMessage)) {
          _result.lastSafetyMessage = null;
        } else {
          _result.lastSafetyMessage = _cursor.getString(_cursorIndexOfLastSafetyMessage);
        }
        _result.lastUpdateEpochMs = _cursor.getLong(_cursorIndexOfLastUpdateEpochMs);
        final boolean _tmpIsActive;
        final int _tmp_1 = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp_1 != 0;
        _result.isActive = _tmpIsActive;
        final boolean _tmpSelected;
        final int _tmp_2 = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp_2 != 0;
        _result.selected = _tmpSelected;
      } else {
        _result = null;
      }
      // Null here means no stored row had this `mmsi`.
      return _result;
    } finally {
      // The cursor is closed and the query object released whether or not a row was found.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list, meaning no type converters are needed. Every field is stored directly
   * as text, integer or real, with booleans encoded as 0 or 1.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
