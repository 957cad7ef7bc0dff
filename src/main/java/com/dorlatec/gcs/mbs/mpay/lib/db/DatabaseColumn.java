/*
 * Describes one table column and the bean property it maps to: the SQL column name, type,
 * nullability and auto-increment flag, an optional default value, foreign table and display flags.
 * It also derives, once in the constructor, the names of the getter and setter that MiriDatabase
 * calls by reflection to move values between row objects and SQL.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

public class DatabaseColumn {

    /**
     * The two method names are built from attributeName by the base constructor and never change
     * afterwards.
     */
    private String columnName, attributeName, methodAttributeName, getMethodAttributeName,
            setMethodAttributeName, columnType, defaultValue;

    /**
     * isInt is fixed at construction from columnType and decides whether MiriDatabase treats the
     * value as an Integer or as a String.
     */
    private boolean isNull, isAuto, isInt, isSecondary = false, isComboDisplay = false,
            isImage = false;

    private MIRI_TABLE foreignTable;

    public boolean isImage() {
        return isImage;
    }

    public void setImage(boolean image) {
        isImage = image;
    }

    public boolean isComboDisplay() {
        return isComboDisplay;
    }

    public void setComboDisplay(boolean comboDisplay) {
        isComboDisplay = comboDisplay;
    }

    public boolean isSecondary() {
        return isSecondary;
    }

    public void setSecondary(boolean secondary) {
        isSecondary = secondary;
    }

    /**
     * Only the type "int" (in any case) parses the stored text, so type "INT" with default "5"
     * returns Integer 5; a non-numeric default on an int column throws NumberFormatException.
     */
    public Object getDefaultValue() {
        if (this.defaultValue != null) {
            if (this.columnType.equalsIgnoreCase("int"))
                return Integer.parseInt(this.defaultValue);
            return this.defaultValue;
        } else {
            return null;
        }
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    //get database column foreign table
    public MIRI_TABLE getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(MIRI_TABLE foreignTable) {
        this.foreignTable = foreignTable;
    }

    /**
     * Adds the secondary and combo-display flags on top of the five-argument constructor; the
     * image flag stays false.
     */
    public DatabaseColumn(String columnName, String attributeName, boolean isAuto, boolean isNull,
                          String columnType, boolean isSecondary, boolean isComboDisplay) {
        this(columnName, attributeName, isAuto, isNull, columnType);
        this.isSecondary = isSecondary;
        this.isComboDisplay = isComboDisplay;
    }

    /**
     * Chains through the default-value constructor and then sets the image flag.
     */
    public DatabaseColumn(String columnName, String attributeName, boolean isAuto, boolean isNull,
                          String columnType, boolean isImage, String defaultValue) {
        this(columnName, attributeName, isAuto, isNull, columnType, defaultValue);
        this.isImage = isImage;
    }

    public DatabaseColumn(String columnName, String attributeName, boolean isAuto, boolean isNull,
                          String columnType, String defaultValue) {
        this(columnName, attributeName, isAuto, isNull, columnType);
        this.defaultValue = defaultValue;
    }

    /**
     * columnType must not be null and attributeName must be non-empty, or the type check and the
     * substring calls throw. For attribute "amount" the accessors are "getAmount" and "setAmount".
     */
    public DatabaseColumn(String columnName, String attributeName, boolean isAuto, boolean isNull,
                          String columnType) {

        this.columnName = columnName;
        this.attributeName = attributeName;
        this.isNull = isNull;
        this.isAuto = isAuto;
        this.columnType = columnType;
        // The check ignores case, so "INT" also counts as an int column.
        isInt = columnType.equalsIgnoreCase("int");
        methodAttributeName = this.attributeName.substring(0, 1).toUpperCase()
                + this.attributeName.substring(1);
        getMethodAttributeName = "get" + methodAttributeName;
        setMethodAttributeName = "set" + methodAttributeName;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public boolean isInt() {
        return isInt;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeGetter() {
        return this.getMethodAttributeName;
    }

    public String getAttributeSetter() {
        return this.setMethodAttributeName;
    }

    public boolean isNull() {
        return isNull;
    }

    public String getColumnType() {
        return columnType;
    }

}
