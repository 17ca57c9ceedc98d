/*
 * Declares an activity with no members beyond those of BaseFragmentActivity.
 */
package company.shymap.ui;

public class ActivityPlacesAround extends BaseFragmentActivity {
}
