/*
 * Stand-in for the SQLCipher library: hands every call on to Android's own SQLite
 * (android.database.sqlite). It takes the password arguments the code passes (null included) and
 * neither encrypts nor uses a key.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The stand-in's exception for an Android SQLite exception, keeping its kind.
     */
    static SQLiteException of(android.database.sqlite.SQLiteException e) {
        if (e instanceof SQLiteException) return (SQLiteException) e;
        if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) return new SQLiteDatabaseCorruptException(e.getMessage(), e);
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) return new SQLiteDiskIOException(e.getMessage(), e);
        return new SQLiteException(e.getMessage(), e);
    }
}
