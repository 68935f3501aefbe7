/*
 * Defines the fully qualified cloud-to-device message permission name as a constant that other
 * code can reference.
 */
package pritevo.regional.secondary.school.madhubani.bihar;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="pritevo.regional.secondary.school.madhubani.bihar.permission.C2D_MESSAGE";
  }
}
