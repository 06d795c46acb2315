package com.torratix.pronavangler.obj.operations;

/**
 * Running-average state is static, so all callers in the process share one average.
 */
public final class Filters {

    private static double average;
    private static boolean runningAverageInitialize = true;

    /**
    Calculates a running average, which can help filter out sudden, outlying values from a stream of numbers/values.
     Made to be called repeatedly, handles the obtaining and keeping track of the average, no manual updating needed
     */
    public static double runningAverageFilter(double newValue) {
        // The first value seeds the average, so the first call returns newValue unchanged.
        if (runningAverageInitialize) {
            average = newValue;
            runningAverageInitialize = false;
        }
        // With equal weights, an old value's influence halves each call; from 10, the values 10
        // then 20 give 15.
        average = (newValue*0.5) + (average*0.5); //main average equation: equal weight to new value and previous average

        return average;
    }

    /**
     * Private and not called here, so the shared average cannot be reset from outside this class.
     */
    private static void resetRunningAverageFilter() {
        runningAverageInitialize = true;
    }

}
