package dorvetix.util;

/**
 * Runtime information of the server, kept in MailMain.m_serverinfo.
 */
public class ServerInfo
{
}
