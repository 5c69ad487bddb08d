package vc.bjn.catalyst.common.pool;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * A pool that destroys an object when it comes back after its maxUsages-th borrow, so that the
 * next borrower gets a new one and no client lives for ever.
 */
public class UsageTrackingObjectPool<I> extends GenericObjectPool<I> {

    public UsageTrackingObjectPool(UsageTrackingPooledObjectFactory<I> factory, int maxUsages) {
        super(factory);
        factory.setMaxUsages(maxUsages);
        // Without testOnReturn the pool never calls validateObject on return, and worn-out objects
        // would never be destroyed.
        setTestOnReturn(true);
    }
}
