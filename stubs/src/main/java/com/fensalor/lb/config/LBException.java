/* Stand-in for the load-balancer module: LBException, thrown when the balancer store cannot be written or names no such balancer. */
package com.fensalor.lb.config;

public class LBException extends Exception {

    public LBException(String message, Throwable cause) {
        super(message, cause);
    }
}
