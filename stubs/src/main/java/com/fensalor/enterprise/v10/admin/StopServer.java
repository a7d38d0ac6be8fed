/* Stand-in for the application server's StopServer, the base class of GetLicenseCommand; it lends the command nothing that it calls. */
package com.fensalor.enterprise.v10.admin;

public class StopServer {
}
