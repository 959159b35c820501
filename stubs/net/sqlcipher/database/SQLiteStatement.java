/*
 * Stand-in for the SQLCipher library: hands every call on to Android's own SQLite
 * (android.database.sqlite). It takes the password arguments the code passes (null included) and
 * neither encrypts nor uses a key.
 */
package net.sqlcipher.database;

/**
 * A compiled statement of the stand-in database.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public long executeInsert() {
        try {
            return mStatement.executeInsert();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public int executeUpdateDelete() {
        try {
            return mStatement.executeUpdateDelete();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.of(e);
        }
    }

    public void close() {
        mStatement.close();
    }

    @Override
    public String toString() {
        return mStatement.toString();
    }
}
