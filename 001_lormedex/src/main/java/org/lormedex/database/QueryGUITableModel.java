package org.lormedex.database;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the query screen: one row per metadata field, with its name, an operator and a
 * value. The operator and the value can be edited.
 */
public class QueryGUITableModel extends AbstractTableModel {

    private final String[] columnNames = {"Metadata", "Operator", "Value"};
    private Object[][] data;

    public QueryGUITableModel(Object[][] data) {
        this.data = data;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return data.length;
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
        return data[row][col];
    }

    public boolean isCellEditable(int row, int col) {
        return col > 0;
    }

    public void setValueAt(Object value, int row, int col) {
        data[row][col] = value;
        fireTableCellUpdated(row, col);
    }
}
