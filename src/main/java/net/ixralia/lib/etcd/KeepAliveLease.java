package net.ixralia.lib.etcd;

import io.etcd.jetcd.Lease;
import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.etcd.jetcd.support.CloseableClient;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An etcd lease that is kept alive in background, one lease at a time.
 */
public class KeepAliveLease {
	private static final Logger logger = LoggerFactory.getLogger(KeepAliveLease.class);

	private final String name;
	private final long ttlSeconds;

	private volatile long id;
	private volatile CountDownLatch ended = new CountDownLatch(0);
	private CloseableClient keepAlive;

	public KeepAliveLease(String name, long ttlSeconds) {
		this.name = name;
		this.ttlSeconds = ttlSeconds;
	}

	/**
	 * Grants a new lease and keeps it alive. The keep-alive of the lease before it
	 * stops; that lease is revoked first when revokePrevious is true, else left to
	 * expire.
	 * 
	 * @return the id of the new lease
	 * @throws TimeoutException when etcd does not grant it within the TTL
	 */
	public synchronized long newLease(boolean revokePrevious)
			throws InterruptedException, ExecutionException, TimeoutException {
		if (revokePrevious) {
			revoke();
		} else {
			stopKeepAlive();
		}
		Lease leases = EtcdClient.client().getLeaseClient();
		long leaseId = leases.grant(ttlSeconds).get(ttlSeconds, TimeUnit.SECONDS).getID();
		CountDownLatch end = new CountDownLatch(1);
		keepAlive = leases.keepAlive(leaseId, new StreamObserver<LeaseKeepAliveResponse>() {
			@Override
			public void onNext(LeaseKeepAliveResponse response) {
			}

			@Override
			public void onError(Throwable t) {
				logger.warn("Keep-alive of lease \"{}\" {} failed: {}", name, leaseId, t.getMessage());
				end.countDown();
			}

			@Override
			public void onCompleted() {
				logger.warn("Keep-alive of lease \"{}\" {} expired", name, leaseId);
				end.countDown();
			}
		});
		id = leaseId;
		ended = end;
		logger.info("Lease \"{}\" {} granted for {}s", name, leaseId, ttlSeconds);
		return leaseId;
	}

	public long getId() {
		return id;
	}

	/**
	 * Blocks until the keep-alive of the current lease ends: the lease expired or
	 * was revoked, or etcd is out of reach.
	 */
	public void await() throws InterruptedException {
		ended.await();
	}

	/**
	 * Stops the keep-alive and revokes the current lease, waiting at most the TTL.
	 */
	public synchronized void revoke() {
		stopKeepAlive();
		if (id != 0) {
			try {
				EtcdClient.client().getLeaseClient().revoke(id).orTimeout(ttlSeconds, TimeUnit.SECONDS).join();
				logger.info("Lease \"{}\" {} revoked", name, id);
			} catch (CompletionException e) {
				logger.warn("Cannot revoke lease \"{}\" {}: {}", name, id, e.getMessage());
			}
			id = 0;
		}
	}

	private void stopKeepAlive() {
		if (keepAlive != null) {
			keepAlive.close();
			keepAlive = null;
		}
		ended.countDown();
	}
}
