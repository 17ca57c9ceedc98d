/*
 * Holds the permission name for cloud-to-device messaging.
 */
package company.shymap;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="company.shymap.whomove.permission.C2D_MESSAGE";
  }
}
