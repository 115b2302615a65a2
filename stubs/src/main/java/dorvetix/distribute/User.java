package dorvetix.distribute;

/**
 * A user account found on another node (NodeUsers.findUser).
 */
public class User
{
}
