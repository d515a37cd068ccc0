// Stand-in for Sugar ORM's database helper: a table per SugarRecord class, a column per persisted field.
package com.orm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.orm.dsl.Ignore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class SugarDb extends SQLiteOpenHelper {

    static final String KEY = "DB_ID";
    private static final Map<Class<?>, Map<String, Field>> COLUMNS = new ConcurrentHashMap<>();
    /** SQLite's keywords */
    private static final Set<String> SQL_KEYWORDS = new HashSet<>(Arrays.asList((
            "ABORT ACTION ADD AFTER ALL ALTER ALWAYS ANALYZE AND AS ASC ATTACH AUTOINCREMENT BEFORE BEGIN BETWEEN BY "
            + "CASCADE CASE CAST CHECK COLLATE COLUMN COMMIT CONFLICT CONSTRAINT CREATE CROSS CURRENT CURRENT_DATE "
            + "CURRENT_TIME CURRENT_TIMESTAMP DATABASE DEFAULT DEFERRABLE DEFERRED DELETE DESC DETACH DISTINCT DO DROP "
            + "EACH ELSE END ESCAPE EXCEPT EXCLUDE EXCLUSIVE EXISTS EXPLAIN FAIL FILTER FIRST FOLLOWING FOR FOREIGN "
            + "FROM FULL GENERATED GLOB GROUP GROUPS HAVING IF IGNORE IMMEDIATE IN INDEX INDEXED INITIALLY INNER INSERT "
            + "INSTEAD INTERSECT INTO IS ISNULL JOIN KEY LAST LEFT LIKE LIMIT MATCH MATERIALIZED NATURAL NO NOT NOTHING "
            + "NOTNULL NULL NULLS OF OFFSET ON OR ORDER OTHERS OUTER OVER PARTITION PLAN PRAGMA PRECEDING PRIMARY QUERY "
            + "RAISE RANGE RECURSIVE REFERENCES REGEXP REINDEX RELEASE RENAME REPLACE RESTRICT RETURNING RIGHT ROLLBACK "
            + "ROW ROWS SAVEPOINT SELECT SET TABLE TEMP TEMPORARY THEN TIES TO TRANSACTION TRIGGER UNBOUNDED UNION "
            + "UNIQUE UPDATE USING VACUUM VALUES VIEW VIRTUAL WHEN WHERE WINDOW WITH WITHOUT").split(" ")));

    private final String domainPackage;
    private final Set<Class<?>> tablesReady = new HashSet<>();

    SugarDb(Context context) {
        this(context, metaData(context));
    }

    private SugarDb(Context context, Bundle meta) {
        // With no DATABASE meta-data the name is null, so Android opens an in-memory database,
        // whereas Sugar falls back to a file named Sugar.db.
        super(context, meta.getString("DATABASE"), null, meta.getInt("VERSION", 1));
        domainPackage = meta.getString("DOMAIN_PACKAGE_NAME");
    }

    private static Bundle metaData(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null ? meta : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> type : domainClasses()) {
            createTable(db, type);
        }
    }

    /**
     * Unlike Sugar, this runs no migration scripts from the assets folder sugar_upgrades.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // tables of new classes are made and new fields get their columns; stored rows stay
        onCreate(db);
    }

    /** The database, with the table of this class made or brought up to its fields. */
    synchronized SQLiteDatabase open(Class<?> type) {
        SQLiteDatabase db = getWritableDatabase();
        // Here a table is made the first time its class is used, whereas Sugar makes tables only
        // while the database is created or upgraded.
        if (!tablesReady.contains(type)) {
            createTable(db, type);
            tablesReady.add(type);
        }
        return db;
    }

    private void createTable(SQLiteDatabase db, Class<?> type) {
        String table = tableName(type);
        Map<String, Field> columns = columns(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table))
                .append(" (").append(quote(KEY)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            sql.append(", ").append(quote(column.getKey())).append(' ').append(columnType(column.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndex("name")).toUpperCase());
            }
        } finally {
            c.close();
        }
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            if (!existing.contains(column.getKey())) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column.getKey()) + ' '
                        + columnType(column.getValue().getType()));
            }
        }
    }

    /** The SugarRecord classes of the package named in DOMAIN_PACKAGE_NAME, found on the class path. */
    private List<Class<?>> domainClasses() {
        List<Class<?>> classes = new ArrayList<>();
        // Without DOMAIN_PACKAGE_NAME no table is made here until open is called, whereas Sugar
        // then takes the classes of every package.
        if (domainPackage == null) {
            return classes;
        }
        ClassLoader loader = SugarDb.class.getClassLoader();
        String path = domainPackage.replace('.', '/');
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    listClasses(new File(URLDecoder.decode(root.getPath(), "UTF-8")), domainPackage, names);
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String entry = e.nextElement().getName();
                        if (entry.startsWith(path + "/") && entry.endsWith(".class")) {
                            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String name : names) {
            Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (SugarRecord.class.isAssignableFrom(type) && type != SugarRecord.class
                    && !Modifier.isAbstract(type.getModifiers())) {
                classes.add(type);
            }
        }
        return classes;
    }

    private static void listClasses(File dir, String pkg, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                listClasses(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    static String tableName(Class<?> type) {
        return sqlName(type.getSimpleName());
    }

    /** camelCase to UPPER_SNAKE, as the where-clauses name them: dbId is DB_ID, JCircle is J_CIRCLE. */
    static String sqlName(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    static String quote(String name) {
        return '"' + name + '"';
    }

    /** A field named like an SQL keyword gets _FIELD after its name, as order is ORDER_FIELD. */
    static String columnName(Field f) {
        String name = sqlName(f.getName());
        return SQL_KEYWORDS.contains(name) ? name + "_FIELD" : name;
    }

    /** Column name to field: the persisted fields of the class and its superclasses below SugarRecord. */
    static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> known = COLUMNS.get(type);
        if (known != null) {
            return known;
        }
        Map<String, Field> columns = new LinkedHashMap<>();
        for (Class<?> c = type; c != null && c != SugarRecord.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                String column = columnName(f);
                if (!columns.containsKey(column) && !KEY.equals(column)) {
                    f.setAccessible(true);
                    columns.put(column, f);
                }
            }
        }
        COLUMNS.put(type, columns);
        return columns;
    }

    private static String columnType(Class<?> t) {
        if (t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class || t == long.class
                || t == Long.class || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || SugarRecord.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        // Date and Calendar fields get TEXT here, whereas Sugar gives them INTEGER columns that
        // hold milliseconds.
        return "TEXT";
    }
}
