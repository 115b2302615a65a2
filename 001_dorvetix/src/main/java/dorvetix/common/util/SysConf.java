/*
 * Holds server settings as static fields with built-in defaults; init replaces them from
 * sysconf.properties in the base path. A missing file makes init throw and leaves the defaults in
 * place.
 */
package dorvetix.common.util;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * 读取服务目录下的 sysconf.properties
 */
public class SysConf
{
    public static int port = 8989;
    public static int max_connections = 10;
    public static int max_sockets = 10;
    public static int net_timeout = 60;

    public static void init() throws Exception
    {
        Properties prop = new Properties();
        FileInputStream fis = new FileInputStream( ServerInfo.base_path + "sysconf.properties" );
        try
        {
            prop.load( fis );
        }
        finally
        {
            fis.close();
        }
        // An absent key keeps the current value; trim lets " 9000 " parse as 9000, and a
        // non-numeric value throws, leaving the keys before it already updated.
        port = Integer.parseInt( prop.getProperty( "port", String.valueOf( port ) ).trim() );
        max_connections = Integer.parseInt( prop.getProperty( "max_connections", String.valueOf( max_connections ) ).trim() );
        max_sockets = Integer.parseInt( prop.getProperty( "max_sockets", String.valueOf( max_sockets ) ).trim() );
        net_timeout = Integer.parseInt( prop.getProperty( "net_timeout", String.valueOf( net_timeout ) ).trim() );
    }
}
