package net.ixralia.lib.etcd;

public interface ILeadershipListener {

	/**
	 * Callback for when the current node wins an election, with the lease of that win
	 */
	void obtainedLeadership(long leaseId);

	/**
	 * Callback for when the current node loses leadership
	 */
	void lostLeadership(ISeppuku seppuku);

	/**
	 * Passed on leadership loss; commit runs the node restart.
	 */
	public interface ISeppuku {
		void commit();
	}
}
