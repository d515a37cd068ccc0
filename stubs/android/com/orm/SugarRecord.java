// Stand-in for the Sugar ORM fork the tables use: SugarRecord<T> keyed by dbId (column DB_ID), over Android's SQLite.
package com.orm;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SugarRecord<T> {

    private static final Gson GSON = new Gson();

    protected Long dbId;

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    /** Inserts the row, or replaces the row of this dbId when it has one. */
    public void save() {
        Class<?> type = getClass();
        SQLiteDatabase db = database(type);
        Map<String, Field> columns = SugarDb.columns(type);
        StringBuilder names = new StringBuilder(SugarDb.quote(SugarDb.KEY));
        StringBuilder marks = new StringBuilder("?");
        for (String column : columns.keySet()) {
            names.append(", ").append(SugarDb.quote(column));
            marks.append(", ?");
        }
        SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO " + SugarDb.quote(getTableName(type))
                + " (" + names + ") VALUES (" + marks + ")");
        try {
            if (dbId == null) {
                insert.bindNull(1);
            } else {
                insert.bindLong(1, dbId);
            }
            int index = 2;
            for (Field f : columns.values()) {
                bind(insert, index++, columnValue(f, get(f, this)));
            }
            dbId = insert.executeInsert();
        } finally {
            insert.close();
        }
    }

    public void delete() {
        if (dbId != null) {
            database(getClass()).delete(SugarDb.quote(getTableName(getClass())), SugarDb.quote(SugarDb.KEY) + " = ?",
                    new String[]{String.valueOf(dbId)});
        }
    }

    public static <T> List<T> find(Class<T> type, String whereClause, String... whereArgs) {
        return find(type, whereClause, whereArgs, null, null, null);
    }

    public static <T> List<T> find(Class<T> type, String whereClause, String[] whereArgs, String groupBy,
                                   String orderBy, String limit) {
        Cursor c = database(type).query(SugarDb.quote(getTableName(type)), null, whereClause, whereArgs, groupBy,
                null, orderBy, limit);
        ArrayList<T> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                list.add(load(type, c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static <T> List<T> listAll(Class<T> type) {
        return find(type, null, null, null, null, null);
    }

    public static <T> Iterator<T> findAll(Class<T> type) {
        // This reads every row before iterating, whereas Sugar's findAll returns an iterator that
        // reads the cursor row by row.
        return listAll(type).iterator();
    }

    public static <T> T findById(Class<T> type, Long id) {
        List<T> list = find(type, SugarDb.KEY + " = ?", new String[]{String.valueOf(id)}, null, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> long count(Class<T> type, String whereClause, String[] whereArgs) {
        return DatabaseUtils.queryNumEntries(database(type), SugarDb.quote(getTableName(type)), whereClause, whereArgs);
    }

    public static <T> void deleteAll(Class<T> type) {
        deleteAll(type, null);
    }

    public static <T> void deleteAll(Class<T> type, String whereClause, String... whereArgs) {
        database(type).delete(SugarDb.quote(getTableName(type)), whereClause, whereArgs);
    }

    /** Saves all of them in one transaction. */
    public static <T> void saveInTx(Collection<T> objects) {
        // Only this Collection form exists here, whereas Sugar also accepts the records as
        // varargs.
        if (objects.isEmpty()) {
            return;
        }
        SQLiteDatabase db = database(objects.iterator().next().getClass());
        db.beginTransaction();
        try {
            for (T object : objects) {
                ((SugarRecord<?>) object).save();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void executeQuery(String query, String... arguments) {
        SQLiteDatabase db = SugarApp.getDatabase().getWritableDatabase();
        if (arguments.length == 0) {
            db.execSQL(query);
        } else {
            db.execSQL(query, arguments);
        }
    }

    public static String getTableName(Class<?> type) {
        return SugarDb.tableName(type);
    }

    private static SQLiteDatabase database(Class<?> type) {
        return SugarApp.getDatabase().open(type);
    }

    private static <T> T load(Class<T> type, Cursor c) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A Sugar table needs a constructor without arguments: " + type, e);
        }
        ((SugarRecord<?>) object).dbId = c.getLong(c.getColumnIndexOrThrow(SugarDb.KEY));
        for (Map.Entry<String, Field> column : SugarDb.columns(type).entrySet()) {
            int i = c.getColumnIndex(column.getKey());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Field f = column.getValue();
            try {
                f.set(object, fieldValue(f, c, i));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }

    /** What the column holds for a field's value: numbers, text, 0/1, the related row's dbId, else JSON. */
    private static Object columnValue(Field f, Object value) {
        Class<?> t = f.getType();
        if (value == null) {
            return null;
        }
        if (t == boolean.class || t == Boolean.class) {
            return (Boolean) value ? 1L : 0L;
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return ((Number) value).doubleValue();
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class) {
            return ((Number) value).longValue();
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return String.valueOf(value);
        }
        if (t.isEnum()) {
            return ((Enum<?>) value).name();
        }
        if (SugarRecord.class.isAssignableFrom(t)) {
            return ((SugarRecord<?>) value).dbId;
        }
        // Dates and calendars are also stored here as JSON text, whereas Sugar stores their time
        // in milliseconds.
        return GSON.toJson(value, f.getGenericType());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fieldValue(Field f, Cursor c, int i) {
        Class<?> t = f.getType();
        if (t == boolean.class || t == Boolean.class) {
            return c.getLong(i) != 0;
        }
        if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        }
        if (t == long.class || t == Long.class) {
            return c.getLong(i);
        }
        if (t == short.class || t == Short.class) {
            return c.getShort(i);
        }
        if (t == byte.class || t == Byte.class) {
            return (byte) c.getInt(i);
        }
        if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        }
        if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        }
        if (t == char.class || t == Character.class) {
            return c.getString(i).charAt(0);
        }
        if (t == String.class) {
            return c.getString(i);
        }
        if (t.isEnum()) {
            return Enum.valueOf((Class<Enum>) t, c.getString(i));
        }
        if (SugarRecord.class.isAssignableFrom(t)) {
            return findById(t, c.getLong(i));
        }
        return GSON.fromJson(c.getString(i), f.getGenericType());
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Long) {
            statement.bindLong(index, (Long) value);
        } else if (value instanceof Double) {
            statement.bindDouble(index, (Double) value);
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
