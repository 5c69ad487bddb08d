package vc.bjn.catalyst.common;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders dotted version strings such as 1.10.2 by their numeric parts, so that 1.10 comes after
 * 1.9. A missing part counts as 0 (1.2 equals 1.2.0); a part that is not a number is compared as
 * text. The result is always -1, 0 or 1.
 */
public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String left, String right) {
        // Splits on dots and hyphens alike. For example, 1.2-beta against 1.2 compares beta with 0
        // as text and sorts after it. A null argument throws.
        String[] leftParts = left.trim().split("[.\\-]");
        String[] rightParts = right.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            String leftPart = i < leftParts.length ? leftParts[i] : "0";
            String rightPart = i < rightParts.length ? rightParts[i] : "0";
            int result;
            if (leftPart.matches("\\d+") && rightPart.matches("\\d+")) {
                // BigInteger, so that parts too long for a long still compare by value.
                result = new BigInteger(leftPart).compareTo(new BigInteger(rightPart));
            } else {
                result = leftPart.compareTo(rightPart);
            }
            if (result != 0) {
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
