/*
 * One-method contract that receives an option name.
 */
package aries.control.handler;

public interface AdvancedOptionHandlerV2 {

  void executeAfterSet(String name);
}
