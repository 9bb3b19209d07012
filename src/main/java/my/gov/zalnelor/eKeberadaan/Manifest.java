/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package my.gov.zalnelor.eKeberadaan;

public final class Manifest {
  public static final class permission {
    
    public static final java.lang.String C2D_MESSAGE = "my.gov.zalnelor.eKeberadaan.permission.C2D_MESSAGE";

  }
}
