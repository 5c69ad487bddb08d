/*
 * Declares an empty public class with no fields or methods.
 */
package vc.bjn.catalyst.listenerservice.listener;

public class WebStompListener {

}
