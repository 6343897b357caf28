/*
 * The Material bottom sheet's view id; same value as ResourceIds.bottomSheet.
 */
package app.resources;

public final class MaterialViewIds {
    public static final int bottomSheet = com.google.android.material.R.id.design_bottom_sheet;
}
