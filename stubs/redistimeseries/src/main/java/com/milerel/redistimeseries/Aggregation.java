/*
 * Stand-in for the time series client's aggregation types: its maker's client is not served, and
 * this machine's Redis has no time series module. See RedisTimeSeries.
 */
package com.milerel.redistimeseries;

public enum Aggregation {
    AVG, SUM, MIN, MAX, RANGE, COUNT, FIRST, LAST, STD_P, STD_S, VAR_P, VAR_S
}
