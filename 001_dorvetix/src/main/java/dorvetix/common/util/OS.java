/*
 * Read once at class load: "/" on Unix-like systems, "\" on Windows.
 */
package dorvetix.common.util;

public class OS
{
    public static String FILE_SEPARATOR = System.getProperty( "file.separator" );
}
