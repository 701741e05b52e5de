package autoStart;

/**
 * Its class object is the lock under which the native download library is loaded.
 */
public class AutoStartLoop {
}
