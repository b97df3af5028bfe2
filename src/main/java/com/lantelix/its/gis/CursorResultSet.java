/*
 * Adapts one Android Cursor to the JDBC ResultSet interface and reads it strictly front to back.
 * The cursor given to the constructor is the only state: next steps it with moveToNext, the three
 * value getters read the current row with each JDBC position shifted down by one, and close closes
 * it. A caller must call next and get true before reading any column, and must finish reading
 * before close, because after that every call reaches a closed cursor. Errors raised by the cursor
 * itself are Android's unchecked exceptions and pass through unwrapped, not as
 * java.sql.SQLException.
 */
package com.lantelix.its.gis;

import android.database.Cursor;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only ResultSet over an Android Cursor, so SqlGisDataSource's JDBC code reads SQLite on
 * the device. JDBC columns count from 1, the cursor's from 0. Only next, getString, getInt,
 * getBytes, close and getStatement are served; every other call throws
 * SQLFeatureNotSupportedException.
 */
public class CursorResultSet implements ResultSet {
	/**
	 * Owned by this result set once passed in: close closes it, so the creator cannot expect to
	 * read it afterwards.
	 */
	private Cursor cursor;

	/**
	 * The cursor is kept at whatever position it has; a fresh query cursor sits before its first
	 * row, so the first next lands on row one.
	 */
	public CursorResultSet(Cursor cursor) {
		this.cursor = cursor;
	}

	/**
	 * Returns false on the first call for an empty cursor and once the last row has been passed,
	 * so a loop of the form while (rs.next()) ends there with no extra check.
	 */
	public boolean next() throws SQLException {
		return cursor.moveToNext();
	}

	/**
	 * Every call goes straight to Cursor.close; nothing here records the closed state, and
	 * isClosed below throws instead of reporting it.
	 */
	public void close() throws SQLException {
		cursor.close();
	}

	/**
	 * JDBC column 1 maps to cursor column 0, so getString(2) on a row selected as id, name returns
	 * the name; a column of 0 or below reaches the cursor as a negative index.
	 */
	public String getString(int columnIndex) throws SQLException {
		return cursor.getString(columnIndex - 1);
	}

	/**
	 * Uses the same shift by one as getString. How a text or null cell becomes an int is left to
	 * the cursor, and wasNull cannot be used afterwards to tell a stored 0 from a null.
	 */
	public int getInt(int columnIndex) throws SQLException {
		return cursor.getInt(columnIndex - 1);
	}

	/**
	 * Served by Cursor.getBlob, so a binary column comes back as one byte array; this is the only
	 * way to read one, since getBlob, getBinaryStream and getObject all throw.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		return cursor.getBlob(columnIndex - 1);
	}

	/**
	 * There is no statement behind a cursor; callers ask for it after close.
	 */
	public Statement getStatement() throws SQLException {
		// Because the value is null, a caller that goes on to call a method on it gets a
		// NullPointerException; closing is done through close on this object alone.
		return null;
	}

