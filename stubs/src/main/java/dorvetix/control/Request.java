/*
 * Stand-in for the mail server's control service (a host this project lacks): the common type of
 * the control requests that Session.execute accepts. Each request does its work on the
 * mail-server directory itself.
 */
package dorvetix.control;

import java.io.File;
import java.io.IOException;

abstract class Request
{
	/**
	 * Does the work of the request on the mail-server directory ms and writes the reply text
	 * into sb. Returns 0 on success.
	 */
	abstract int run(File ms, StringBuffer sb) throws IOException;
}
