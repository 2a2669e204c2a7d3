/*
 * Stand-in for com.baidu.location.GeofenceClient of the Baidu location SDK (locSDK), which no
 * registry here serves. The app only declares a field of this type.
 */
package com.baidu.location;

public class GeofenceClient {
}
