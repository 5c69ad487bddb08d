package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The configuration that the setup wizard's steps build up, one bean for the whole wizard.
 */
public class ConfigurationInfo {
}
