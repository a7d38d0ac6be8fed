/*
 * HK2 contract, so implementations are found through the service locator; they record events, back
 * them up, and stream stored events.
 */
package com.fensalor.enterprise.v10.admin.cluster.OperatorUtils;

import java.io.IOException;
import java.util.stream.Stream;

import org.jvnet.hk2.annotations.Contract;

@Contract
public interface Operator {

    void operate(Event event);

    void backup() throws IOException;

    void timingBackup() throws IOException;

    Stream<Event> getStream() throws IOException;
}
