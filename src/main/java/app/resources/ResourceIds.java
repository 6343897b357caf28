package app.resources;

/** Ids of library resources, under the names the code reads them by. */
public final class ResourceIds {
    /**
     * The same id as MaterialViewIds.bottomSheet, so either name finds the same view.
     */
    public static final int bottomSheet = com.google.android.material.R.id.design_bottom_sheet;
}
