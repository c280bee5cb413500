// Stand-in of the host platform's class, written from the project's callers.
package kd.bos.entity.report;

/** The style of one cell of a grid: its row, its field and its back colour. */
public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
