package vc.bjn.catalyst.common.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the objects of a {@link UsageTrackingObjectPool}, and finds an object worn out once it has
 * been borrowed as often as the pool allows; subclasses say how to create one.
 */
public abstract class UsageTrackingPooledObjectFactory<I> extends BasePooledObjectFactory<I> {

    /**
     * Volatile because pool threads read it after the constructor sets it. The default never wears
     * an object out.
     */
    private volatile int maxUsages = Integer.MAX_VALUE;

    void setMaxUsages(int maxUsages) {
        this.maxUsages = maxUsages;
    }

    @Override
    public PooledObject<I> wrap(I object) {
        return new DefaultPooledObject<>(object);
    }

    @Override
    public boolean validateObject(PooledObject<I> pooledObject) {
        // With maxUsages 3, returns after borrows 1 and 2 pass. The return after the third borrow
        // fails, and the object is destroyed.
        return pooledObject.getBorrowedCount() < maxUsages;
    }
}
