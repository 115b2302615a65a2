package dorvetix.api;

import java.util.Hashtable;

/**
 * 接口入口类
 * 动态加载 java 类文件
 */

public class InterfaceCall
{
    // 将所有动态加载过的 java 类文件存入 Hashtable 对象中，提高下次调用的性能
    private static Hashtable m_hsClass = new Hashtable();

    // 将所有动态加载过的 java 类对象存入 Hashtable 对象中，提高下次调用的性能
    private static Hashtable m_hsObject = new Hashtable();

    /**
     *  运行接口类
     *  @param String[] args: 参数
     *  @return int : 
     *          大于0: 接口运行成功
     *          等于0: 接口运行失败
     */
    public static int doAction( String[] args )
    {
        try
        {
            Action action = null;
            // Element 0 is the fully qualified class name and doubles as the cache key, so each
            // class is instantiated once and its single instance is reused across calls.
            action = (Action)m_hsObject.get( args[0] );
            int iRet = 0;
            if ( action == null )
            {
                Class actionClass = Class.forName( args[0] );
                // Requires a public no-argument constructor; a class that does not implement
                // Action fails the cast and ends up returning 0.
                action = (Action)actionClass.newInstance();
                m_hsClass.put( args[0], actionClass );
                m_hsObject.put( args[0], action );
                iRet = action.doAction( args );
            }
            else
                iRet = action.doAction( args );
            return iRet;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // Reached on any exception, including an empty args array or an unknown class name.
        return 0;
    }
}
