package coldfusion.tagext.html.form;

/**
 * One cfgridrow: its data is a comma list of cell values, one per grid column in order.
 */
public class GridRowData {

    public String data;

    public GridRowData() {
    }

    public GridRowData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
