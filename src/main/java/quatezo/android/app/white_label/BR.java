/*
 * Integer ids for data-binding properties, numbered 0 to 2.
 */
package quatezo.android.app.white_label;

public class BR {
  public static final int _all = 0;

  public static final int attachResult = 1;

  public static final int state = 2;
}
