/*
 * Checked exception carrying an optional message; it adds no fields or behaviour.
 */
package dorvetix.util;

public class AuthFailException extends Exception {
	public AuthFailException() {
		super();
	}

	public AuthFailException(String s) {
		super(s);
	}
}
