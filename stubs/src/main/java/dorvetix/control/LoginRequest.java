/*
 * Stand-in for the mail server's control service (a host this project lacks): the login request.
 * Session accepts it on any open session; the stand-in checks no credentials.
 */
package dorvetix.control;

public class LoginRequest
{
}
