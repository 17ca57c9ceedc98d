/*
 * Declares an empty class with no members or behaviour.
 */
package company.shymap.uihelper;

public class ViewSendLocationMapHelper_old {
}
