package vc.bjn.catalyst.common.marshal;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

import java.io.Serializable;

import javax.inject.Provider;

/**
 * A Jackson {@link com.fasterxml.jackson.databind.ser.PropertyFilter} that selectively removes properties based on
 * the value returned by a provided {@link javax.inject.Provider Provider}&lt;{@link Boolean}&gt; injected via {@link
 * #setIsCurrentUserAnAdminProvider(Provider)}.
 */
public class AdminOnlyPropertyFilter extends SimpleBeanPropertyFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used to mark a field as only visible to admins...
     * or really a JsonFilter with this as the value.
     */
    public static final String FILTER_ID = "adminOnly";

    @SuppressWarnings("NullableProblems")
    private static Provider<Boolean> currentUserIsAdmin;

    public static void setIsCurrentUserAnAdminProvider(@SuppressWarnings("NullableProblems") Provider<Boolean> provider) {
        currentUserIsAdmin = provider;
    }

    @Override
    protected boolean include(BeanPropertyWriter writer) {
        // Delegates so both overloads apply the same rule.
        return include((PropertyWriter) writer);
    }

    @Override
    protected boolean include(PropertyWriter writer) {
        // by default, include everything
        boolean filter = true;

        JsonFilter accessorFilterAnnotation = writer.getAnnotation(JsonFilter.class);
        // Only properties whose own JsonFilter value is "adminOnly" are affected; any other
        // property is always written.
        boolean accessorHasThisFilter = accessorFilterAnnotation != null
                && FILTER_ID.equals(accessorFilterAnnotation.value());

        if (accessorHasThisFilter) {
            // only filter this out if we should not include it, otherwise leave it alone
            filter = this.shouldInclude();
        }

        return filter;
    }

    /**
     * Can be overridden to allow for fine grained access control decisions.
     * @return <code>true</code> if the filter should allow the property to be marshalled.
     */
    protected boolean shouldInclude() {
        // Read into a local once so a concurrent setter call cannot change it between the null
        // check and get().
        Provider<Boolean> provider = currentUserIsAdmin;
        // Fails closed: with no provider set, or a provider returning null or false, admin-only
        // properties are dropped.
        return provider != null && Boolean.TRUE.equals(provider.get());
    }
}
