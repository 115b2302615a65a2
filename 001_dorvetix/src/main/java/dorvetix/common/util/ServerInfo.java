/*
 * Fixed at class load; file names are appended directly to it.
 */
package dorvetix.common.util;

/**
 * 服务所在目录（以文件分隔符结尾），即启动时的工作目录
 */
public class ServerInfo
{
    public static String base_path = System.getProperty( "user.dir" ) + OS.FILE_SEPARATOR;
}
