// Stands in for the code Room 2.6.1's annotation processor (room-compiler) generates for
// AppDatabase. The processor is not run in this build because it would also regenerate the kept
// data/dao/*Dao_Impl.java files. Keep this file in step with the entity annotations by hand:
// a schema change needs a new version number and a new identity hash.
package com.alvenex.aismap.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alvenex.aismap.data.dao.AISVesselDao;
import com.alvenex.aismap.data.dao.AISVesselDao_Impl;
import com.alvenex.aismap.data.dao.VesselDao;
import com.alvenex.aismap.data.dao.VesselDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete Room database: it builds the SQLite open helper whose callback creates, validates and
 * opens the two tables, wires the invalidation tracker to those tables, and lazily creates one DAO
 * of each kind bound to this database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Created on the first aisVesselDao call; volatile so the unlocked fast-path read in that getter
  // sees a fully built instance.
  private volatile AISVesselDao _aISVesselDao;

  // Filled by vesselDao with the same lazy, double-checked pattern as _aISVesselDao.
  private volatile VesselDao _vesselDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) carries schema version 1, matching the @Database version. The two strings after
    // the delegate are the identity hash that createAllTables writes and a legacy hash;
    // RoomOpenHelper compares the hash stored in an existing file with them when it opens the
    // file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // mmsi is the TEXT primary key, so the table holds one row per MMSI. The columns, types
        // and NOT NULL flags must match the ais_vessels TableInfo built in onValidateSchema, or
        // validation fails on every open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ais_vessels` (`mmsi` TEXT NOT NULL, `vesselName` TEXT, `callSign` TEXT, `imo` INTEGER NOT NULL, `vesselType` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `course` REAL NOT NULL, `speed` REAL NOT NULL, `heading` REAL NOT NULL, `length` REAL NOT NULL, `width` REAL NOT NULL, `draft` REAL NOT NULL, `destination` TEXT, `etaEpochMs` INTEGER NOT NULL, `navigationalStatus` TEXT, `positionAccuracy` INTEGER NOT NULL, `signalStrength` INTEGER NOT NULL, `vesselClass` TEXT, `vendorId` TEXT, `lastSafetyMessage` TEXT, `rateOfTurn` REAL NOT NULL, `isActive` INTEGER NOT NULL, `selected` INTEGER NOT NULL, `lastUpdateEpochMs` INTEGER NOT NULL, PRIMARY KEY(`mmsi`))");
        // With AUTOINCREMENT, SQLite never reuses an id, even after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `own_vessel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `course` REAL NOT NULL, `speed` REAL NOT NULL, `heading` REAL NOT NULL, `accuracy` REAL NOT NULL, `fixTime` INTEGER NOT NULL)");
        // room_master_table keeps the schema identity hash in a single row with id 42; INSERT OR
        // REPLACE keeps it to one row. The value must equal the first hash passed to the
        // RoomOpenHelper constructor.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b092dc6373da144a8b14517ce9909c34')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drop order does not matter because neither table has foreign keys; onValidateSchema
        // expects both foreign-key sets to be empty.
        db.execSQL("DROP TABLE IF EXISTS `ais_vessels`");
        db.execSQL("DROP TABLE IF EXISTS `own_vessel`");
        // mCallbacks is read once into a local, so the null check and the loop use the same list.
        // It is null when the builder added no callbacks, as in AppDatabase.getInstance.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Forwards the create event to any builder callbacks after createAllTables has built a new
        // file.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised and before the callbacks run, so both
        // see the open database.
        mDatabase = db;
        // Installs the triggers that feed the invalidation tracker; without it LiveData queries
        // never refresh after a write.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: there are no views or FTS tables to rebuild after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected shape of ais_vessels, sized for its 25 columns. In each Column, the third
        // argument is the NOT NULL flag and the fourth is the position in the primary key: 1 for
        // mmsi, 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsAisVessels = new HashMap<String, TableInfo.Column>(25);
        _columnsAisVessels.put("mmsi", new TableInfo.Column("mmsi", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("vesselName", new TableInfo.Column("vesselName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("callSign", new TableInfo.Column("callSign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("imo", new TableInfo.Column("imo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("vesselType", new TableInfo.Column("vesselType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("course", new TableInfo.Column("course", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("heading", new TableInfo.Column("heading", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("length", new TableInfo.Column("length", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("width", new TableInfo.Column("width", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("draft", new TableInfo.Column("draft", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("destination", new TableInfo.Column("destination", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("etaEpochMs", new TableInfo.Column("etaEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("navigationalStatus", new TableInfo.Column("navigationalStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("positionAccuracy", new TableInfo.Column("positionAccuracy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("signalStrength", new TableInfo.Column("signalStrength", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("vesselClass", new TableInfo.Column("vesselClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("vendorId", new TableInfo.Column("vendorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("lastSafetyMessage", new TableInfo.Column("lastSafetyMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("rateOfTurn", new TableInfo.Column("rateOfTurn", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("selected", new TableInfo.Column("selected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAisVessels.put("lastUpdateEpochMs", new TableInfo.Column("lastUpdateEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAisVessels = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAisVessels = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAisVessels = new TableInfo("ais_vessels", _columnsAisVessels, _foreignKeysAisVessels, _indicesAisVessels);
        // TableInfo.read loads the live table's columns, foreign keys and indices from the file.
        // If any of them differs from the expected set, for example a nullability that does not
        // match createAllTables, validation fails with a message that prints both descriptions.
        final TableInfo _existingAisVessels = TableInfo.read(db, "ais_vessels");
        if (!_infoAisVessels.equals(_existingAisVessels)) {
          return new RoomOpenHelper.ValidationResult(false, "ais_vessels(com.alvenex.aismap.data.entity.AISVesselEntity).\n"
                  + " Expected:\n" + _infoAisVessels + "\n"
                  + " Found:\n" + _existingAisVessels);
        }
        // Same check for own_vessel, with id as primary-key position 1 and eight columns.
        final HashMap<String, TableInfo.Column> _columnsOwnVessel = new HashMap<String, TableInfo.Column>(8);
        _columnsOwnVessel.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("course", new TableInfo.Column("course", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("heading", new TableInfo.Column("heading", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOwnVessel.put("fixTime", new TableInfo.Column("fixTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOwnVessel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOwnVessel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOwnVessel = new TableInfo("own_vessel", _columnsOwnVessel, _foreignKeysOwnVessel, _indicesOwnVessel);
        final TableInfo _existingOwnVessel = TableInfo.read(db, "own_vessel");
        if (!_infoOwnVessel.equals(_existingOwnVessel)) {
          return new RoomOpenHelper.ValidationResult(false, "own_vessel(com.alvenex.aismap.data.entity.VesselEntity).\n"
                  + " Expected:\n" + _infoOwnVessel + "\n"
                  + " Found:\n" + _existingOwnVessel);
        }
        // Reached only when both tables match; RoomOpenHelper then goes on to open the database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b092dc6373da144a8b14517ce9909c34", "ff98d33ac7c783b1bc08f8b57684fa4f");
    // Builds the platform helper through the configured factory with this callback, so create,
    // upgrade and open events reach RoomOpenHelper and the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are tracked. A write to either one refreshes the LiveData queries over
    // it, which depends on the triggers installed in onOpen.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ais_vessels", "own_vessel");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the work below blocks on disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs run in one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ais_vessels`");
      _db.execSQL("DELETE FROM `own_vessel`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally, so a failing DELETE still ends the transaction. Because
      // setTransactionSuccessful was not reached, the work is rolled back.
      super.endTransaction();
      // The checkpoint followed by VACUUM compacts the file. VACUUM is skipped while an outer
      // transaction is open, because SQLite refuses to VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO reports the type converter classes its queries need; Room checks this map against
    // the converters given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AISVesselDao.class, AISVesselDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VesselDao.class, VesselDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the migration list below are always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AISVesselDao aisVesselDao() {
    // Once the DAO exists, this path returns it without locking. The second null check under the
    // lock stops two racing first calls from each creating one, so every caller shares one
    // instance per database.
    if (_aISVesselDao != null) {
      return _aISVesselDao;
    } else {
      synchronized(this) {
        if(_aISVesselDao == null) {
          _aISVesselDao = new AISVesselDao_Impl(this);
        }
        return _aISVesselDao;
      }
    }
  }

  @Override
  public VesselDao vesselDao() {
    // Same double-checked creation as aisVesselDao, guarded by the same monitor.
    if (_vesselDao != null) {
      return _vesselDao;
    } else {
      synchronized(this) {
        if(_vesselDao == null) {
          _vesselDao = new VesselDao_Impl(this);
        }
        return _vesselDao;
      }
    }
  }
}
