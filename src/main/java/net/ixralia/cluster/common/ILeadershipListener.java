package net.ixralia.cluster.common;

public interface ILeadershipListener {

    /**
     * Callback for when the current node obtains leadership
     */
    void obtainedLeadership();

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
