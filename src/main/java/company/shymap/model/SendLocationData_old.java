/*
 * Empty class with no fields or methods.
 */
package company.shymap.model;

public class SendLocationData_old {
}
