package net.ixralia.cluster.common;

/**
 * Handles a latch.
 *
 */
public interface ILeadershipHandle {

	/**
	 * @return true if currently elected
	 */
	public boolean isLeader();
}