	/**
	 * Returns the exception instead of throwing it, so each stub below reads throw unsupported()
	 * and every path ends in a throw whatever the return type. SQLFeatureNotSupportedException
	 * extends SQLException, so a catch of SQLException around a call also catches these.
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * With wasNull unavailable, a caller cannot learn through this class whether the last value
	 * read was SQL NULL.
	 */
	public boolean wasNull() throws SQLException { throw unsupported(); }
	/**
	 * The typed index getters from here down to getBinaryStream are outside the three served ones;
	 * a column holding a boolean, long or real has to be read through getString or getInt instead.
	 */
	public boolean getBoolean(int p0) throws SQLException { throw unsupported(); }
	public byte getByte(int p0) throws SQLException { throw unsupported(); }
	public short getShort(int p0) throws SQLException { throw unsupported(); }
	public long getLong(int p0) throws SQLException { throw unsupported(); }
	public float getFloat(int p0) throws SQLException { throw unsupported(); }
	public double getDouble(int p0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { throw unsupported(); }
	public Date getDate(int p0) throws SQLException { throw unsupported(); }
	public Time getTime(int p0) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int p0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int p0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int p0) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int p0) throws SQLException { throw unsupported(); }
	/**
	 * Every by-name overload from here on fails, and so does findColumn, so callers can address
	 * columns only by their 1-based position in the select list.
	 */
	public String getString(String p0) throws SQLException { throw unsupported(); }
	public boolean getBoolean(String p0) throws SQLException { throw unsupported(); }
	public byte getByte(String p0) throws SQLException { throw unsupported(); }
	public short getShort(String p0) throws SQLException { throw unsupported(); }
	public int getInt(String p0) throws SQLException { throw unsupported(); }
	public long getLong(String p0) throws SQLException { throw unsupported(); }
	public float getFloat(String p0) throws SQLException { throw unsupported(); }
	public double getDouble(String p0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String p0) throws SQLException { throw unsupported(); }
	public Date getDate(String p0) throws SQLException { throw unsupported(); }
	public Time getTime(String p0) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String p0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String p0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String p0) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String p0) throws SQLException { throw unsupported(); }
	/**
	 * Warnings cannot be read or cleared; even clearWarnings, which would change nothing, throws,
	 * so generic cleanup code that calls it stops here.
	 */
	public SQLWarning getWarnings() throws SQLException { throw unsupported(); }
	public void clearWarnings() throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	/**
	 * Without metadata, callers cannot learn the column count or names and must know the query's
	 * column layout in advance.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { throw unsupported(); }
	/**
	 * getObject fails in every form, including the Map and Class variants further down, so code
	 * that reads columns generically cannot use this set.
	 */
	public Object getObject(int p0) throws SQLException { throw unsupported(); }
	public Object getObject(String p0) throws SQLException { throw unsupported(); }
	public int findColumn(String p0) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int p0) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String p0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int p0) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String p0) throws SQLException { throw unsupported(); }
	/**
	 * The position tests and every move other than next throw, which holds the set to one forward
	 * pass; reading rows again needs a new instance over a rewound or new cursor.
	 */
	public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
	public boolean isAfterLast() throws SQLException { throw unsupported(); }
	public boolean isFirst() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	public int getRow() throws SQLException { throw unsupported(); }
	public boolean absolute(int p0) throws SQLException { throw unsupported(); }
	public boolean relative(int p0) throws SQLException { throw unsupported(); }
	public boolean previous() throws SQLException { throw unsupported(); }
	/**
	 * Fetch hints, type and concurrency cannot be read back, so even code that only checks for
	 * TYPE_FORWARD_ONLY gets an exception instead of an answer.
	 */
	public void setFetchDirection(int p0) throws SQLException { throw unsupported(); }
	public int getFetchDirection() throws SQLException { throw unsupported(); }
	public void setFetchSize(int p0) throws SQLException { throw unsupported(); }
	public int getFetchSize() throws SQLException { throw unsupported(); }
	public int getType() throws SQLException { throw unsupported(); }
	public int getConcurrency() throws SQLException { throw unsupported(); }
	/**
	 * The set is read-only: the row-state tests and every update method below, by index or by
	 * name, throw before touching the cursor.
	 */
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	public void updateNull(int p0) throws SQLException { throw unsupported(); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { throw unsupported(); }
	public void updateByte(int p0, byte p1) throws SQLException { throw unsupported(); }
	public void updateShort(int p0, short p1) throws SQLException { throw unsupported(); }
	public void updateInt(int p0, int p1) throws SQLException { throw unsupported(); }
	public void updateLong(int p0, long p1) throws SQLException { throw unsupported(); }
	public void updateFloat(int p0, float p1) throws SQLException { throw unsupported(); }
	public void updateDouble(int p0, double p1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { throw unsupported(); }
	public void updateString(int p0, String p1) throws SQLException { throw unsupported(); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { throw unsupported(); }
	public void updateDate(int p0, Date p1) throws SQLException { throw unsupported(); }
	public void updateTime(int p0, Time p1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw unsupported(); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { throw unsupported(); }
	public void updateObject(int p0, Object p1) throws SQLException { throw unsupported(); }
	public void updateNull(String p0) throws SQLException { throw unsupported(); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { throw unsupported(); }
	public void updateByte(String p0, byte p1) throws SQLException { throw unsupported(); }
	public void updateShort(String p0, short p1) throws SQLException { throw unsupported(); }
	public void updateInt(String p0, int p1) throws SQLException { throw unsupported(); }
	public void updateLong(String p0, long p1) throws SQLException { throw unsupported(); }
	public void updateFloat(String p0, float p1) throws SQLException { throw unsupported(); }
	public void updateDouble(String p0, double p1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { throw unsupported(); }
	public void updateString(String p0, String p1) throws SQLException { throw unsupported(); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { throw unsupported(); }
	public void updateDate(String p0, Date p1) throws SQLException { throw unsupported(); }
	public void updateTime(String p0, Time p1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { throw unsupported(); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { throw unsupported(); }
	public void updateObject(String p0, Object p1) throws SQLException { throw unsupported(); }
	/**
	 * Insert, update, delete and refresh of the current row, and the moves to and from the insert
	 * row, fail the same way, so the cursor's data is never changed through this class.
	 */
	public void insertRow() throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { throw unsupported(); }
	/**
	 * Large-object and array accessors fail; binary data comes only from getBytes, which loads the
	 * whole value at once.
	 */
	public Ref getRef(int p0) throws SQLException { throw unsupported(); }
	public Blob getBlob(int p0) throws SQLException { throw unsupported(); }
	public Clob getClob(int p0) throws SQLException { throw unsupported(); }
	public Array getArray(int p0) throws SQLException { throw unsupported(); }
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { throw unsupported(); }
	public Ref getRef(String p0) throws SQLException { throw unsupported(); }
	public Blob getBlob(String p0) throws SQLException { throw unsupported(); }
	public Clob getClob(String p0) throws SQLException { throw unsupported(); }
	public Array getArray(String p0) throws SQLException { throw unsupported(); }
	/**
	 * Dates and times, with or without a Calendar, are not converted; a stored date can be read as
	 * text through getString and parsed by the caller.
	 */
	public Date getDate(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Date getDate(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Time getTime(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Time getTime(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	/**
	 * URL columns likewise come back only as text through getString.
	 */
	public URL getURL(int p0) throws SQLException { throw unsupported(); }
	public URL getURL(String p0) throws SQLException { throw unsupported(); }
	public void updateRef(int p0, Ref p1) throws SQLException { throw unsupported(); }
	public void updateRef(String p0, Ref p1) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, Blob p1) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, Blob p1) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Clob p1) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Clob p1) throws SQLException { throw unsupported(); }
	public void updateArray(int p0, Array p1) throws SQLException { throw unsupported(); }
	public void updateArray(String p0, Array p1) throws SQLException { throw unsupported(); }
	/**
	 * Row ids can be neither read nor written.
	 */
	public RowId getRowId(int p0) throws SQLException { throw unsupported(); }
	public RowId getRowId(String p0) throws SQLException { throw unsupported(); }
	public void updateRowId(int p0, RowId p1) throws SQLException { throw unsupported(); }
	public void updateRowId(String p0, RowId p1) throws SQLException { throw unsupported(); }
	/**
	 * getHoldability and isClosed both throw, so neither question about the set's lifetime can be
	 * answered here; the caller has to keep track of whether close was called.
	 */
	public int getHoldability() throws SQLException { throw unsupported(); }
	public boolean isClosed() throws SQLException { throw unsupported(); }
	/**
	 * The national-character variants of strings, clobs and streams fail; getString is the one
	 * path to text data.
	 */
	public void updateNString(int p0, String p1) throws SQLException { throw unsupported(); }
	public void updateNString(String p0, String p1) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, NClob p1) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, NClob p1) throws SQLException { throw unsupported(); }
	public NClob getNClob(int p0) throws SQLException { throw unsupported(); }
	public NClob getNClob(String p0) throws SQLException { throw unsupported(); }
	/**
	 * SQLXML values are not supported for reading or for writing.
	 */
	public SQLXML getSQLXML(int p0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String p0) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { throw unsupported(); }
	public String getNString(int p0) throws SQLException { throw unsupported(); }
	public String getNString(String p0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int p0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String p0) throws SQLException { throw unsupported(); }
	/**
	 * Stream updates with a long length, and from updateNCharacterStream(int, Reader) on those
	 * with no length at all, fail like the int-length forms above.
	 */
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, Reader p1) throws SQLException { throw unsupported(); }
	/**
	 * The typed getObject overloads fail like the untyped ones.
	 */
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { throw unsupported(); }
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { throw unsupported(); }
	/**
	 * unwrap and isWrapperFor throw instead of answering, so the wrapped Cursor cannot be reached
	 * through the JDBC wrapper calls; whoever created this object has to keep its own reference to
	 * it.
	 */
	public <T> T unwrap(Class<T> p0) throws SQLException { throw unsupported(); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { throw unsupported(); }
}
