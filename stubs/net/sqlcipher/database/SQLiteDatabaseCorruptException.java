/*
 * Stand-in for the SQLCipher library: hands every call on to Android's own SQLite
 * (android.database.sqlite). It takes the password arguments the code passes (null included) and
 * neither encrypts nor uses a key.
 */
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
