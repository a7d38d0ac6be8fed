/* Stand-in for the application server's CommandTarget. */
package com.fensalor.aas.config.support;

public enum CommandTarget { DAS, CLUSTER, CLUSTERED_INSTANCE, STANDALONE_INSTANCE, CONFIG, NODE, DOMAIN }
