/* Stand-in for the application server's RuntimeType. */
package com.fensalor.aas.api.admin;

public enum RuntimeType { DAS, INSTANCE, ALL }
