package app.list;

/**
 * A row of a list of mixed kinds; the type tells the kind and orders the rows.
 */
public interface ListItem {

    /**
     * Rows with the same value are the same kind; the value also sets the order of the rows.
     */
    int getType();
}
