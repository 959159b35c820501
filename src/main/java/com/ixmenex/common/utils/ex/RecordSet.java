/*
 * Copies the full result of a SQLCipher query into memory and lets callers walk it row by row.
 * Import(db, query) runs the raw query and passes the Cursor to Import(Cursor). That method stores
 * each row as an insertion-ordered map from lower-cased column name to string value; the outer
 * method then closes the Cursor. Callers call next() before each row and read columns by 1-based
 * position or by case-insensitive name, and the typed getters parse the stored strings.
 */
package com.ixmenex.common.utils.ex;

import android.database.Cursor;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class RecordSet {
    /**
     * Position of the current row, 1-based: 0 means before the first row, and next() only ever
     * moves it up by one.
     */
    private int m_nCurrentIndex;
    /**
     * One map per row in query order; each map keeps columns in cursor order, which the positional
     * getters rely on.
     */
    private Vector<LinkedHashMap<String, String>> m_ResultList;

    /**
     * Pre-increments, so the first call moves from 0 to row 1; with two rows the calls return
     * true, true, false. The index keeps growing past size, so getters only find a row while the
     * last next() returned true.
     */
    public boolean next() {
        return ++m_nCurrentIndex<=m_ResultList.size();
    }

    /**
     * Drops the rows but leaves the current index where it was.
     */
    public void close(){
        m_ResultList.clear();
    }

    // column indexes are 1-based
    public String getString(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        // Position is resolved through the map's value order, so index 1 is the query's first
        // column. If two columns lower-case to the same name, the later value takes the earlier
        // one's slot and the row has one fewer position.
        return (String) m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1];
    }

    public String getString(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        // Names were lower-cased on import, so lookups ignore case; a column absent from the row
        // is reported as Invalid Key, while a column holding SQL NULL returns null.
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        return r.get(key);
    }

    public boolean getBoolean(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        String v = m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1].toString();
        // True for "1" or any casing of "true"; "0", "yes" or "2" give false.
        return "1".equals(v) || Boolean.parseBoolean(v);
    }

    public boolean getBoolean(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        String v = r.get(key);
        // A NULL column arrives here as null and gives false, because both checks accept null.
        return "1".equals(v) || Boolean.parseBoolean(v);
    }

    public int getInt(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        // Parsing throws NumberFormatException for NULL or non-integer text such as "3.5", and for
        // values outside int range.
        return Integer.parseInt(m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1].toString());
    }

    public int getInt(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        return Integer.parseInt(r.get(key));
    }

    public long getLong(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        return Long.parseLong(m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1].toString());
    }

    public long getLong(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        return Long.parseLong(r.get(key));
    }

    public float getFloat(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        return Float.parseFloat(m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1].toString());
    }

    public float getFloat(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        return Float.parseFloat(r.get(key));
    }

    public double getDouble(int index) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        return Double.parseDouble(m_ResultList.get(m_nCurrentIndex-1).values().toArray()[index-1].toString());
    }

    public double getDouble(String key) throws Exception{
        if(m_nCurrentIndex<1)
            throw new Exception("CurrentIndex is < 1");
        key=key.toLowerCase();
        LinkedHashMap<String, String> r= m_ResultList.get(m_nCurrentIndex-1);
        if(!r.containsKey(key))
            throw new Exception("Invalid Key");
        return Double.parseDouble(r.get(key));
    }

    public RecordSet() {
        m_ResultList = new Vector<>();
        m_nCurrentIndex = 0;
    }
    private void addRecord(LinkedHashMap<String, String> record) {m_ResultList.add(record);}

    /**
     * Reads the Cursor from its current position to the end and does not close it, so the caller
     * owns closing. Any failure is logged and rethrown unchecked.
     */
    private static RecordSet Import(Cursor resultSet) {
        LinkedHashMap<String, String> m;
        RecordSet r = new RecordSet();
        try {
            while (resultSet.moveToNext()) {
                m = new LinkedHashMap<>();
                for (int i = 0; i < resultSet.getColumnCount(); i++)
                    m.put(resultSet.getColumnName(i).toLowerCase(), resultSet.getString(i));
                r.addRecord(m);
            }
        } catch (Exception e) {
            Log.e("RecordSet.class", "RecordSet Import-1 exception", e);
            throw new RuntimeException(e);
        }
        return r;
    }

    public static RecordSet Import(SQLiteDatabase db, String sQuery) {
        RecordSet r = new RecordSet();
        Cursor resultSet = null;
        try {
            // No selection arguments are passed, so sQuery must be complete SQL.
            resultSet = db.rawQuery(sQuery, null);
            r= Import(resultSet);
        } catch (Exception e) {
            if(e instanceof SQLiteException)
                Log.e("RecordSet.class", "RecordSet Import-2-SQLiteException", e);
            // A SQLiteException is logged twice, once under its own message. Every failure then
            // surfaces as RuntimeException, including ones Import(Cursor) already wrapped.
            Log.e("RecordSet.class", "RecordSet Import-2 exception", e);
            throw new RuntimeException(e);
        }  finally {
            try {
                // If rawQuery threw, resultSet is still null; the NullPointerException from close
                // is caught and logged, so the original exception keeps propagating.
                resultSet.close();
            }catch(Exception ee)
            {
                if(ee instanceof NullPointerException)
                    Log.e("RecordSet.class","RecordSet ignore null point",ee);
            }
        }
        return r;
    } 	//  RecordSet Import
}
