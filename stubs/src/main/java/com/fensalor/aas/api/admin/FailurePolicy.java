/* Stand-in for the application server's FailurePolicy. */
package com.fensalor.aas.api.admin;

public enum FailurePolicy { Error, Warn, Ignore }
