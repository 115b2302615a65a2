package dorvetix.web;

/**
 * 定义验证接口
 */
public interface Auth
{
	 /**验证中心*/
    public static final int AUTHTYPE_AUTHCENTER = 0;
    /**txt文本格式*/
    public static final int AUTHTYPE_TXT = 1;
    /**LDAP使用JNDI*/
    public static final int AUTHTYPE_LDAP = 2;
    /**
     * 验证方法
     * @param loginid
     * @param password
     * @param domain
     */
    public UserInfo auth( String loginid, String password, String domain );
    /**
     * 根据loginid取UserInfo
     * @param loginid
     * @param domain
     */
    public UserInfo createUserInfo( String loginid, String domain );
    /**
     * 更新UserInfo方法
     * @param ui
     */
    public void update( UserInfo ui );
    /**
     * 保存ui的信息，在ui发送或删除邮件等操作以后保存信息
     * @param ui
     */
    public void saveMailbox( UserInfo ui );
    /**
     * Takes cn (user@domain), the login time l_time in milliseconds and the client's address ip.
     * What is done with them is set by each implementation.
     */
    public void log( String cn, long l_time, String ip );
}
