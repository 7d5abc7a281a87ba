/*
 * An empty final class that QuMiConnectCore instantiates; it declares no members.
 */
package com.ixvarex;

public final class DeviceSerialHelper {
}
