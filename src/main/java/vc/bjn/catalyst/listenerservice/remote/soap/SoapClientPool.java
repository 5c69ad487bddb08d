/*
 * A usage-tracking object pool sized for SOAP clients. The constructor fixes capacity, borrow
 * blocking, idle eviction and the reclaiming of abandoned clients. The two overrides only add
 * trace logging of idle and active counts around the inherited borrow and return.
 */
package vc.bjn.catalyst.listenerservice.remote.soap;

import org.apache.commons.pool2.impl.AbandonedConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.pool.UsageTrackingObjectPool;
import vc.bjn.catalyst.common.pool.UsageTrackingPooledObjectFactory;

public class SoapClientPool<I> extends UsageTrackingObjectPool<I> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoapClientPool.class);

    /**
     * poolSize sets both the idle cap and the total cap, and half of it, rounded down, is the
     * minimum kept idle. For example, poolSize 5 gives at most 5 clients with 2 kept idle. A
     * borrow on a full pool waits up to 10 seconds.
     */
    public SoapClientPool(UsageTrackingPooledObjectFactory<I> soapClientFactory, int poolSize) {
        super(soapClientFactory, 25);

        setMaxIdle(poolSize);
        setMinIdle(poolSize / 2);
        setMaxTotal(poolSize);
        setMaxWaitMillis(10 * 1000L);
        setBlockWhenExhausted(true);

        setTimeBetweenEvictionRunsMillis(60 * 1000L);
        // Every minute the evictor may drop clients idle for more than two minutes, but only while
        // more than the minimum idle count remain.
        setSoftMinEvictableIdleTimeMillis(2 * 60 * 1000L);

        AbandonedConfig abandonedConfig = new AbandonedConfig();
        abandonedConfig.setLogAbandoned(true);
        // With usage tracking, a borrowed client counts as abandoned only after 60 seconds with no
        // recorded use. It can then be reclaimed during a borrow or an eviction run.
        abandonedConfig.setUseUsageTracking(true);
        abandonedConfig.setRemoveAbandonedTimeout(60); // seconds
        abandonedConfig.setRemoveAbandonedOnBorrow(true);
        abandonedConfig.setRemoveAbandonedOnMaintenance(true);


        setAbandonedConfig(abandonedConfig);

        LOGGER.debug("tmp directory is " + System.getProperty("java.io.tmpdir"));
    }

    @Override
    public I borrowObject(long borrowMaxWaitMillis) throws Exception {
        I borrowed = super.borrowObject(borrowMaxWaitMillis);
        // identityHashCode lets log lines pair each borrow with its later return.
        LOGGER.trace("Borrowing client " + System.identityHashCode(borrowed) + ", idle/active count is now {}/{}",
                getNumIdle(), getNumActive());
        return borrowed;
    }

    @Override
    public void returnObject(I returned) {
        super.returnObject(returned);
        LOGGER.trace("Returned client " + System.identityHashCode(returned) + ", idle/active count is now {}/{}",
                getNumIdle(), getNumActive());
    }

}
