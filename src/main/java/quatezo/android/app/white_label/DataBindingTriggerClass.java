/*
 * An empty class with only a no-argument constructor and no state.
 */
package quatezo.android.app.white_label;

public class DataBindingTriggerClass {

  public DataBindingTriggerClass(){
  }

}
