/*
 * Stand-in for the SQLCipher library: hands every call on to Android's own SQLite
 * (android.database.sqlite). It takes the password arguments the code passes (null included) and
 * neither encrypts nor uses a key.
 */
package net.sqlcipher;

/**
 * The cursor the stand-in's queries give: an Android cursor.
 */
public interface Cursor extends android.database.Cursor {
}
