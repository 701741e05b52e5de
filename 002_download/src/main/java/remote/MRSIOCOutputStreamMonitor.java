package remote;

/**
 * The state of the remote connection, reported by the remote session and read by the remote
 * download.
 */
public class MRSIOCOutputStreamMonitor {

	/** Raised to stop a running remote gdb load. */
	public static volatile boolean gdbServerStop;

	/** True while the remote connection is up. */
	public static volatile boolean iocConnected;
}
