/*
 * Checks that VersionComparator compares dotted versions part by part as numbers, treats missing
 * trailing parts as zero, and answers only -1, 0 or 1 in these cases.
 */
package vc.bjn.catalyst.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {

    @Test
    public void comparesNumericPartsAndAnswersOnlyTheSign() {
        VersionComparator comparator = new VersionComparator();
        assertEquals(-1, comparator.compare("1.9.0", "1.10.0"));
        assertEquals(1, comparator.compare("2.0", "1.99.99"));
        assertEquals(0, comparator.compare("1.2", "1.2.0"));
        assertEquals(1, comparator.compare("1.2.1", "1.2"));
        // A gap of 1234567 in the last part still gives -1, not the difference.
        assertEquals(-1, comparator.compare("1.0.0", "1.0.1234567"));
    }
}
