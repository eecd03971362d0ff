/*
 * Classifies an error type code as failing the transaction or not, using a fixed table of known
 * codes.
 */
package aries.runtime.statistic;

public class FailedTransactionJudge {
    /**
     * Returns true for the first and last groups of codes and false for the middle group; any code
     * not listed throws a RuntimeException, so a new error type must be added to one of the groups
     * before it reaches this method.
     */
    public static boolean isFailureError(short errorType) {
        switch (errorType) {
            case 1001:
            case 1003:
            case 1007:
            case 1008:
            case 1022:
            case 1100:
            case 1101:
                return true;

            case 1002:
            case 1004:
            case 1005:
            case 1006:
            case 1009:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 1020:
            case 1021:
            case 1023:
            case 1024:
            case 1025:
            case 1026:
            case 1031:
            case 1200:
            case 2000:
            case 2001:
            case 2002:
            case 2003:
            case 3004:
                return false;

            case 3000:
            case 3001:
            case 3002:
            case 3003:
                return true;
        }
        throw new RuntimeException("Unknown Type: " + errorType);
    }
}
