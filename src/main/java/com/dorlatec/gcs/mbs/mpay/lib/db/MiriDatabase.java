/*
 * Maps registered tables onto SQLite through reflection. Each table key is tied, through static
 * maps that setMaps fills, to a column list, a table name and a row class, and the other methods
 * look these up by key. SQL for create, drop, delete, insert and update is built as text from the
 * column metadata. Reads run "select *" through SqlHandler and turn each cursor row into a new
 * row-class instance by calling the setters DatabaseColumn names; updateData calls its getters the
 * same way. setMaps must run first, since the maps start empty.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.MiriObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MiriDatabase {

    /**
     * Both prefixes end in a space so the table name can be appended directly.
     */
    private static final String DELETE_SYNTAX = "DELETE FROM ",
            DROP_SYNTAX = "DROP TABLE IF EXISTS ";

    /**
     * Shared by every caller in the process; entries stay until a later setMaps call overwrites
     * the same key.
     */
    public static final Map<MIRI_TABLE, List<DatabaseColumn>> TABLES_MAP =
            new HashMap<MIRI_TABLE, List<DatabaseColumn>>();

    public static final Map<MIRI_TABLE, String> TABLE_NAMES_MAP = new HashMap<MIRI_TABLE, String>();
    public static final Map<MIRI_TABLE, Class> TABLE_CLASS_MAP = new HashMap<MIRI_TABLE, Class>();

    /**
     * Copies each non-null argument into the matching static map and then clears the caller's map,
     * so the argument is empty after the call. A key already present is replaced, and a null
     * argument leaves its map unchanged.
     */
    public static void setMaps(Map<MIRI_TABLE, List<DatabaseColumn>> tables,
                               Map<MIRI_TABLE, String> tableNames, Map<MIRI_TABLE, Class> tableClass
    ) {
        if (tables != null) {
            for (Map.Entry<MIRI_TABLE, List<DatabaseColumn>> table : tables.entrySet())
                TABLES_MAP.put(table.getKey(), table.getValue());
            tables.clear();
        }

        if (tableNames != null) {
            for (Map.Entry<MIRI_TABLE, String> table : tableNames.entrySet())
                TABLE_NAMES_MAP.put(table.getKey(), table.getValue());
            tableNames.clear();
        }

        if (tableClass != null) {
            for (Map.Entry<MIRI_TABLE, Class> table : tableClass.entrySet())
                TABLE_CLASS_MAP.put(table.getKey(), table.getValue());
            tableClass.clear();
        }
    }

    /**
     * Returns null for a table that setMaps never registered.
     */
    public static List<DatabaseColumn> getTableColumnMetadata(MIRI_TABLE table) {
        return TABLES_MAP.get(table);
    }

    /**
     * Returns the first column whose attribute name matches exactly, or null if none does; an
     * unregistered table makes the column list null and the loop throws NullPointerException.
     */
    public static DatabaseColumn getTableColumn(MIRI_TABLE table, String attributeName) {
        DatabaseColumn attribute = null;

        boolean found = false;

        List<DatabaseColumn> columns = getTableColumnMetadata(table);
        for (int i = 0; found == false && i < columns.size(); i++) {
            if (columns.get(i).getAttributeName().equals(attributeName)) {
                attribute = columns.get(i);
                found = true;
            }
        }

        return attribute;
    }

    public static String getTableName(MIRI_TABLE table) {
        return TABLE_NAMES_MAP.get(table);
    }

    /**
     * A negative appPosition deletes every row; appPosition 2 gives "DELETE FROM <name> WHERE
     * APP_POSITION=2".
     */
    public static void deleteAllRecords(SqlHandler sqlHandler, MIRI_TABLE table, int appPosition) {

        String deleteRecords = DELETE_SYNTAX + getTableName(table);
        deleteRecords += appPosition >= 0 ? " WHERE APP_POSITION=" + appPosition : "";
        sqlHandler.executeQuery(deleteRecords);
    }

    public static Class getTableClass(MIRI_TABLE table) {
        return TABLE_CLASS_MAP.get(table);
    }

    /**
     * For columns id (int, auto) and name (text, not null) this yields "CREATE TABLE T(id integer
     * primary key autoincrement,name text not null);". The closing ");" is written after the last
     * column, so a table with no columns gets no closing parenthesis.
     */
    public static String getCreateTableSyntax(MIRI_TABLE table) {
        StringBuffer sb = new StringBuffer();

        String tableQuery = getTableName(table);
        List<DatabaseColumn> columns = getTableColumnMetadata(table);
        sb.append("CREATE TABLE ").append(tableQuery).append("(");
        for (int i = 0; i < columns.size(); i++) {
            DatabaseColumn column = columns.get(i);
            // Only the exact lowercase "int" is rewritten to "integer"; other type strings are
            // copied as given.
            sb.append(column.getColumnName()).append(" ").
                    append(column.getColumnType().equals("int") ? "integer" : column.getColumnType())
                    .append(" ");
            // An auto column gets the primary key clause and never "not null"; a nullable column
            // gets nothing, leaving a trailing space.
            if (column.isAuto())
                sb.append("primary key autoincrement");
            else
                sb.append(column.isNull() ? "" : "not null");
            if (i + 1 < columns.size()) {
                sb.append(",");
            } else {
                sb.append(");");
            }
        }

        return sb.toString();
    }

    public static String getDropTableSyntax(MIRI_TABLE table) {
        StringBuffer sb = new StringBuffer();

        sb.append(DROP_SYNTAX).append(getTableName(table));


        return sb.toString();
    }

    /**
     * The where text is appended as given after " WHERE "; null or blank deletes every row.
     */
    public static void deleteTableData(MIRI_TABLE table, String where, SqlHandler sqlHandler) {

        String delete = DELETE_SYNTAX + getTableName(table);
        if (where != null && !where.trim().equals("")) {
            delete += " WHERE " + where;
        }
        sqlHandler.executeQuery(delete);
    }

    /**
     * Saves each element in turn through the single-object overload; a null list does nothing.
     */
    public static void updateData(MIRI_TABLE table, List data, SqlHandler sqlHandler) {

        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                updateData(table, data.get(i), sqlHandler);
            }
        }
    }

    /**
     * Saves one object: if the table's first auto column holds a positive key and a row with that
     * key exists, the row is updated, otherwise a new row is inserted with every non-auto column.
     * Values are read from the object through the getters each DatabaseColumn names.
     */
    public static void updateData(MIRI_TABLE table, Object data, SqlHandler sqlHandler) {
        List<DatabaseColumn> columns = getTableColumnMetadata(table);
        // Commas follow every written column but the last one that is not auto.
        int lastColumn = columns.size() - 1;
        while (lastColumn > 0 && columns.get(lastColumn).isAuto()) lastColumn--;
        String tableName = getTableName(table),
                autoCol = null, where = null;
        int autoInt = 0;
        Object res = null;
        boolean updateSuccessful = false;

        boolean autoSet = false;
        // Only the first auto column is looked at; autoSet ends the search once one is found.
        for (int i = 0; autoSet == false && i < columns.size(); i++) {
            DatabaseColumn column = columns.get(i);
            if (column.isAuto()) {

                autoCol = column.getAttributeGetter();
                res = reflectionCall(data, autoCol, null, null);
                if (res != null) {
                    // The auto getter must return an Integer, or this cast throws
                    // ClassCastException.
                    autoInt = (Integer) res;
                    // A key of zero or less leaves where null, so the object is inserted as a new
                    // row.
                    if (autoInt > 0) {
                        where = column.getColumnName() + "=" + autoInt;
                    }
                }
                autoSet = true;
            }
        }

        if (autoSet) {
            if (where != null) {
                // This lookup goes through getDataRows, which also closes the database connection.
                List updatedData = getDataRows(table, where, sqlHandler);
                //row already exists
                updateSuccessful = updatedData != null && updatedData.size() > 0;
            }
        }

        // or else insert data
        if (!updateSuccessful) {
            // The column list and the VALUES list are built side by side, so both get the same
            // columns in the same order.
            StringBuffer sb = new StringBuffer(),
                    values = new StringBuffer("VALUES(");

            sb.append("INSERT INTO ");
            sb.append(tableName).append("(");
            for (int i = 0; i < columns.size(); i++) {
                DatabaseColumn column = columns.get(i);
                if (!column.isAuto()) {
                    sb.append(column.getColumnName());


                    // Int values are appended as text; a null Integer becomes "null", which SQL
                    // reads as NULL.
                    if (column.isInt()) {
                        res = reflectionCall(data, column.getAttributeGetter(), null, null);
                        values.append(res);
                    } else {
                        res = reflectionCall(data, column.getAttributeGetter(), null, null);
                        //quotes are doubled so the value stays inside the SQL literal; null is SQL NULL
                        values.append(res == null ? "NULL" : "'" + ((String) res).replace("'", "''") + "'");
                    }
                    if (i < lastColumn) {
                        sb.append(",");
                        values.append(",");
                    }
                }
            }
            sb.append(") ");
            values.append(")");

            // The auto column is left out of the insert, so the database assigns the key.
            sqlHandler.executeQuery(sb.toString() + values.toString());

            //reads the table again, which also closes the connection
            getDataRows(table, null, sqlHandler);
        } else {

            //Update if entry already exists
            StringBuffer sb = new StringBuffer();
            // Auto columns are skipped in SET, so the key itself is never changed.
            sb.append("UPDATE ").append(tableName).append(" SET ");


            for (int i = 0; i < columns.size(); i++) {
                DatabaseColumn column = columns.get(i);
                if (!column.isAuto()) {
                    sb.append(column.getColumnName()).append("=");

                    if (column.isInt()) {
                        // A null Integer is written as NULL instead of failing.
                        Integer nums = (Integer) reflectionCall(data, column.getAttributeGetter(), null, null);

                        if (nums != null) {
                            sb.append(nums);
                        } else {
                            sb.append("NULL");
                        }
                    } else {
                        String n = (String) reflectionCall(data, column.getAttributeGetter(), null, null);
                        if (n != null) {
                            sb.append("'").append(n.replace("'", "''")).append("'");
                        } else {
                            sb.append("NULL");
                        }
                    }
                    if (i < lastColumn) {
                        sb.append(", ");
                    }
                }
            }
            // where still holds the "<column>=<key>" condition built from the object's key above.
            sb.append(" WHERE ").append(where);
            sqlHandler.executeQuery(sb.toString());
        }
    }

    /**
     * Resolves the table's columns, row class and name from the static maps, then reads rows
     * through the full overload.
     */
    public static List getDataRows(MIRI_TABLE table, String where, SqlHandler sqlHandler) {
        return getDataRows(getTableColumnMetadata(table), getTableClass(table),
                getTableName(table), where, sqlHandler);
    }


    /**
     * Runs "select * from <tableName>", adding " WHERE " and the where text when it is not blank,
     * and closes the connection after the rows are built.
     */
    public static List getDataRows(List<DatabaseColumn> columns, Class PUT_OBJECT_CLASS_TYPE,
                                   String tableName, String where, SqlHandler sqlHandler) {

        List data = null;
        String query = "select * from " + tableName;
        if (where != null && !where.trim().equals("")) {
            query += " WHERE " + where;
        }


        Cursor cursor = sqlHandler.selectQuery(query);

        data = getDataRows(columns, PUT_OBJECT_CLASS_TYPE, cursor);

        //close db connection after use
        sqlHandler.closeDataBaseConnection();

        return data;
    }

    /**
     * Creates one instance per row through the class's no-arg constructor. Int columns are set
     * with an Integer and all others with a String. A null or empty cursor gives an empty list.
     * The cursor is closed after reading. Any exception stops reading and returns the rows
     * collected so far.
     */
    public static List getDataRows(List<DatabaseColumn> columns, Class PUT_OBJECT_CLASS_TYPE,
                                   Cursor cursor) {

        List data = new ArrayList();
        if (cursor != null) {
            try {

                // The count check and moveToFirst both guard against an empty result, which leaves
                // the list empty.
                if (cursor.getCount() != 0) {
                    if (cursor.moveToFirst()) {
                        do {

                            // The row class needs an accessible no-argument constructor; without
                            // one an exception ends reading.
                            Object dataObject = PUT_OBJECT_CLASS_TYPE.newInstance();
                            for (int i = 0; i < columns.size(); i++) {
                                DatabaseColumn column = columns.get(i);

                                if (column.isInt()) {
                                    // A column missing from the cursor gives index -1, and the
                                    // read then throws, ending the loop like any other exception.
                                    reflectionCall(dataObject, column.getAttributeSetter(), new Class[]{Integer.class}, new Object[]{Integer.valueOf(cursor.getInt(cursor.getColumnIndex(column.getColumnName())))});
                                } else {
                                    reflectionCall(dataObject, column.getAttributeSetter(), new Class[]{String.class}, new Object[]{cursor.getString(cursor.getColumnIndex(column.getColumnName()))});
                                }
                            }
                            data.add(dataObject);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
            }
            // Runs after the try block, so the cursor is closed whether reading finished or
            // stopped on an exception.
            cursor.close();
        }
        return data;
    }

    /**
     * Calls a method by name on the object, with parameterTypes and args both null for a
     * no-argument getter. getDeclaredMethod finds only methods declared in the object's own class,
     * not inherited ones. setAccessible lets private methods be called. Reflection failures are
     * logged and return null, so null is also what a failed call yields. A null object throws
     * NullPointerException, which is not caught.
     */
    public static Object reflectionCall(final Object object, final String methodName,
                                        final Class[] parameterTypes, final Object[] args) {


        Object obj = null;

        try {
            final Method method = object.getClass().getDeclaredMethod(methodName, parameterTypes);

            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        public Object run() {
                            method.setAccessible(true);
                            return null; // nothing to return
                        }
                    });
            obj = method.invoke(object, args);
        } catch (SecurityException e) {
            Log.e("SecurityException", e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e("NoSuchMethodException", e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e("IllegalException", e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("IllegalAccessException", e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e("InvocException", e.getMessage(), e);
        }


        return obj;
    }

    /**
     * Reads every row of the table with a new SqlHandler and groups rows whose position equals the
     * given one into one MiriObject. Rows must be MiriTable instances or the cast throws. A row
     * with primary product 1 becomes the primary product and any other value the secondary; later
     * matches replace earlier ones. Returns null when no row matches.
     */
    public static MiriObject getMiriObject(MIRI_TABLE table, Integer position, Context context, Class miriProductClazz) {


        SqlHandler sqlHandler = new SqlHandler(context, miriProductClazz);
        MiriObject miriObject = null;


        List data = getDataRows(table, null, sqlHandler);

        if (data != null) {
            if (data.size() > 0) {
                for (int i = 0; i < data.size(); i++) {

                    MiriTable product = (MiriTable) data.get(i);
                    Integer pos = product.getPosition();

                    // A row with a null position throws NullPointerException here.
                    if (pos.equals(position)) {
                        if (miriObject == null) {
                            miriObject = new MiriObject(position);
                        }

                        if (product.getPrimaryProduct().intValue() == 1) {
                            miriObject.setPrimaryMiriProduct(product);
                        } else {
                            miriObject.setSecondaryMiriProduct(product);
                        }
                    }
                }
            }
        }

        //close db connection after use
        sqlHandler.closeDataBaseConnection();

        return miriObject;
    }

    /**
     * Returns the first column with the exact attribute name, or null if none matches or the list
     * is null.
     */
    public static DatabaseColumn getColumn(List<DatabaseColumn> columns, String attributeName) {
        DatabaseColumn attribute = null;
        DatabaseColumn c = null;
        boolean found = false;
        for (int i = 0; found == false && columns != null && i < columns.size(); i++) {
            c = columns.get(i);
            if (c.getAttributeName().equals(attributeName)) {
                attribute = c;
                found = true;
            }
        }
        return attribute;
    }

    /**
     * Reads all rows and filters them in memory. attribute and value are parallel lists, and a row
     * is kept only if every condition holds. Each value may start with an operator: "<=5" means at
     * most 5. With no attributes all rows are returned as read. When attributes are given but none
     * match, the result is null rather than an empty list.
     */
    public static List getTableData(MIRI_TABLE table, Context context, Class miriTable,
                                    List<String> attribute, List<String> value) {
        List searchresults = null;

        SqlHandler sqlHandler = new SqlHandler(context, miriTable);

        List datarows = getDataRows(table, null, sqlHandler);

        if (attribute != null && attribute.size() > 0) {
            List<DatabaseColumn> c = getTableColumnMetadata(table);

            List<DatabaseColumn> columns = new ArrayList<DatabaseColumn>();
            for (int i = 0; i < attribute.size(); i++) {
                // An attribute name the table lacks adds null, and the later isInt call throws
                // NullPointerException.
                columns.add(getColumn(c, attribute.get(i)));
            }

            Object data = null;
            DatabaseColumn col = null;

            for (int i = 0; datarows != null && i < datarows.size(); i++) {
                data = datarows.get(i);

                //row matches all conditions so far
                boolean dataAdded = true;

                for (int d = 0; dataAdded == true && d < columns.size(); d++) {
                    col = columns.get(d);

                    String searchVal = value.get(d);

                    // 1 means equality; 2 to 6 stand for <=, >=, <, > and != as parsed below.
                    int searchfunction = 1;


                    // Two-character operators are tested before "<" and ">", so "<=5" is not read
                    // as "<" with "=5".
                    if (searchVal.indexOf("<=") != -1) {
                        searchVal = searchVal.split("<=")[1];
                        searchfunction = 2;
                    } else if (searchVal.indexOf(">=") != -1) {
                        searchVal = searchVal.split(">=")[1];
                        searchfunction = 3;
                    } else if (searchVal.indexOf("<") != -1) {
                        searchVal = searchVal.split("<")[1];
                        searchfunction = 4;
                    } else if (searchVal.indexOf(">") != -1) {
                        searchVal = searchVal.split(">")[1];
                        searchfunction = 5;
                    } else if (searchVal.indexOf("!=") != -1) {
                        searchVal = searchVal.split("!=")[1];
                        searchfunction = 6;
                    }

                    //attribute value
                    Object attValue = null;

                    // For int columns the text after the operator must parse as an integer, or
                    // NumberFormatException is thrown; a null attribute value fails the row.
                    if (col.isInt()) {
                        attValue = reflectionCall(data,
                                col.getAttributeGetter(),
                                null,
                                null);

                        if (attValue != null) {
                            int dbValue = ((Integer) attValue).intValue();
                            int searchValue = Integer.parseInt(searchVal);

                            if (searchfunction == 1) {

                                if (dbValue == searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            } else if (searchfunction == 2) {
                                if (dbValue <= searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            } else if (searchfunction == 3) {
                                if (dbValue >= searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            } else if (searchfunction == 4) {
                                if (dbValue < searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            } else if (searchfunction == 5) {
                                if (dbValue > searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            } else if (searchfunction == 6) {
                                if (dbValue != searchValue) {
                                    dataAdded = dataAdded && true;
                                } else {
                                    dataAdded = dataAdded && false;
                                }
                            }
                        } else {
                            dataAdded = dataAdded && false;
                        }
                    } else {
                        attValue = reflectionCall(data,
                                col.getAttributeGetter(),
                                null,
                                null);
                        // For string columns, != compares the text after the operator, while every
                        // other case tests equality with the list entry exactly as given.
                        if (searchfunction == 6) {
                            if (!searchVal.equals(attValue)) {
                                dataAdded = dataAdded && true;
                            } else {
                                dataAdded = dataAdded && false;
                            }
                        } else {

                            if (value.get(d).equals(attValue)) {
                                dataAdded = dataAdded && true;
                            } else {
                                dataAdded = dataAdded && false;
                            }
                        }
                    }
                }

                //add matching row
                if (dataAdded) {
                    if (searchresults == null) {
                        searchresults = new ArrayList();
                    }
                    searchresults.add(data);
                }
            }
        } else {
            searchresults = datarows;
        }

        return searchresults;
    }
}
