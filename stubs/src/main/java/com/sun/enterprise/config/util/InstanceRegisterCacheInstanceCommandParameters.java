/* Stand-in for the application server's InstanceRegisterCacheInstanceCommandParameters: the result type create-cache-instance hands its supplementals. */
package com.sun.enterprise.config.util;

public class InstanceRegisterCacheInstanceCommandParameters {
}
